/*
 * Reflects page loading in the host UI. Progress above 98 hides the progress bar, ends the
 * pull-to-refresh and tags the WebView 0; anything lower tags it 1 and shows the bar. Each
 * received title is written to tvTitle. The setters must be called before loading, because
 * pullToRefreshLayout and tvTitle are used without a null check.
 */
package com.valvatra.app.client;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvatra.app.view.PullToRefreshLayout;

public class MyWebChromeClient extends WebChromeClient {

    private PullToRefreshLayout pullToRefreshLayout;
    private View progressBar;
    private TextView tvTitle;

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
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }



    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The view's tag records 0 once loading is done and 1 while it is in progress.
        if (newProgress > 98) {
            //加载完毕
            dismissPD();
            pullToRefreshLayout.refreshFinish(0);
            view.setTag(0);
        } else {
            view.setTag(1);
            showPD();
        }

        super.onProgressChanged(view, newProgress);
    }

    private void dismissPD() {
        // The visibility checks leave the bar unchanged once it is already in the wanted state,
        // and a GONE bar is never shown.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    private void showPD() {
        if (progressBar != null && progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

    }



    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        tvTitle.setText(title);
    }

}
