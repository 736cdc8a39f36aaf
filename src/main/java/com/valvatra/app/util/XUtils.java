/*
 * Holds app-wide static helpers that all read a Context and an eid stored by init, so init must
 * run before isWifi, getVerCode, show, getUpdateMsg or sendReport are used. The update check is
 * the one instance feature: an XUtils built with an UpdateCallback posts the eid to a URL from
 * resources, compares the returned version code with the installed one, and hands a MyVersion to
 * the callback. download writes the package to the file from getPath. send and cancleSend share
 * one upload handler, and sendReport posts two URLs as JSON.
 */
package com.valvatra.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valvatra.app.R;
import com.valvatra.app.entity.MyVersion;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class XUtils {

    /**
     * Set by init; a null value here makes every Context-based helper throw.
     */
    private static Context mContext;
    private static String mEid;
    /**
     * Replaced by every download call; sendReport reuses whatever instance is here and creates one
     * only if none exists yet.
     */
    private static HttpUtils httpUtils;
    /**
     * Created on first send with a 15 * 1000 = 15000 ms timeout and kept for later uploads.
     */
    private static HttpUtils uploadHttpUtils;
    private static String path;
    /**
     * Only the most recent send is kept, so cancleSend can stop that request alone.
     */
    private static HttpHandler mUploadPicHandler;

    public static void init(Context context) {
        mContext = context;
        mEid = context.getString(R.string.eid);
    }

    /**
     * Receives the outcome of getUpdateMsg; it is never called when there is no newer version.
     */
    private final UpdateCallback callback;
    //安装包路径
    public static String getPath() {
        // The path is built once and cached; download relies on this call to fill the path field
        // before it reads it.
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getPath() + File.separator + "miaoqu" + File.separator + "download" + File.separator + "mqwfx.apk";
        }
        return path;

    }

    //下载最新版本
    public static HttpHandler<File> download(String url, RequestCallBack<File> callBack) {
        httpUtils = new HttpUtils();
        File file = new File(getPath());
        // Any earlier file at the target is removed so the download starts from an empty file.
        if (file.exists()) {
            file.delete();
        }
        return httpUtils.download(url, path, true, true, callBack);
    }

    //判断网络是否是WiFi
    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();
        // A null active network, meaning no connection, counts as not Wi-Fi.
        return networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI;// 是wifi连接
    }

    /**
     * Returns 0 when the package lookup fails; getUpdateMsg treats 0 as unknown and skips the
     * version comparison.
     */
    public static int getVerCode() {
        PackageManager manager = mContext.getPackageManager();
        int verCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            if (info != null) {
                verCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * 发送方法
     * @param requestParams
     * @param callBack
     * @param <T>
     */
    public static <T> void send(RequestParams requestParams, RequestCallBack<T> callBack) {
        if (uploadHttpUtils == null) {
            uploadHttpUtils = new HttpUtils(15 * 1000);
        }

        // Overwrites the previous handler, so an earlier upload still in flight can no longer be
        // cancelled here.
        mUploadPicHandler = uploadHttpUtils.send(HttpRequest.HttpMethod.POST,
                "http://fpc.vendor.example/common/PublicOperation/UploadPic",
                requestParams,
                callBack);
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public static void cancleSend(){
        if (mUploadPicHandler != null) {
            mUploadPicHandler.cancel();
            mUploadPicHandler = null;
        }
    }


    public static void show(String tip) {
        Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
    }
    public static void show(int tip) {
        Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
    }

    public XUtils(UpdateCallback callback) {
        this.callback = callback;
    }

    //获取更新信息接口
    public void getUpdateMsg() {

        HttpUtils http = new HttpUtils();
        String url = mContext.getString(R.string.updateMsg);
        RequestParams params = new RequestParams();
        params.addHeader("Cache-Control", "no-cache/no-store");
        params.setContentType("application/json");
        StringEntity bodyEntity = null;
        try {
            // The eid is inserted without escaping; if the entity throws, the request is still
            // sent with no body.
            bodyEntity = new StringEntity("{\"eid\":\"" + mEid + "\"}");
            params.setBodyEntity(bodyEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    MyVersion ver = new MyVersion();
                    Log.e("excep", responseInfo.result);
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // A response that contains retcode is ignored with no toast and no callback.
                    if (jsonObject != null && !jsonObject.has("retcode")) {
                        ver.verCode = jsonObject.getInt("androidUpdateMark");
                        ver.isForce = jsonObject.getInt("androidforce");
                        ver.downloadUrl = jsonObject.getString("androidDownload");
                        ver.verName = jsonObject.getString("androidVersion");
                        int oldVerCode = getVerCode();
                        Log.e("exce", "androidVersion" + ver.downloadUrl + ver.verName + isWifi());

                        // For example, installed 12 and server 13: isForce 1 on Wi-Fi calls
                        // forceUpdate, isForce 1 off Wi-Fi calls nothing, isForce 0 calls
                        // canUpdate, and any other value calls nothing.
                        if (oldVerCode != 0 && ver.verCode > oldVerCode) {
                            if (ver.isForce == 1 && XUtils.isWifi()) {
                                callback.forceUpdate(ver);
                            } else if (ver.isForce == 0) {
                                callback.canUpdate(ver);
                            }
                        }

                        // These keys are read after the version fields, so they are saved whether
                        // or not an update is offered; a missing key throws and they are not
                        // saved.
                        String blackList = jsonObject.getString("blackList");
                        String whiteList = jsonObject.getString("whiteList");
                        String shareText = jsonObject.getString("shareText");
                        SharedPrefUtils.saveBlackList(mContext, blackList, whiteList, shareText);
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON or any required key is missing or
                    // has the wrong type.
                    show("获取更新失败！");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                show("获取更新失败！");
            }
        });
    }

    public interface UpdateCallback {
        public void forceUpdate(MyVersion version);
        public void canUpdate(MyVersion version);
    }


    /**
     * Posts to a fixed URL and only logs the outcome; nothing is passed back to the caller.
     */
    public static void sendReport(String reportUrl, String fullUrl) {
        String url = "http://www.vendor.example/mqcommInterface/api/version/deviceReport";
        RequestParams params = new RequestParams();
        params.addHeader("Cache-Control", "no-cache/no-store");
        params.setContentType("application/json");
        StringEntity bodyEntity = null;
        try {
            // JSONObject.quote escapes and quotes both URLs, while the eid is inserted raw and
            // device is always 1.
            bodyEntity = new StringEntity("{\"eid\":\"" + mEid + "\",\"device\":1,\"interceptAddress\":" + JSONObject.quote(reportUrl) + ",\"fullWebAddress\":" + JSONObject.quote(fullUrl) + "}");
            Log.e("excep", "{\"eid\":\"" + mEid + "\",\"device\":1,\"interceptAddress\":" + JSONObject.quote(reportUrl) + ",\"fullWebAddress\":" + JSONObject.quote(fullUrl) + "}");
            params.setBodyEntity(bodyEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    Log.e("excep", responseInfo.result);
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // The result value is only logged; a body that contains retcode is ignored.
                    if (jsonObject != null && !jsonObject.has("retcode")) {
                        String result = jsonObject.getString("result");
                        Log.e("excep", "report返回结果:" + result);
                    }
                } catch (JSONException e) {
                    Log.e("excep", "解析report返回结果出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("excep", "发送report出错");
            }
        });
    }
}
