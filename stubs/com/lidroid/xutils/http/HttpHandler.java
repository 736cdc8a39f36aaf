/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a request under way. It
 * does real HTTP with the JDK's HttpURLConnection on its own thread and tells the callback on the
 * main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpHandler<T> implements Runnable {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String method, url, target;
    private final RequestParams params;
    private final int timeout;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;

    public HttpHandler(String method, String url, RequestParams params, String target, int timeout,
                       RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.timeout = timeout;
        this.callBack = callBack;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        main.post(callBack::onStart);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            String type = params == null ? null : params.contentType();
            if (params != null) {
                for (Map.Entry<String, String> header : params.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (type != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    params.writeBody(out);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long total = connection.getContentLengthLong();
            File file = target == null ? null : new File(target);
            if (file != null) {
                file.getParentFile().mkdirs();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = file == null ? bytes : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        main.post(callBack::onCancelled);
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    final long done = current;
                    if (file != null) {
                        // Progress is reported only for downloads to a file and never with
                        // isUploading true, so a request body is sent without any onLoading calls,
                        // unlike xUtils 2, which also reports upload progress.
                        main.post(() -> callBack.onLoading(total, done, false));
                    }
                }
            }
            T result = (T) (file == null ? bytes.toString("UTF-8") : file);
            main.post(() -> callBack.onSuccess(new ResponseInfo<>(result)));
        } catch (IOException e) {
            // The error carries only the text of the IOException. A status of 300 or above appears
            // only inside that text, unlike xUtils 2, whose HttpException also holds a code.
            main.post(() -> callBack.onFailure(new HttpException(e.toString()), e.toString()));
        }
    }
}
