/*
 * Runs the last guide step: the same grid layout with a new title, where body types can be toggled
 * on and off, and a continue button that finishes onboarding. Continue passes locale, selection
 * and network checks, reports the selected indices, then fetches the current user with Retrofit.
 * On success the user is stored in UserSessionManager, the IM client is connected when a token is
 * present, the guide is marked as shown and MainActivity is started. A failure hides the loading
 * view and shows a toast, and the user stays on this step.
 */
package com.dg.newmeet.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.ImClient;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.utils.LocaleUtils;
import com.dg.newmeet.utils.NetworkUtils;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyTypeGuideFragment extends ContainerBaseFragment {
    private GridView gridView;
    private View rootView;
    private GuideGridAdapter adapter;

    private Integer[] imageIds = {
            R.drawable.meet_guid_2_girl_1,
            R.drawable.meet_guid_2_girl_2,
            R.drawable.meet_guid_2_girl_3,
            R.drawable.meet_guid_2_girl_4
    };

    private String[] labels = {"Slim", "Average", "Fit", "Plumpish"};

    private String selectedValue;

    @Override
    public void prepareContainer() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide_first, container, false);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        titleView.setText(R.string.meet_guide_second_title);

        gridView = rootView.findViewById(R.id.gv_selection);
        adapter = new GuideGridAdapter(imageIds, labels, this.container);
        gridView.setAdapter(adapter);

        bindListeners();

        Bundle extra = getArguments();
        if (extra != null) {
            extra.getString("value");
        }

        StatReporter.reportShow("k_gl2");

        return rootView;
    }

    private void bindListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // toggleSelection allows several body types at once, unlike the single choice of
                // the age step.
                adapter.toggleSelection(position);
                selectedValue = position + "";
            }
        });

        rootView.findViewById(R.id.tv_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without any message when LocaleUtils reports the Chinese-locale notice
                // case.
                if (LocaleUtils.isChineseLocaleShowingNotice()) {
                    return;
                }

                if (!adapter.hasSelection()) {
                    showToastRes(R.string.meet_guide_fragment_no_selected_desc);
                    return;
                }

                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    showToastRes(R.string.network_is_not_available);
                    return;
                }
                // showLoading comes after all early returns, so every path past this point must
                // reach dismissLoading, either through onFailure or through the success branch.
                showLoading();

                Map<String, String> params = new HashMap<>();
                // Each selected index becomes a key mapped to "k_sb"; flags {true, false, true,
                // false} give the keys "0" and "2".
                boolean[] selections = adapter.getSelectedFlags();
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i]) {
                        params.put(String.valueOf(i), "k_sb");
                    }
                }
                StatReporter.reportEvent("k_gl2", params);

                ApiClient.createService(UserApi.class).getUser().enqueue(new Callback<DataResponse<UserBean>>() {
                    @Override
                    public void onFailure(Call<DataResponse<UserBean>> call, Throwable t) {
                        dismissLoading();
                        showToastRes(R.string.login_failed_text);
                    }

                    @Override
                    public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                        DataResponse<UserBean> dataResponse = response.body();
                        // A missing body, a non-success result and null data all go through
                        // onFailure, so they share its loading dismissal and failure toast.
                        if (dataResponse == null || !dataResponse.isSuccess() || dataResponse.data == null) {
                            onFailure(call, new Throwable());
                        } else {
                            UserBean user = dataResponse.data;
                            UserSessionManager.updateUser(user);
                            String imToken = user.getRongCloudTk();
                            // An empty or null token skips the IM connection without failing the
                            // login.
                            if (!TextUtils.isEmpty(imToken)) {
                                ImClient.connect(imToken);
                            }
                            // The session update, IM connect, event and guide flag all happen
                            // before the detach check, so they take effect even if this screen is
                            // gone when the response arrives.
                            EventPoster.postInteger(3);
                            UserSessionManager.markGuideShown();

                            dismissLoading();
                            showToastRes(R.string.login_suc_text);

                            // The response can arrive after the user has left, so starting
                            // MainActivity from a detached fragment's container is skipped here.
                            if (isDetachedOrFinishing()) {
                                return;
                            }

                            Intent it = new Intent(container, MainActivity.class);
                            container.startActivity(it);
                            presentAnim();
                        }
                    }
                });
            }
        });
    }

}
