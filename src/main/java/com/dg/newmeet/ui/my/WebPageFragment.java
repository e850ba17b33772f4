/*
 * Shows one web page under a title bar. onCreate reads "url" and "page_title" from the arguments.
 * onViewCreated builds a WebView, adds it to the layout's container, loads the url and wires the
 * back icon. The WebView follows the fragment's pause and resume, and onDestroy destroys it and
 * clears its container. Missing arguments leave both strings empty.
 */
package com.dg.newmeet.ui.my;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.videochat.livechat.wemeet.R;

import lib.ui.statusbar.StatusBarUtil;

public class WebPageFragment extends ContainerBaseFragment {


    /**
     * The empty default keeps loadUrl from receiving null when no arguments are given.
     */
    private String url = "";
    private String pageTitle = "";
    private WebView webView;
    private FrameLayout webContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // getString with a default also covers an argument Bundle that lacks the key.
            url = this.getArguments().getString("url", "");
            pageTitle = this.getArguments().getString("page_title", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meet_web_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Setting the field to null afterwards keeps any later pause or resume call from
            // reaching the destroyed instance.
            webView.destroy();
            webView = null;
        }

        if (webContainer != null) {
            webContainer.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setColor(container, Color.LTGRAY);

        webContainer = view.findViewById(R.id.container);
        // Built with the application context rather than the activity, and created in code so
        // onDestroy can destroy it and remove it from the container.
        webView = new WebView(MeetApp.getAppContext());
        webContainer.addView(webView);

        WebSettings webSetting = webView.getSettings();
        // 设置Web视图
        webSetting.setUseWideViewPort(true);
        // LOAD_DEFAULT uses cached pages while they are valid and the network otherwise; zoom is
        // turned off just below.
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setSupportZoom(false);

        // Removes these named JavaScript interfaces from the WebView before the page loads.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // Loads whatever url was read in onCreate, even when it is empty.
        webView.loadUrl(url);


        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(pageTitle);
        View backView = view.findViewById(R.id.iv_back);
        // The back icon closes the page through presentAnim, the same way AboutFragment does.
        backView.setOnClickListener((v)->{
            this.presentAnim();
        });
    }
}
