/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: sends requests and downloads
 * files over real HTTP (HttpURLConnection, so the JVM's proxy setting routes them).
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class HttpUtils {

    private final int timeout;

    public HttpUtils() {
        this(15 * 1000);
    }

    public HttpUtils(int timeout) {
        this.timeout = timeout;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<>(method.name(), url, params, null, timeout, callBack));
    }

    /**
     * `autoResume` and `autoRename` are ignored here; in xUtils, the first resumes a partial file
     * with a Range request and the second renames the file from the response's file name.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        return start(new HttpHandler<>("GET", url, null, target, timeout, callBack));
    }

    private static <T> HttpHandler<T> start(HttpHandler<T> handler) {
        new Thread(handler, "xutils-http").start();
        return handler;
    }
}
