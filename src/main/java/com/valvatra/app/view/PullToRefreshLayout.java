/*
 * Moves its first child with the finger, at half the finger's travel, when that child is Pullable
 * and allows the pull. Pulling down starts a refresh and pulling up starts a load-more. Releasing
 * past REFRESH_DIST pins the child there, changes state and calls the listener. Further pulls are
 * then ignored until refreshFinish or loadmoreFinish resets the state.
 */
package com.valvatra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 下拉刷新、上拉加载的布局，其中的子控件实现Pullable
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final int INIT = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    //拉过这个距离松手即刷新（加载）
    private static final float REFRESH_DIST = 200;

    /**
     * INIT accepts pulls. REFRESHING and LOADING keep the child pinned until their own finish
     * method runs.
     */
    private int state = INIT;
    private float downY;
    private OnRefreshListener mListener;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View pullableView = getChildAt(0);
        if (state == INIT && pullableView instanceof Pullable) {
            Pullable pullable = (Pullable) pullableView;
            //阻力：手指移动距离的一半
            float offset = (ev.getY() - downY) / 2;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The sign decides the direction: moving down asks canPullDown, and moving up
                    // asks canPullUp. A refused pull snaps the child back to 0.
                    boolean canPull = offset > 0 ? pullable.canPullDown() : pullable.canPullUp();
                    pullableView.setTranslationY(canPull ? offset : 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float pulled = pullableView.getTranslationY();
                    // A 600 pixel drag gives a translation of 300, past 200, so a refresh starts.
                    // A 300 pixel drag gives 150, which springs back.
                    if (pulled >= REFRESH_DIST) {
                        state = REFRESHING;
                        pullableView.setTranslationY(REFRESH_DIST);
                        if (mListener != null) {
                            mListener.onRefresh(this);
                        }
                    } else if (pulled <= -REFRESH_DIST) {
                        state = LOADING;
                        pullableView.setTranslationY(-REFRESH_DIST);
                        if (mListener != null) {
                            mListener.onLoadMore(this);
                        }
                    } else {
                        pullableView.setTranslationY(0);
                    }
                    break;
            }
        }
        // Children still receive every event, and returning true keeps the gesture coming to this
        // layout.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * 刷新完成
     * @param refreshResult 0成功，1失败
     */
    public void refreshFinish(int refreshResult) {
        finish(REFRESHING);
    }

    /**
     * 加载完成
     * @param refreshResult 0成功，1失败
     */
    public void loadmoreFinish(int refreshResult) {
        finish(LOADING);
    }

    private void finish(int finishedState) {
        // A finish call for the other state, or while idle, is ignored.
        if (state == finishedState) {
            state = INIT;
            getChildAt(0).setTranslationY(0);
        }
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
