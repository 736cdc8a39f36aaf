/*
 * Hosts the app's single web page in a pull-to-refresh WebView and connects that page to native
 * features through a JavaScript bridge named "MQModel". The bridge lets the page start a WeChat
 * login, store share metadata and open a photo picker. A picked or captured photo is scaled,
 * compressed to PNG in memory and uploaded on a background thread, and the returned path is handed
 * to the page's loadPhoto function. At startup it also checks for an app update and can download
 * the package with a progress dialog before opening the installer. Back presses walk the web
 * history and exit on a second press. Shared fields link the steps: mShareItem is filled by the
 * page and read when sharing, isGoBack is cleared by a WeChat login, and mMethodName is set by one
 * broadcast and used by the next.
 */
package com.valvatra.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.valvatra.app.R;
import com.valvatra.app.client.JavaScriptObject;
import com.valvatra.app.client.MyWebChromeClient;
import com.valvatra.app.client.MyWebViewClient;
import com.valvatra.app.entity.MyVersion;
import com.valvatra.app.entity.ShareItem;
import com.valvatra.app.util.FastBlur;
import com.valvatra.app.util.PhotoPathUtil;
import com.valvatra.app.util.ScreenShot;
import com.valvatra.app.util.SharedPrefUtils;
import com.valvatra.app.util.XUtils;
import com.valvatra.app.view.PullToRefreshLayout;
import com.valvatra.app.view.PullableWebView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/**
 * One screen that owns the WebView, its header buttons, the photo popup, the update dialog and
 * every activity result the page flows start.
 */
public class MainActivity extends Activity {
	
	/**
	 * Request codes are matched in onActivityResult; any code not listed there is forwarded to
	 * UMShareAPI when the result carries data.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	
	public static final int CAMERS_RESULTCODE = 2;
	
	public static final int GUIDE_BACK = 3;
	
	private PullableWebView webView;

	private IWXAPI api;

	private View mLlpd;

	private Handler mHandler = new Handler();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this activity exists.
	 */
	MyBroadcast broadcastReceiver = null;

	private TextView tvTitle;

	
	
	/**
	 * Used by cutPhoto; onActivityResult has no branch for it, so that result goes to the
	 * UMShareAPI branch.
	 */
	public static final int REQ_CUT_PHOTO = 0x12;
	
	
	private UMShareAPI mShareAPI;
	/*share start*/
	private ImageView ivBack;
	private ImageView ivShare;
	/*share end*/
	/*手机照相后获取图片*/
	private Uri imageUri;
	/*裁剪过的图片地址*/
	private Uri corpImageUri;
	/*图片输入流*/
	private InputStream mIs;
	/*输入流长度*/
	private int mIsLen;
	
	/**
	 * When non-null, closing or dismissing the popup answers it with null and clears it, so a
	 * pending callback gets one answer.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	private PopupWindow popupWindow;
	private MyVersion mVer;
	private ProgressDialog dialog;
	
	/**
	 * Filled by the page through shareMsg; go2ShareActivity uses it only while its url matches the
	 * page currently shown.
	 */
	private ShareItem mShareItem;
	private HttpHandler<File> downloadHandler;
	/**
	 * Becomes true once download progress arrives; onDestroy cancels the download only while it is
	 * true.
	 */
	private boolean isDownload;
	
	private View mSplash;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		mShareAPI = UMShareAPI.get(this);
		broadcastReceiver = new MyBroadcast();
		// Local broadcasts with this action reach MyBroadcast, which feeds WeChat results back
		// into the page.
		IntentFilter filter = new IntentFilter("com.wxpay.over");
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
		// A forced update downloads at once behind a dialog that cannot be cancelled. An optional
		// update stores mVer, which dialogClick needs later, and prompts only if preferences still
		// allow reminders for that version code.
		XUtils xUtils=new XUtils(new XUtils.UpdateCallback() {
			
			@Override
			public void forceUpdate(MyVersion ver) {
				download(ver.downloadUrl,true);
			}
			
			@Override
			public void canUpdate(MyVersion ver) {
				mVer = ver;
				if (SharedPrefUtils.canUpdate(MainActivity.this, mVer.verCode)){
					updataVersion(ver.verName);
				}
				
			}
		});
		xUtils.getUpdateMsg();
	}

	private void initView() {
		String appId = getString(R.string.app_id);
		// The WeChat API object is created and registered with the app id from resources before
		// any login request can use it.
		api = WXAPIFactory.createWXAPI(this, appId, true);
		// 将应用注册到微信
		api.registerApp(appId);
		mLlpd = findViewById(R.id.ll_progress);
		ivBack = (ImageView) findViewById(R.id.imgBack);
		ivShare = (ImageView) findViewById(R.id.imgShare);
		webView = (PullableWebView) findViewById(R.id.web_wvView);
		tvTitle = (TextView) findViewById(R.id.titleTextView);
		// The same listener also serves the popup's camera, gallery and close buttons, dispatching
		// on view id.
		ivBack.setOnClickListener(mClickLis);
		ivShare.setOnClickListener(mClickLis);
		
		mSplash = findViewById(R.id.splash);

		// 下拉刷新
		PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		// Refreshing clears the cache before reloading the current URL, so the page is fetched
		// again rather than served from cache.
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// 下拉刷新操作
				webView.clearCache(true);
				webView.loadUrl(webView.getUrl());
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			}
		});

		WebSettings webSettings = webView.getSettings();
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// js
																				// 可以打开其他window，
																				// 如新页面等
		initWebSettings(webSettings);

		// The view client and chrome client both get the same title view, progress view and
		// refresh layout, so either one can update them.
		MyWebViewClient viewClient = new MyWebViewClient();
		viewClient.setContext(this);
		viewClient.setTvTitle(tvTitle);
		viewClient.setProgressBar(mLlpd);
		viewClient.setPullToRefreshLayout(pullToRefreshLayout);
		webView.setWebViewClient(viewClient);

		MyWebChromeClient chromeClient = new MyWebChromeClient();
		chromeClient.setProgressBar(mLlpd);
		chromeClient.setTvTitle(tvTitle);
		chromeClient.setPullToRefreshLayout(pullToRefreshLayout);

		webView.setWebChromeClient(chromeClient);
		
		mShareItem = new ShareItem();
		
		// wxLogin passes the page's callback function name to doOauth. shareMsg only stores
		// values. selectPhoto posts to the UI thread because bridge methods are called off the
		// main thread.
		JavaScriptObject.JsCallBack jsCallBack = new JavaScriptObject.JsCallBack() {

			@Override
			public void wxLogin(String methName) {
				doOauth(methName);
			}

			@Override
			public void shareMsg(String title, String body, String img,
					String jumpUrl, String url) {
				mShareItem.title = title;
				mShareItem.body = body;
				mShareItem.jump_url = jumpUrl;
				mShareItem.img_url = img;
				mShareItem.url = url;
			}

			@Override
			public void selectPhoto() {
				MainActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showPopupWindow();
					}
				});
			}
		};
		webView.addJavascriptInterface(new JavaScriptObject(this, webView, mShareAPI,
				jsCallBack), "MQModel");

		// Any download the page starts is handed to an external app as an ACTION_VIEW intent.
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// 加载需要显示的网页
		webView.loadUrl(getString(R.string.main_url));
		
		// A single Toast instance is built here so quit can both show and cancel the same one.
		mExitToast = Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT);
		// On the first launch the guide opens after one second, started for GUIDE_BACK; a URL it
		// returns is loaded in onActivityResult.
		if(SharedPrefUtils.newOpen(this)){
			//新程序第一次打开，显示新手引导界面
			new Thread(){
				public void run() {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MainActivity.this.startActivityForResult(new Intent(MainActivity.this, GuideActivity.class), GUIDE_BACK);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}.start();
		}
		// The splash stays up for 3600 ms and is then hidden through runOnUiThread, since views
		// may only change on the UI thread.
		new Thread(){
			public void run() {
				try {
					sleep(3600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MainActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mSplash.setVisibility(View.INVISIBLE);
					}
				});
				
			};
		}.start();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebSettings(WebSettings mWebSettings) {
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// This overrides the earlier setting, so images load automatically only on API 19 and
		// later.
		if (Build.VERSION.SDK_INT >= 19) {
			mWebSettings.setLoadsImagesAutomatically(true);
		} else {
			mWebSettings.setLoadsImagesAutomatically(false);
		}
	}

	private void go2Login() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The response to this auth request is not handled in this class.
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}

	private View.OnClickListener mClickLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// When history exists and isGoBack is true, a tag of 1 stops the current load instead
			// of going back. When isGoBack is false, the main URL is reloaded and the flag is
			// reset. With no history, the tap does nothing.
			case R.id.imgBack:
				if (webView.canGoBack()) {
					if (isGoBack) {
						int isLoading=(int) webView.getTag();
						
						Log.e("excep","isLoading"+isLoading);
						if (isLoading==1) {
							webView.stopLoading();
						}else{
							webView.goBack();
						}
					} else {
						webView.loadUrl(getString(R.string.main_url));
						isGoBack = true;
					}
				}
				break;

			case R.id.imgShare:
				go2ShareActivity();
				break;
				
			case R.id.popup_camera:
				//1,选择拍照
				String mHeadCachePath;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					mHeadCachePath = Environment.getExternalStorageDirectory().getPath()+File.separator+"hb"+File.separator+"headCache";
				}else{
					mHeadCachePath = "hb"+File.separator+"headCache";
				}
				File parentPath = new File(mHeadCachePath);
				if(!parentPath.exists()){
					parentPath.mkdirs();
				}
				File mHeadCacheFile = new File(parentPath,"img.png");
				if(!mHeadCacheFile.exists()){
					try {
						mHeadCacheFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				imageUri = Uri.parse("file://"+mHeadCacheFile.getAbsolutePath());
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				
				startActivityForResult(intent, CAMERS_RESULTCODE);
				break;
				
			case R.id.popup_gallery:
				//2,选择从相册获取
			    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			    i.addCategory(Intent.CATEGORY_OPENABLE);
			    i.setType("image/*");
			    startActivityForResult(Intent.createChooser(i,"File Chooser"),FILECHOOSER_RESULTCODE);
				break;
				
			// Dismissing the popup also runs its dismiss listener; the explicit null answer here
			// covers the case where the popup was not showing.
			case R.id.popup_photo_close:
				if(popupWindow!=null&&popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
				break;
			}
		}
	};

	/**
	 * Cleared after a successful WeChat login, so the next back action reloads the main URL
	 * instead of walking history.
	 */
	boolean isGoBack = true;
	@Override
	public void onBackPressed() {
		// The URL is lowercased, and a null URL becomes empty, so isHomeUrl always receives a
		// non-null string.
		String url = webView.getUrl();
		if (url != null) {
			url = url.toLowerCase();
		} else {
			url = "";
		}
		// On the home page a back press goes to the exit logic even when history exists.
		if (isHomeUrl(url)) {
			quit();
		} else if (webView.canGoBack()) {
			if (isGoBack) {
				int isLoading=(int) webView.getTag();
				
				Log.e("excep","isLoading"+isLoading);
				if (isLoading==1) {
					webView.stopLoading();
				}else{
					webView.goBack();
				}
				
			} else {
				webView.loadUrl(getString(R.string.main_url));
				isGoBack = true;
			}
		} else {
			quit();
		}
	}
	
	
	
	/**
	 * Double-press exit. The first press sets the flag and shows the toast, and mRunnable clears
	 * the flag after 2000 ms. Presses at 0 and 1500 ms exit the app, while presses at 0 and 2500
	 * ms only show the toast twice.
	 */
	private boolean isExit = false;
	private Toast mExitToast;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			isExit = false;
		}
	};

	private void quit() {
		if (isExit) {
			webView.clearCache(true);
			mExitToast.cancel();
			finish();
		} else {
			isExit = true;
			mExitToast.show();
			mHandler.postDelayed(mRunnable, 2000);
		}
	}
	
	/**
	 * The negative button, labelled update now, starts a download that can be cancelled. The
	 * positive button saves the version code with reminders off. The neutral button does nothing,
	 * so the prompt comes back on a later check.
	 */
	private DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE://马上更新
				download(mVer.downloadUrl,false);
				break;
			case DialogInterface.BUTTON_POSITIVE://不再提醒
				SharedPrefUtils.saveUpdateInfo(MainActivity.this, mVer.verCode, false);
				break;
			}
		}
	};
	

	/**
	 * A notice is added to the message when the device is not on wifi.
	 */
	private void updataVersion(String verName){
		new AlertDialog.Builder(MainActivity.this).setMessage(
				"发现新版本" + verName
						+ (XUtils.isWifi() ? "" : "，不过你目前没有连上wifi"))
				.setPositiveButton("不再提醒", dialogClick)
				.setNeutralButton("先等一下", dialogClick)
				.setNegativeButton("马上升级", dialogClick).show();
	}
	
	/**
	 * Progress runs from 0 to 100. For a forced update the dialog cannot be cancelled and back-key
	 * events with repeat count 0 are consumed. The handler is kept so onDestroy can cancel the
	 * transfer.
	 */
	private void download(String ver,boolean ifForce){
		dialog = new ProgressDialog(this);
		dialog.setMax(100);//设置最大值
		dialog.setCanceledOnTouchOutside(false);
		if(ifForce){
			dialog.setCancelable(false);
			dialog.setMessage("老版本出现重大bug,强制更新中...");
		
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
		
		downloadHandler = XUtils.download(ver, new RequestCallBack<File>() {

			@Override
			public void onCancelled() {
				if(isDownload){
					isDownload = false;
				}
				XUtils.show("下载取消");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if(!isDownload){
					isDownload = true;
				}
				// Float division avoids integer truncation: 512000 of 2048000 bytes gives 0.25 ×
				// 100 = 25.
				int par = (int) ((current/(float)total)*100);
				dialog.setProgress(par);
			}

			@Override
			public void onFailure(HttpException exception, String message) {
				if(isDownload){
					isDownload = false;
				}
				dialog.dismiss();
				XUtils.show("下载失败");
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				if(isDownload){
					isDownload = false;
				}
				dialog.dismiss();
				// The installer opens the file at XUtils.getPath() rather than the file in
				// responseInfo; NEW_TASK is added to the intent that starts it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(XUtils.getPath())), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}) ;
	}
	
	
	
	@Override
	protected void onDestroy() {
		// An active download is cancelled only after progress has started, as tracked by
		// isDownload.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);//反注册
		super.onDestroy();
		if(downloadHandler!=null){
			if(isDownload){
				downloadHandler.cancel();
			}
		}
	}

	// 跳转到MyShareActivity
	private void go2ShareActivity() {
		// The screen is captured and blurred as a background for MyShareActivity. If the stored
		// share URL is empty or differs from the page URL (ignoring case), the extras fall back to
		// the title view, the default image, the page URL and the default body. Otherwise each
		// extra comes from mShareItem with its own fallback.
		Bitmap bitmap = ScreenShot.takeScreenShot(this);
		Bitmap overlay = blur(bitmap);
		Intent intent = new Intent(this, MyShareActivity.class);
		intent.putExtra("bitmap", overlay);
		

		if(TextUtils.isEmpty(mShareItem.url)
				||TextUtils.isEmpty(webView.getUrl())
				||!webView.getUrl().toLowerCase().equals(mShareItem.url.toLowerCase())){
			intent.putExtra("text", tvTitle.getText().toString());
			intent.putExtra("img", getString(R.string.share_img_url));
			intent.putExtra("url", webView.getUrl());
			intent.putExtra("body", getString(R.string.share_title));
		}else{
			if(TextUtils.isEmpty(mShareItem.title)){
				// Title fallback order is the page-supplied title, then the title view's text,
				// then the app name.
				if(tvTitle.getText()==null||TextUtils.isEmpty(tvTitle.getText().toString())){
					intent.putExtra("text", getString(R.string.app_name));
				}else{
					intent.putExtra("text", tvTitle.getText().toString());
				}
			}else{
				intent.putExtra("text", mShareItem.title);
			}
			
			if(TextUtils.isEmpty(mShareItem.img_url)){
				intent.putExtra("img", getString(R.string.share_img_url));
			}else{
				intent.putExtra("img", mShareItem.img_url);
			}
			
			if(TextUtils.isEmpty(mShareItem.body)){
				// Body fallback order is the page-supplied body, then the saved share text, then
				// the default share title.
				String shareText=SharedPrefUtils.getShareText(this);
				if (TextUtils.isEmpty(shareText)) {
					intent.putExtra("body", getString(R.string.share_title));
				}else{
					intent.putExtra("body", shareText);
				}
			}else{
				intent.putExtra("body", mShareItem.body);
			}
			
			if(TextUtils.isEmpty(mShareItem.jump_url)){
				intent.putExtra("url", webView.getUrl());
			}else{
				try {
					// Building a URL only checks the syntax; if jump_url does not parse, the
					// current page URL is shared instead.
					new URL(mShareItem.jump_url);
					intent.putExtra("url", mShareItem.jump_url);
				} catch (Exception e1) {
					e1.printStackTrace();
					intent.putExtra("url", webView.getUrl());
				}
			}
		}
		
		

		startActivity(intent);
		overridePendingTransition(R.anim.ap2, R.anim.ap1);
	}

	// 高斯模糊
	private Bitmap blur(Bitmap bkg) {
		long startMs = System.currentTimeMillis();
		// A factor of 64 shrinks a 1080×1920 screen to a 16×30 ARGB_4444 bitmap (integer
		// truncation of 16.875 and 30). That keeps the bitmap passed as an Intent extra small and
		// makes the radius-2 blur cheap.
		float scaleFactor = 64;

		float radius = 2;

		WindowManager manager = this.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		Bitmap overlay = Bitmap.createBitmap((int) (width / scaleFactor),
				(int) (height / scaleFactor), Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(overlay);
		// Scaling the canvas by 1/64 draws the full screenshot into the tiny bitmap, and the
		// filter flag smooths the downscale.
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);

		overlay = FastBlur.doBlur(overlay, (int) radius, true);

		System.out.println(System.currentTimeMillis() - startMs + "ms");

		return overlay;
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Log.i("tag", "url=" + url);
			Log.i("tag", "userAgent=" + userAgent);
			Log.i("tag", "contentDisposition=" + contentDisposition);
			Log.i("tag", "mimetype=" + mimetype);
			Log.i("tag", "contentLength=" + contentLength);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			MainActivity.this.startActivity(intent);
		}
	}

	/**
	 * Works in two steps. A broadcast with result true stores the "method" extra. A later
	 * broadcast with result false calls that JavaScript function with the "msg" extra inserted
	 * as-is, so msg must be a valid JavaScript expression such as JSON. False results that arrive
	 * before any method is stored are ignored.
	 */
	public class MyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean result = intent.getBooleanExtra("result", false);
			if (!result) {
				if(mMethodName!=null){
					String msg = intent.getStringExtra("msg");
					webView.loadUrl("javascript:" + mMethodName + "(" +msg +")");
				}
			}else{
				mMethodName = intent.getStringExtra("method");
				Log.e("excep","mMethodName"+"===========" +mMethodName);
			}
		}
	}
		
	private String mMethodName;
	
	
	/**
	 * 回退
	 */
	private void goBack(){
		// Skips back over consecutive entries that share the previous entry's URL. With history
		// [A, B, B, C] at index 3, index becomes 2 with URL B, and the loop stops at steps −2.
		// Because goBackOrForward is relative to the current entry 3, the WebView lands on entry 1
		// (B). The loop never compares entry 0.
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		int index=mWebBackForwardList.getCurrentIndex();
		if (index>0) {
			index--;
			Log.e("excep","Go Back index is "+index);
		}else{
			Log.e("excep","Go Back index <= 0");
		}
		int steps=0;
		//回移url相同的步数
		String url=mWebBackForwardList.getItemAtIndex(index).getUrl();
		
		while ((index + steps > 0) && 
				(mWebBackForwardList.getItemAtIndex(index + steps).getUrl().equals(url))) {
			steps--; 
		}
		if (index >= 0) {
			webView.goBackOrForward(steps);
		}
	}
	
	/**
	 * 点击上传图片icon按钮时显示的二级菜单
	 */
	private void showPopupWindow() {
		// The popup is built once and reused. It is focusable, and a transparent background is set
		// so a touch outside can dismiss it.
		if(popupWindow==null){
			View popupWindowView = getLayoutInflater().inflate(
					R.layout.pop_file_chooser, null);
			popupWindow = new PopupWindow(popupWindowView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// 设置动画
			popupWindow.setAnimationStyle(R.style.AnimationBottomFade);
			// 背景透明
			ColorDrawable dw = new ColorDrawable(0x00);
			popupWindow.setBackgroundDrawable(dw);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// Every dismissal answers a pending callback with null, including the one
					// onActivityResult triggers after a pick.
					if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
				}
			});
			
			popupWindowView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves touches to the buttons and the popup itself.
					return false;
				}
			});

			// 初始化二级按钮

			TextView camera = (TextView) popupWindowView
					.findViewById(R.id.popup_camera);
			TextView gallery = (TextView) popupWindowView
					.findViewById(R.id.popup_gallery);
			TextView close = (TextView) popupWindowView
					.findViewById(R.id.popup_photo_close);
			camera.setOnClickListener(mClickLis);
			gallery.setOnClickListener(mClickLis);
			close.setOnClickListener(mClickLis);

		}
		if (popupWindow != null && !popupWindow.isShowing()) {
			View parentView = getLayoutInflater().inflate(R.layout.activity_main, null);
			popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.e("excep","requestCode:"+requestCode+"resultCode:"+resultCode);
		// A gallery result needs the returned data for its URI. A camera result does not, because
		// the photo was written to imageUri. A guide result loads a returned URL if one is
		// present.
		if(requestCode == FILECHOOSER_RESULTCODE&&resultCode==RESULT_OK&&data!=null){
			Uri uri = data.getData();
			scalePhoto(PhotoPathUtil.getPath(this, uri));
		}else if(requestCode==CAMERS_RESULTCODE&&resultCode==RESULT_OK){
			//照片处理
			scalePhoto(PhotoPathUtil.getPath(this, imageUri));
		}else if(requestCode==GUIDE_BACK){
			if(resultCode==RESULT_OK&&data!=null){
				String backUrl = data.getStringExtra("url");
				if(!TextUtils.isEmpty(backUrl)){
					webView.loadUrl(backUrl);
				}
			}
		}else{
			if(data!=null){
				mShareAPI.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		// The popup is closed after any result, which also clears mUploadMessage through the
		// dismiss listener.
		if(popupWindow!=null&&popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	} 

	
	
	/**
	 * 微信授权登录
	 * @param methName js传进的回调函数名称
	 */
	public void doOauth(final String methName) {
		if (mShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
			SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
			// 获取授权信息
			mShareAPI.doOauthVerify(this, platform, new UMAuthListener() {

				@Override
				public void onComplete(SHARE_MEDIA platform, int action,
						Map<String, String> data) {
					mShareAPI.getPlatformInfo(MainActivity.this, platform,
							new UMAuthListener() {

								@Override
								public void onError(SHARE_MEDIA platform,
										int action, Throwable t) {
									String errorMsg = "{"
											+ "\"resultCode\": \"1\","
											+ "\"resultMsg\": \"获取用户信息失败\","
											+ "\"errorMsg\": \"获取用户信息失败\"" + "}";
									webView.loadUrl("javascript:"
											+ methName + "(" + errorMsg + ")");
								}

								@Override
								public void onComplete(
										SHARE_MEDIA platform, int action,
										Map<String, String> data) {
									if (data != null) {
										String inform="";
										String nickname = data.get("nickname");
										String unionid = data.get("unionid");
										String openid = data.get("openid");
										String avatar = data
												.get("headimgurl");
										// The avatar is normalised to an empty string, while other
										// null fields become the text "null" through escapeJson.
										if (TextUtils.isEmpty(avatar)) {
											avatar = "";
										}
										inform = "{"
												+ "\"resultCode\": \"0\","
												+ "\"resultMsg\": \"获取用户信息成功\","
												+ "\"errorMsg\": \"\","
												+ "\"nickname\": \""
												+ escapeJson(nickname)
												+ "\","
												+ "\"unionid\": \""
												+ escapeJson(unionid)
												+ "\","
												+ "\"openid\": \""
												+ escapeJson(openid)
												+ "\","
												+ "\"headimg\": \"" +escapeJson(avatar)
												+ "\""
												+ "}";
									
										webView.loadUrl("javascript:" + methName + "("
												+ inform + ")");
										// After a successful login the next back action reloads
										// the main URL instead of going back in history.
										isGoBack = false;
									} else {
										
										String errorMsg = "{"
												+ "\"resultCode\": \"1\","
												+ "\"resultMsg\": \"获取用户信息失败\","
												+ "\"errorMsg\": \"获取用户信息为null\""
												+ "}";
										webView.loadUrl("javascript:"
												+ methName + "(" + errorMsg + ")");
									}
								}

								@Override
								public void onCancel(
										SHARE_MEDIA platform, int action) {
									String errorMsg = "{"
											+ "\"resultCode\": \"1\","
											+ "\"resultMsg\": \"用户取消\","
											+ "\"errorMsg\": \"用户取消\"" + "}";
									webView.loadUrl("javascript:"
											+ methName + "(" + errorMsg + ")");
								}
							});
				}

				@Override
				public void onError(SHARE_MEDIA platform, int action,
						Throwable t) {
					String errorMsg = "{" + "\"resultCode\": \"1\","
							+ "\"resultMsg\": \"获取用户授权失败\","
							+ "\"errorMsg\": \"获取用户授权失败\"" + "}";
					webView.loadUrl("javascript:"
							+ methName + "(" + errorMsg + ")");

				}

				@Override
				public void onCancel(SHARE_MEDIA platform, int action) {
					String errorMsg = "{" + "\"resultCode\": \"1\","
							+ "\"resultMsg\": \"用户取消授权\","
							+ "\"errorMsg\": \"用户取消授权\"" + "}";
					webView.loadUrl("javascript:"
							+ methName + "(" + errorMsg + ")");
				}
			});

		} else {
			String errorMsg = "{" + "\"resultCode\": \"2\","
					+ "\"resultMsg\": \"没有安装微信或微信版本过低！\","
					+ "\"errorMsg\": \"没有安装微信或微信版本过低！\"" + "}";
			webView.loadUrl("javascript:" + methName + "(" + errorMsg + ")");
		}
	}
	
	/**
	 * 转义后放入JS/JSON字符串，null保持为"null"
	 */
	private static String escapeJson(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Prepares head.png in the same cache directory and asks the system crop activity for a
	 * 600×700 PNG written to corpImageUri rather than returned in the Intent; the result arrives
	 * under REQ_CUT_PHOTO.
	 */
	public void cutPhoto(String path){
		String mHeadCachePath;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mHeadCachePath = Environment.getExternalStorageDirectory().getPath()+File.separator+"hb"+File.separator+"headCache";
		}else{
			mHeadCachePath = "hb"+File.separator+"headCache";
		}
		File parentPath = new File(mHeadCachePath);
		if(!parentPath.exists()){
			parentPath.mkdirs();
		}
		File mHeadCacheFile = new File(parentPath, "head.png");
		if(!mHeadCacheFile.exists()){
			try {
				mHeadCacheFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		corpImageUri = Uri.parse("file://"+mHeadCacheFile.getAbsolutePath());
		//调用系统裁剪图片的方法   调用系统自带的裁剪工具
        Intent intent2 = new Intent("com.android.camera.action.CROP");
        intent2.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        // crop是裁剪的意思，设置为true表示要裁剪
        intent2.putExtra("crop", "true");
        // aspectX/aspectY 表示裁剪窗口的宽和高的比例
        // outputX/outputY 表示裁剪完后生成图片的宽和高
        intent2.putExtra("aspectX", 3);//宽
        intent2.putExtra("aspectY", 3.5);//高
        intent2.putExtra("outputX", 600);
        intent2.putExtra("outputY", 700);
        intent2.putExtra("return-data", false);//不在Intent中返回图片数据
        intent2.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent2.putExtra(MediaStore.EXTRA_OUTPUT, corpImageUri);
        startActivityForResult(intent2, REQ_CUT_PHOTO);
	}
	
	/**
	 * 照片缩放
	 * @param path
	 */
	private void scalePhoto(String path){
		Bitmap bmp = null;
		try {
			if(!TextUtils.isEmpty(path)){
				bmp = decodeThumbBitmapForFile(path, 700, 700);
			}
			if(bmp==null){
				XUtils.show("读取图片失败");
				return;
			}
			Log.e("excep","bmp.getHeight()"+bmp.getHeight()+"bmp.getWidth()"+bmp.getWidth());
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 70, bos);
			mIsLen = bos.size();
			mIs = new ByteArrayInputStream(bos.toByteArray());
			
			bos.close();
			
			//上传照片
			new Thread(){
				public void run() {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						XUtils.show("上传图片前出错！");
					}
					// Upload runs only when bytes were produced.
					if(mIs!=null&&mIsLen>0)
						upLoadPhoto();
				};
			}.start();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			XUtils.show("读取图片失败");
		} catch (IOException e1) {
			e1.printStackTrace();
			XUtils.show("压缩图片出现异常");
		}
		
		if(bmp!=null&&!bmp.isRecycled()){
			bmp.recycle();
		}
	}
	
	
	/**
	 * Sends a multipart "photo" field with the stream, its length and a timestamp-based file name.
	 * Only a response starting with "/temp/" counts as success and is passed to the page's
	 * loadPhoto; any other response or a failure shows the retry message. mLlpd is visible while
	 * the request runs.
	 */
	private void upLoadPhoto(){
		RequestParams params = new RequestParams();
		if(mIs != null){
			params.addHeader("Connection", "close");
			params.addBodyParameter("photo", mIs, mIsLen, (System.currentTimeMillis()+".png"));
			XUtils.send(params, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					mLlpd.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					mLlpd.setVisibility(View.INVISIBLE);
					if(!TextUtils.isEmpty(responseInfo.result)){
						if(responseInfo.result.startsWith("/temp/")){
							//上传图片成功
							Log.e("excep",responseInfo.result);
							webView.loadUrl("javascript:loadPhoto(\""+responseInfo.result+"\");");
							XUtils.show("上传图片成功!");
							return;
						}
					}
					XUtils.show("上传图片过程出错!请重试");
				}

				@Override
				public void onFailure(HttpException e, String s) {
					e.printStackTrace();
					XUtils.show("上传图片过程出错!请重试");
					mLlpd.setVisibility(View.INVISIBLE);
				}
			});
		}else{
			XUtils.show("上传图片数据失败!");
		}
	}
	
	
	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight){

		// Two passes: the first reads only the dimensions, the second decodes using the sample
		// size computed from them.
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = computeScale(options, viewWidth, viewHeight);

		options.inJustDecodeBounds = false;

		return  BitmapFactory.decodeFile(path, options);

	}
	
	/**
	 * Zero target sizes return 1. Both dimensions here are divided by 700. For 3000×4000 the
	 * scales are round(4.29)=4 and round(5.71)=6, so 6 is used, which the decoder rounds down to
	 * the power of two 4, giving 750×1000. Images within 700 on both sides keep a size of 1.
	 */
	private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight){

		int inSampleSize = 1;

		if(viewWidth == 0||viewHeight == 0){

			return inSampleSize;

		}

		int bitmapWidth = options.outWidth;

		int bitmapHeight = options.outHeight;

		//假如Bitmap的宽度或高度大于我们设定图片的View的宽高，则计算缩放比例
		if(bitmapWidth > viewWidth || bitmapHeight > viewWidth){

			int widthScale = Math.round((float) bitmapWidth/ (float) viewWidth);

			int heightScale = Math.round((float) bitmapHeight/ (float) viewWidth);//压缩按宽高中压缩多的压缩
			
			if (widthScale > heightScale) {
				inSampleSize = widthScale;
			}else{
				inSampleSize = heightScale;
			}
		}
		Log.e("excep","inSampleSize"+inSampleSize);
		return inSampleSize;
	}
	
	
	/**
	 * Exact matches ignore case. Otherwise only the host and path of the parsed URI are compared,
	 * so a shop default page with a query string, or under https, still counts as home.
	 * Unparseable or empty URLs are not home.
	 */
	private boolean isHomeUrl(String url){
		boolean isHomeUrl=false;
		if(url.toLowerCase().equals(getString(R.string.main_url).toLowerCase())
				||url.toLowerCase().equals("http://www.shop-home.example/wapshop/Default".toLowerCase())){
			isHomeUrl=true;
		}else{
			try {
				URI uri = new URI(url);
				String hostAndPath = uri.getHost()+uri.getPath();
				if(hostAndPath.toLowerCase().equals("www.shop-home.example/wapshop/default".toLowerCase())){
					isHomeUrl=true;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return isHomeUrl;
	}
}
