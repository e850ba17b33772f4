/*
 * Shows one matched user's avatar, name, age and country flag, taken from the fragment arguments.
 * Three seconds after the view is created, it tells the host activity that the card has passed.
 * The delayed call shares a Handler with onDestroy, which drops it if the fragment is destroyed
 * first.
 */
package com.dg.newmeet.ui.match;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dg.newmeet.utils.CountryUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

public class PeerInfoFragment extends Fragment {
    /**
     * Set only when the host activity implements CardSwipeCallback; without it the delayed
     * notification does nothing.
     */
    private CardSwipeCallback peerInfoListener;
    private SimpleDraweeView avatarView;
    private SimpleDraweeView countryFlagView;
    private TextView nameText;
    private TextView ageText;
    private TextView countryText;
    private MatchedUser matchedUser;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

    private void initViews(View rootView) {
        avatarView = rootView.findViewById(R.id.sdv_peer_icon);
        countryFlagView = rootView.findViewById(R.id.sdview_country);
        nameText = rootView.findViewById(R.id.tv_name);
        ageText = rootView.findViewById(R.id.tv_age);
        countryText = rootView.findViewById(R.id.tv_country);
    }

    /**
     * The argument key must match the one read in onCreate.
     */
    public static PeerInfoFragment newInstance(MatchedUser matchedUser) {
        PeerInfoFragment peerInfoFragment = new PeerInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("matched_userbean", matchedUser);
        peerInfoFragment.setArguments(args);
        return peerInfoFragment;
    }

    /**
     * Does nothing without a user. A gender of 1 selects the female placeholder avatar, and any
     * other value selects the male one; the placeholder shows until the avatar URI loads.
     */
    private void bindData() {
        if (matchedUser == null) {
            return;
        }
        int placeholderRes = matchedUser.gender == 1 ? R.mipmap.ic_avater_female : R.mipmap.ic_avater_male;
        avatarView.getHierarchy().setPlaceholderImage(placeholderRes);
        avatarView.setImageURI(matchedUser.avatar);
        nameText.setText(matchedUser.nickName);
        ageText.setText(String.valueOf(matchedUser.age));
        countryText.setText(matchedUser.country);
        countryFlagView.setImageResource(CountryUtils.getCountryIcon(matchedUser.country));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof CardSwipeCallback) {
            peerInfoListener = (CardSwipeCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            matchedUser = bundle.getParcelable("matched_userbean");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmt_peer_info, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending three-second callback, so a destroyed fragment no longer reports the
        // card as passed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
        // Fires three seconds after the view is created and hands the possibly null matchedUser to
        // the host.
        handler.postDelayed(() -> {
            if (peerInfoListener != null) {
                peerInfoListener.onCardPassed(matchedUser);
            }
        }, 3000);
    }
}
