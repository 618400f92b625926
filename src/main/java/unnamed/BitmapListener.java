/*
 * Callback pair for a crop: the cropped bitmap, or a cancel when there is none.
 */
package unnamed;

import android.graphics.Bitmap;

/** Receives the result of a crop. */
public interface BitmapListener {
    void onCancel();

    void onBitmapReady(Bitmap bitmap);
}
