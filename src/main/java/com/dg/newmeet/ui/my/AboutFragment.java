/*
 * Shows the about screen. onViewCreated tints the status bar, fills in the version line,
 * underlines the two legal links, and sends their taps and the back icon's tap to onClick. onClick
 * either closes the page through presentAnim or opens WebPageFragment in the container activity.
 * The Bundle it passes holds the "url" and "page_title" keys that WebPageFragment reads in its
 * onCreate.
 */
package com.dg.newmeet.ui.my;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.videochat.livechat.wemeet.R;

import lib.ui.statusbar.StatusBarUtil;

public class AboutFragment extends ContainerBaseFragment implements View.OnClickListener{
    @Override
    public void onClick(View v) {
        // The back icon closes the page; the two links open a web page, and a tap from any other
        // view falls to the final else and does nothing.
        if (v.getId() == R.id.iv_back) {
            presentAnim();
        } else {
            Bundle args = null;
            int title ;
            if (v.getId() == R.id.tv_policy) {
                args = new Bundle();
                args.putString("url", "https://legal.example/app/PrivacyPolicy.html");
                title = R.string.meet_privacy_policy;
            } else if(v.getId() == R.id.tv_terms_service){
                args = new Bundle();
                args.putString("url", "https://legal.example/app/UserAgreement.html");
                title = R.string.meet_terms_of_service;
            }else{
                // Returning here keeps a null args from reaching the putString call below, so a
                // tap from an unknown view opens nothing.
                return;
            }
            // The title is turned into text here because WebPageFragment reads "page_title" as a
            // String, not as a resource id.
            args.putString("page_title", getString(title));
            MEContainerActivity.presentFragment(getActivity(), WebPageFragment.class, args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_* attributes on the layout's root are not
        // applied.
        return inflater.inflate(R.layout.meet_my_about_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setColor(container, Color.LTGRAY);
        TextView tvVersion = view.findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.meet_version_format, "1.1.4"));

        TextView tvPolicy = view.findViewById(R.id.tv_policy);
        // setFlags replaces the paint's whole flag set, so anti-aliasing is passed again next to
        // the underline flag. Otherwise it would be lost.
        tvPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvPolicy.setOnClickListener(this);


        TextView tvServiceItem = view.findViewById(R.id.tv_terms_service);
        tvServiceItem.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvServiceItem.setOnClickListener(this);


        View backView = view.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);

    }
}
