/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the headers and body of a
 * request; file parts go as multipart/form-data.
 */
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private static final String BOUNDARY = "----xutils" + Long.toHexString(System.nanoTime());

    final Map<String, String> headers = new LinkedHashMap<>();
    private String contentType;
    private HttpEntity bodyEntity;
    private final ByteArrayOutputStream multipart = new ByteArrayOutputStream();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    /**
     * The stream is read into memory right away, and at most length bytes are taken. Every part is
     * labelled application/octet-stream whatever the file is.
     */
    public void addBodyParameter(String name, InputStream stream, long length, String fileName) {
        try {
            multipart.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            long left = length;
            for (int n; left > 0 && (n = stream.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                multipart.write(buffer, 0, n);
            }
            multipart.write("\r\n".getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Content-Type of the body, or null when there is none. */
    String contentType() {
        if (multipart.size() > 0) {
            return "multipart/form-data; boundary=" + BOUNDARY;
        }
        if (contentType != null) {
            return contentType;
        }
        return bodyEntity == null || bodyEntity.getContentType() == null ? null : bodyEntity.getContentType().getValue();
    }

    void writeBody(OutputStream out) throws IOException {
        if (multipart.size() > 0) {
            multipart.writeTo(out);
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } else if (bodyEntity != null) {
            bodyEntity.writeTo(out);
        }
    }
}
