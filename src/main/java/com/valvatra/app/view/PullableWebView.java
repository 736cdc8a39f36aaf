/*
 * A WebView that allows pulling down only at its top scroll position and never pulling up, so only
 * refresh is offered.
 */
package com.valvatra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullableWebView extends WebView implements Pullable {

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        //网页在顶部时可以下拉
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        //不需要上拉加载
        return false;
    }
}
