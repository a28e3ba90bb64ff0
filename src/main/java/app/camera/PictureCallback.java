package app.camera;

import android.graphics.Bitmap;

/**
 * Receives a taken picture. It may be called on a background thread.
 */
public interface PictureCallback {
    void onPictureTaken(Bitmap photo);
}
