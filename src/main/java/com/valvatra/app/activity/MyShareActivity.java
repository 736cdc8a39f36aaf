/*
 * Shows a share panel over a background bitmap passed in the launching intent. onCreate builds a
 * caption, a close button and five share tiles sized from the screen width, onResume flies the
 * tiles in from the bottom, and clickLis starts a share through ShareSDKUtils. The canTouch flag
 * gates taps and the back key: only the last tile's entry animation sets it, and any exit
 * animation clears it. quit runs the exit animations, and one of them calls finish. views and
 * points are filled in the same order, so index i in both refers to the same tile.
 */
package com.valvatra.app.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.app.R;
import com.valvatra.app.util.ClickUtils;
import com.valvatra.app.util.ShareSDKUtils;
import com.valvatra.app.util.SharedPrefUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

public class MyShareActivity extends AppCompatActivity{
    private FrameLayout bg;
    private ImageView ivClose;
    private TextView shareTextView;
    private int mWidth, mHeight, itemWidth;

    /**
     * res and strs are parallel arrays: index i picks the icon and label of tile i and is also the
     * type passed to ShareSDKUtils.shareItem, so reordering one needs the other and the position
     * switch in onCreate reordered too.
     */
    private int[] res = {R.drawable.ic_share_qq, R.drawable.ic_share_qzone, R.drawable.ic_share_wechat,
            R.drawable.ic_share_sinaweibo, R.drawable.ic_share_wechatmoments};
    private String[] strs = {"QQ", "QQ空间", "微信", "新浪微博", "朋友圈"};

    private String mShareText, mShareUrl, mShareImg, mShareBody;

    private List<View> views = new ArrayList<>();
    /**
     * Target translation for each tile, added in tile order; moveView and closeAnimation read it
     * by the same index as views.
     */
    private List<ItemPoint> points = new ArrayList<>();
    private int mCount = 0;
    private Handler mHandler = new Handler();
    /**
     * Stays false until the last entry animation finishes; while false, taps and the back key are
     * ignored.
     */
    private boolean canTouch = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        bg = (FrameLayout) findViewById(R.id.share_bg);
        Intent intent = getIntent();
        if (intent != null) {
            Bitmap bitmap = intent.getParcelableExtra("bitmap");
            mShareText = intent.getStringExtra("text");
            mShareUrl = intent.getStringExtra("url");
            mShareImg = intent.getStringExtra("img");
            mShareBody = intent.getStringExtra("body");
            bg.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
        mShareText = "遇见赛先生APP下载";
        mShareUrl = getString(R.string.download_url);
        mShareImg = getString(R.string.share_img_url);

        mShareBody = getString(R.string.share_title);
        //如果有推广码，则分享文字有推广码
        String wc = SharedPrefUtils.getWelCode(MyShareActivity.this);
        if (!TextUtils.isEmpty(wc)){
            mShareBody = "请填写推广码："+wc +"\n";
        }


        WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mWidth = outMetrics.widthPixels;
        mHeight = outMetrics.heightPixels;
        // All positions derive from a third of the screen width; for example, a 1080x1920 screen
        // gives itemWidth 360.
        itemWidth = mWidth / 3;


        //设置
        shareTextView = new TextView(this);
        shareTextView.setText("分享到：");
        shareTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        shareTextView.setTextColor(Color.BLACK);
        // With 1080x1920 this is 960 - 360 - 180 = 420, which places the caption above the first
        // row of tiles.
        shareTextView.setY(mHeight / 2 - itemWidth - itemWidth / 2);
        shareTextView.setX(itemWidth / 8);
        ViewGroup.LayoutParams shareTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        shareTextView.setLayoutParams(shareTextParams);
        bg.addView(shareTextView);


        ivClose = new ImageView(this);
        ivClose.setTag("close");
        // The close button is a square of half a tile, 180 px in the example, with 45 px padding
        // on each side.
        ViewGroup.LayoutParams ivCloseParams = new ViewGroup.LayoutParams(itemWidth / 2, itemWidth / 2);
        ivClose.setLayoutParams(ivCloseParams);
        ivClose.setImageResource(R.drawable.ic_share_close);
        ivClose.setPadding(itemWidth / 8, itemWidth / 8, itemWidth / 8, itemWidth / 8);
        ivClose.setY(mHeight - itemWidth - itemWidth / 2);
        // Centred horizontally: (1080 - 180) / 2 = 450, while y = 1920 - 360 - 180 = 1380 puts it
        // near the bottom.
        ivClose.setX((mWidth - itemWidth / 2) / 2);
        ivClose.setOnClickListener(clickLis);
        bg.addView(ivClose);

        for (int i = 0; i < res.length; i++) {
            View view = View.inflate(this, R.layout.share_item, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, itemWidth);
            float x = 0, y = 0;
            // Tiles sit in two rows, indices 0-2 on the first and 3-4 on the second. With
            // itemWidth 360 and height 1920, row one has y = 960 - 360 - 90 = 510 and x = 36, 360,
            // 684, and row two has y = 960 - 180 = 780. Case 2 divides by the int 10, the others
            // by 10.0f.
            switch (i) {
                case 0: //qq
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = itemWidth / 10.0f;
                    break;
                case 1: //qq空间
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = itemWidth;
                    break;
                case 2: //微信
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = itemWidth * 2 - itemWidth / 10;
                    break;
                case 3: //新浪微博
                    y = mHeight / 2 - itemWidth / 2;
                    x = itemWidth / 10.0f;
                    break;
                case 4: //朋友圈
                    y = mHeight / 2 - itemWidth / 2;
                    x = itemWidth;
                    break;
            }
            view.setLayoutParams(params);
            // The coordinates are only stored here; moveView applies them as translationX/Y, and
            // the tile stays invisible until its animation starts.
            points.add(new ItemPoint(x, y));
            ImageView iv = (ImageView) view.findViewById(R.id.share_iv);
            TextView tv = (TextView) view.findViewById(R.id.share_tv);
            iv.setImageResource(res[i]);
            tv.setText(strs[i]);
            view.setVisibility(View.INVISIBLE);
            view.setOnClickListener(clickLis);
            views.add(view);
            bg.addView(view);
        }
    }

    private View.OnClickListener clickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (canTouch) {
                for (int i = 0; i < views.size(); i++) {
                    if (v == views.get(i)) {
                        // A tap matches at most one tile, and its index becomes the share type.
                        // Nothing is shared when the text or url is empty.
                        if (!TextUtils.isEmpty(mShareText) && !TextUtils.isEmpty(mShareUrl)) {
                            //防止快速点击
                            if (ClickUtils.isFastClick()) {
                                return;
                            }
                            int type = i;
                            ShareSDKUtils.shareItem(MyShareActivity.this, mShareText, mShareUrl, mShareImg, mShareBody, type);
                            // Index 0 leaves the panel open after the share call; every other
                            // index runs the exit animation.
                            if (type != 0) {
                                quit();
                            }
                        }

                    }
                }
                // The close button is checked after the tile loop and, like the tiles, responds
                // only once canTouch is set.
                if (ivClose == v) {
                    quit();
                }
            }

        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the entry animation replays each time the activity returns
        // to the foreground.
        for (int i = 0; i < points.size(); i++) {
            moveView(views.get(i), points.get(i), i);
        }
    }


    private void moveView(final View view, final ItemPoint point, final int count) {
        // Each tile travels from below the screen (translationY = mHeight), horizontally centred,
        // to its ItemPoint.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY", mHeight, point.y);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("translationX", (mWidth - itemWidth) / 2, point.x);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holder1, holder2);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only the last index enables touch because its start delay is the largest: with
                // five tiles it starts at 400 ms and ends at 1150 ms, after all the others.
                if (count == points.size() - 1) {
                    canTouch = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new AnticipateOvershootInterpolator(2f,.9f));
        // Staggers the tiles by 100 ms per index.
        animator.setStartDelay(100 * count);
        animator.setDuration(750);
        animator.start();

    }

    private void closeAnimation(final View view, final ItemPoint point, final int count) {
        // Reverses moveView, moving the tile from its ItemPoint back to the bottom centre over 500
        // ms.
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY", point.y, mHeight);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("translationX", point.x, (mWidth - itemWidth) / 2);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holder1, holder2);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // As soon as any exit animation starts, further taps and back presses are blocked.
                canTouch = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (count == points.size() - 2) {
                    finish();
                    MyShareActivity.this.overridePendingTransition(R.anim.ap2, R.anim.ap1);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new AnticipateOvershootInterpolator(2f,.9f));
        animator.setStartDelay(100 * count);
        animator.setDuration(500);
        animator.start();
    }


    public void quit() {
        // The loop starts from the last index, but the start delay still grows with the index, so
        // index 0 leaves first.
        for (int i = points.size() - 1; i >= 0; i--) {
            closeAnimation(views.get(i), points.get(i), i);
        }
    }


    
    @Override
    public void onBackPressed() {
        // While the panel is animating, the back key is swallowed; otherwise it runs quit instead
        // of the default finish.
        if (canTouch) {
            quit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the Tencent SDK so it can process the returning QQ share; the
        // listener ignores every outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Target translation of one tile, in pixels.
     */
    private class ItemPoint {
        public float x;
        public float y;

        public ItemPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }




}
