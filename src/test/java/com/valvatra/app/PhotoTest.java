package com.valvatra.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics are needed so that `Bitmap.compress` writes real PNG bytes that the app can
 * decode again and upload.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppHost {

    /**
     * Writes a 900x600 opaque one-colour PNG, so the file is never empty and always decodes; PNG
     * is lossless, so the quality argument 100 has no effect.
     */
    private static void writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Returns the latest popup window of the application after asserting that it shows, so the
     * caller can later check that the popup closed.
     */
    private PopupWindow choose(int option) {
        page().jsSelectPhoto();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(option).performClick();
        return popup;
    }

    /** Waits for the page's loadPhoto and answers the stored photo's file. */
    private File uploaded() {
        // Only a `loadPhoto` call whose argument starts with `/temp/` counts, and the page is
        // blanked after each match, so each call waits for a new upload.
        waitFor(() -> lastUrl().startsWith("javascript:loadPhoto(\"/temp/"));
        // The offset 6 is the length of `/temp/`; for `javascript:loadPhoto("/temp/a/b.png")` the
        // slice up to the last quote gives `a/b.png`.
        String path = lastUrl().substring(lastUrl().indexOf("/temp/") + 6, lastUrl().lastIndexOf('"'));
        // Without this reset, the next `uploaded()` would match the previous `loadPhoto` URL at
        // once and read the old file.
        webView.loadUrl("about:blank");
        return new File(server.uploads, path);
    }

    @Test
    public void photoFromTheCameraOrTheGalleryIsUploadedAndItsPathReachesThePage() throws Exception {
        launch();
        //the device's media store: it scans the camera's file and answers the picked photo's path
        File picked = File.createTempFile("picked", ".png");
        writePhoto(picked);
        // `query` ignores the URI and selection and returns one row holding the temp file's path.
        // The projection must therefore have exactly one column, or `MatrixCursor.addRow` throws
        // for a length mismatch.
        ContentProvider media = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{picked.getPath()});
                return cursor;
            }
            // Answers the path given as the call's argument as a `file:` URI under
            // `Intent.EXTRA_STREAM`.
            @Override public Bundle call(String method, String path, Bundle extras) {
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return out;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", media);
        PopupWindow popup = choose(R.id.popup_camera);
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes a real photo to the file the app asked the camera to fill, before the result
        // comes back, because a camera returns its picture through EXTRA_OUTPUT and not in the
        // result intent.
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Camera results carry no data intent, so `null` is passed here.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertFalse(popup.isShowing());
        assertTrue(Files.size(uploaded().toPath()) > 0);

        choose(R.id.popup_gallery);
        Intent gallery = started(Intent.ACTION_CHOOSER);
        // The provider ignores the id 7, so any URI under this authority yields the temp PNG.
        Intent answer = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, answer);
        assertTrue(Files.size(uploaded().toPath()) > 0);

        // The same gallery answer now points at bytes that are not an image, so reading the
        // picture must fail with the toast checked below.
        Files.write(picked.toPath(), "no image".getBytes());
        choose(R.id.popup_gallery);
        shadowOf(activity).receiveResult(started(Intent.ACTION_CHOOSER), Activity.RESULT_OK, answer);
        assertEquals("读取图片失败", ShadowToast.getTextOfLatestToast());

        choose(R.id.popup_photo_close);
        assertFalse(popup.isShowing());
    }
}
