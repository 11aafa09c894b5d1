/*
 * Opens the system image picker as soon as it is created and reports the result in two ways. The
 * result intent carries the file path under picturePath, and the static imageCallback is also
 * called when set. getPath turns the returned uri into a readable path, copying the content into
 * the cache when no direct file is available.
 */
package com.zentaza.uc.Others;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zentaza.uc.Callbacks.ImageCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery and returns its file path in the extra
 * "picturePath". When imageCallback is set, it is told the outcome too.
 */
public class GalleryUtil extends Activity {

    public static ImageCallback imageCallback;

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity was recreated while the picker was open; skipping
        // the launch avoids a second picker, and the result still arrives in onActivityResult.
        if (savedInstanceState != null)
            return;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Falls back to GET_CONTENT for images when no app handles ACTION_PICK on the media store.
        if (intent.resolveActivity(getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null on cancel, missing data or an unresolvable uri, and each of these ends in
        // fail() and RESULT_CANCELED.
        String path = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null)
            path = getPath(data.getData());
        if (path != null) {
            if (imageCallback != null)
                imageCallback.success(path);
            setResult(RESULT_OK, new Intent().putExtra("picturePath", path));
        } else {
            if (imageCallback != null)
                imageCallback.fail();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The file behind the uri: itself, the media DATA column, or else a copy in the cache. */
    private String getPath(Uri uri) {
        // A file uri already holds the path.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try {
            // The DATA column gives a file path on providers that expose one; the canRead check
            // skips a path the app can't open, and the code then falls through to copying.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                String path = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                if (path != null && new File(path).canRead())
                    return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Fixed name, so each copy overwrites the last and an older returned path now points
            // to the newest image.
            File f = new File(getCacheDir(), "gallery_image");
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            out.close();
            return f.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy returns null, which onActivityResult reports as a failure.
            return null;
        }
    }
}
