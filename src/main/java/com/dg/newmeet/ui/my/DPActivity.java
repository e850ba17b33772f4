/*
 * Shows a payment page in a WebView and handles every navigation itself. A URL starting with the
 * result-page prefix is judged by its transStatus query parameter. "success" starts a server check
 * of the order, using the merTransNo intent extra. Any other value shows the failure text. After
 * the server answers, the activity finishes either way. Only a confirmed trade sets paySucceeded.
 * Without it, onDestroy posts integer 8 through EventPoster.
 */
package com.dg.newmeet.ui.my;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.PayApi;
import com.dg.newmeet.network.response.TradeStatus;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.Map;

public class DPActivity extends BaseActivity {

    private String url = "";
    private ProgressBar progressBar;
    private WebView webView;
    private FrameLayout container;
    private TextView statusText;
    private View successView;
    private String fromPage;
    private boolean paySucceeded;

    /**
     * The extra keys "url", "merTransNo" and "from_page" must match the ones read back in onCreate
     * and queryPayResult.
     */
    public static void start(Context context, String merTransNo, String payUrl, String fromPage) {
        context.startActivity(new Intent(context, DPActivity.class)
                .putExtra("url", payUrl).putExtra("merTransNo", merTransNo).putExtra("from_page", fromPage));
    }

    private WebViewClient webViewClient = new WebViewClient() {
        // Returning true for every request means the result page itself is never loaded.
        // Non-result URLs are loaded again by hand in the same WebView.
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Logger.info("DPActivity", "shouldOverrideUrlLoading -> " + request.getUrl().toString());
            if (isPayResultPage(request.getUrl())) {
                if (isPaySuccess(request.getUrl())) {
                    queryPayResult();
                } else {
                    showPayFailed();
                }
            } else {
                webView.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.error("DPActivity", "onReceivedError -> " + request.getUrl().toString());
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * Null or empty gives false. The prefix match still accepts the page when it carries a query
     * string, such as "?transStatus=success".
     */
    private boolean isPayResultPage(Uri url) {
        if(url == null || TextUtils.isEmpty(url.toString())) {
            return false;
        }
        return url.toString().startsWith("https://pay.example/app/doky-pay-result.html");
    }

    /**
     * A missing parameter gives null, and getQueryParameter throws on opaque URIs. Either way
     * isSuccess stays false. The comparison is case-sensitive, so "SUCCESS" counts as failure.
     */
    private boolean isPaySuccess(Uri url) {
        boolean isSuccess = false;
        try {
            String transStatus = url.getQueryParameter("transStatus");
            isSuccess = "success".equals(transStatus);
        } catch (Exception e) {

        }
        return isSuccess;
    }

    private void showPayFailed() {
        successView.setVisibility(View.VISIBLE);
        statusText.setText(R.string.meet_pay_failed);
    }

    /**
     * The success text shows before the server has confirmed anything. The outcome the user gets
     * is the toast chosen from response.tradeStatus.
     */
    private void queryPayResult() {
        successView.setVisibility(View.VISIBLE);
        statusText.setText(R.string.meet_pay_success);
        progressBar.setVisibility(View.VISIBLE);
        String merTransNo = getIntent().getStringExtra("merTransNo");
        final PayApi payApi = ApiClient.createService(PayApi.class);
        enqueueRequest(payApi.getOrder(merTransNo), new ResponseCallback<TradeStatus>() {
            @Override
            public void onSuccess(TradeStatus response) {
                progressBar.setVisibility(View.GONE);
                // A null response, or any tradeStatus other than "success", gets the check-error
                // toast.
                if (response != null && "success".equals(response.tradeStatus)) {
                    // Setting this stops onDestroy from posting integer 8.
                    paySucceeded = true;
                    EventPoster.postInteger(4);
                    showToastRes(R.string.meet_pay_success);
                    Map<String, String> params = new HashMap<>();
                    params.put("k_sb", "pt_sc");
                    params.put("module", fromPage);
                    StatReporter.reportEvent("k_pay", params);
                } else {
                    showToastRes(R.string.meet_pay_check_error);
                }
                // Finishes on both branches, so the page cannot be used again after one check.
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                progressBar.setVisibility(View.GONE);
                showToastRes(R.string.meet_pay_check_error);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Going back through web history also hides the result overlay and clears its text.
        if (webView != null && webView.canGoBack()) {
            successView.setVisibility(View.GONE);
            statusText.setText("");
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.setLightStatusBar(this, true);
        setContentView(R.layout.activity_dp_web);
        successView = findViewById(R.id.success);
        statusText = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.progress_bar);
        container = findViewById(R.id.container);

        // The WebView is built with the application context and added into the layout's container,
        // so onDestroy has to remove and destroy it.
        webView = new WebView(getApplicationContext());
        container.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);

        // Removes these named JavaScript bridges before any page is loaded.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        url = getIntent().getStringExtra("url");
        fromPage = getIntent().getStringExtra("from_page");
        webView.loadUrl(url);

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field makes the guards in onBackPressed, onPause and onResume skip the
            // destroyed WebView.
            webView = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
        if (!paySucceeded) {
            EventPoster.postInteger(8);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the activity's pause and resume to the WebView while it still exists.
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
}
