/*
 * Shows the first guide step: a four-cell image grid where one age range can be picked, then moves
 * on to the body-type step. onCreateView builds the adapter and wires the listeners. A tap calls
 * selectOnly, so any earlier pick is cleared, and the continue button will not proceed until the
 * adapter reports a selection. The chosen grid position, as text, is reported to StatReporter and
 * passed on as the "value" argument of the next screen.
 */
package com.dg.newmeet.ui.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.Map;

public class AgeGuideFragment extends ContainerBaseFragment {
    private GridView gridView;
    private View rootView;
    private GuideGridAdapter adapter;

    private Integer[] imageIds = {
            R.drawable.meet_guid_1_girl_2,
            R.drawable.meet_guid_1_girl_1,
            R.drawable.meet_guid_1_girl_3,
            R.drawable.meet_guid_1_girl_4
    };

    /**
     * The last label is read from the app's string resources while the field initializes, so
     * MeetApp.getInstance() must already be set when this fragment is constructed. Index i of
     * labels pairs with index i of imageIds in the adapter.
     */
    private String[] labels = {"18-25", "26-40", "40+", MeetApp.getInstance().getString(R.string.no_limit)};

    private String selectedValue = "";

    @Override
    protected int getPresentType() {
        return 3;
    }

    @Override
    public void prepareContainer() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide_first, container, false);
        gridView = rootView.findViewById(R.id.gv_selection);
        adapter = new GuideGridAdapter(imageIds, labels, this.container);
        gridView.setAdapter(adapter);

        bindListeners();

        StatReporter.reportShow("k_gl1");

        return rootView;
    }

    private void bindListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemValue = parent.getItemAtPosition(position).toString();
                Logger.debug(TAG, "onItemClick : " + position);
                // Stores the position rather than the label, so tapping the third cell gives "2".
                selectedValue = position + "";

                adapter.selectOnly(position);
            }
        });

        rootView.findViewById(R.id.tv_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adapter.hasSelection()) {
                    Toast.makeText(container, R.string.meet_guide_fragment_no_selected_desc, Toast.LENGTH_SHORT).show();
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("k_sb", selectedValue);
                StatReporter.reportEvent("k_gl1", params);

                Bundle extra = new Bundle();
                extra.putString("value", selectedValue);
                // Opens the next step in a new MEContainerActivity with present type 1, which
                // playPresentAnimation maps to the upward page animation.
                MEContainerActivity.presentFragmentWithFlags(getActivity(),
                        BodyTypeGuideFragment.class, extra, 1);

                // presentAnim on this fragment runs one second later, after the next activity has
                // already been started.
                MainThreadExecutor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presentAnim();
                    }
                }, 1000);
            }
        });
    }


}
