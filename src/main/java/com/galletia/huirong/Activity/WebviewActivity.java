package com.galletia.huirong.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.apkfuns.logutils.LogUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galletia.huirong.R;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * APP内置浏览器
 */

public class WebviewActivity extends BaseActivity {

    WebView webView;
    int titleRes;
    String url = "";
    String html = "";
    /**
     * Runs the two nested delayed payment steps; onDestroy clears both.
     */
    Handler paymentHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_webview);

        HashMap<String, Object> params = (HashMap<String, Object>) this.getIntent().getExtras().get("data");
        url = params.get("url") == null ? "" : params.get("url").toString();
        html = params.get("html") == null ? "" : params.get("html").toString();
        // title must be an Integer resource id; a missing entry throws on unboxing.
        titleRes = (int) params.get("title");

        this.setNavTitle(titleRes);
        this.setupBackButton();

        // 加载动画
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingHelper.setLayout(loadingLayout);

        webView = (WebView) findViewById(R.id.webview);
        final WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                LogUtils.d(url);
                // Exact match only, unlike the prefix checks below.
                if (url.equals("mobile://webview/close")) {
                    // 关闭页面
                    finish();
                    return false;
                } else if (url.contains("mobile://webview/err:")) {
                    String errMessage = "";
                    try {
                        errMessage = URLDecoder.decode(url.substring(21), "utf-8");
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                    }
                    LogUtils.d(errMessage);
                    new MaterialDialog.Builder(WebviewActivity.this)
                            .title(R.string.dialog_title_warning)
                            .content(errMessage)
                            .positiveText(R.string.dialog_positive_text)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .show();
                    // Navigates away so the custom link is not left as the current page.
                    view.loadUrl("about:blank");
                    return false;
                } else if (url.contains("mobile://webview/url:")) {
                    // Unlike err:, the remainder is used as is, without URL decoding.
                    final String realUrl = url.substring(21);

                    // Switches the title to the online repayment one before the delayed redirect.
                    WebviewActivity.super.setNavTitle(R.string.nav_title_repayment_online);

                    // 延迟100毫秒显示等待提示
                    paymentHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.show();

                            // 5秒后跳转真正的支付页面
                            paymentHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingHelper.hide();
                                    // 加载真实的支付页面
                                    view.loadUrl(realUrl);
                                }
                            }, 5000);
                        }
                    }, 100);
                    // Loaded at once, before either delayed step runs.
                    view.loadUrl("about:blank");

                    return false;
                } else {
                    // 默认跳转
                    view.loadUrl(url);
                    // Returning true tells WebView that this call has already handled the
                    // navigation by loading it in the same view.
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 手动接管报错信息的url，不进行loading
                if (!url.contains("mobile://webview/err:") && !url.contains("mobile://webview/url:")) {
                    // Custom-scheme URLs get no overlay, because their branches manage it
                    // themselves.
                    super.onPageStarted(view, url, favicon);
                    loadingHelper.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the overlay for every finished page, including about:blank.
                loadingHelper.hide();
            }
        });

        // url wins over html, and when both are empty nothing is loaded.
        if (!url.equals("")) {
            webView.loadUrl(url);
        } else if (!html.equals("")) {
            // With a null base URL, relative links in the html have no base to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
    }

    @Override
    protected void onDestroy() {
        // Drops the delayed payment steps and hides the overlay in case a page load left it showing.
        paymentHandler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
    }
}
