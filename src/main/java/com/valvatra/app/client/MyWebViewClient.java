/*
 * Refuses and reports navigations to hosts on the stored block list, unless the host is also on
 * the allow list, and drives the page chrome. The context, pull layout, progress view and title
 * view come in through setters. All four must be set before the first page loads, because the
 * callbacks use them directly.
 */
package com.valvatra.app.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valvatra.app.util.SharedPrefUtils;
import com.valvatra.app.util.XUtils;
import com.valvatra.app.view.PullToRefreshLayout;

public class MyWebViewClient extends WebViewClient {

    private Context context;
    private PullToRefreshLayout pullToRefreshLayout;
    private View progressBar;
    private TextView tvTitle;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPullToRefreshLayout(PullToRefreshLayout pullToRefreshLayout) {
        this.pullToRefreshLayout = pullToRefreshLayout;
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //黑名单中的地址不打开（白名单中的除外），并上报
        String host = Uri.parse(url).getHost();
        // Matching is by substring. With block list "ads.example" and allow list
        // "partner.ads.example", cdn.ads.example is refused and partner.ads.example loads.
        // Addresses without a host always load.
        if (host != null && inList(host, SharedPrefUtils.getBlackList(context))
                && !inList(host, SharedPrefUtils.getWhiteList(context))) {
            XUtils.sendReport(host, url);
            // Returning true cancels the load, while false lets the WebView load the address
            // itself.
            return true;
        }
        return false;
    }

    //名单以逗号分隔，地址的主机名包含其中一项即算在名单中
    private static boolean inList(String host, String list) {
        // An empty stored list splits into one empty item, which is skipped, so nothing matches.
        for (String item : list.split(",")) {
            if (!TextUtils.isEmpty(item.trim()) && host.toLowerCase().contains(item.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(view.getTitle())) {
            tvTitle.setText(view.getTitle());
        }
        // This ends a pull-to-refresh reload once the page has loaded. If no refresh is under way,
        // the call does nothing.
        pullToRefreshLayout.refreshFinish(0);
    }
}
