/*
 * Reads the display size and strip height into static fields on every create, then, only on a
 * fresh start whose intent carries data, resolves that data to a file path and opens the crop
 * screen with it as the "url" argument. Other screens read these static fields, so they rely on
 * this onCreate having run first.
 */
package enoky.apps.DSLRCamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import unnamed.ContainerActivity;
import unnamed.CropFragment;
import unnamed.PathUtils;

/**
 * The launcher. It opens the crop screen on the image it was started with, and holds what the
 * screens share: the photo being edited and the screen's size.
 */
public class MainActivity extends ContainerActivity {

    /** The photo the blur and frame screens work on, and the result they save. */
    public static Bitmap capturedBitmap;
    public static int screenWidth;
    public static int screenHeight;
    /** Height in pixels of the strip the blur and frame screens keep under the photo. */
    public static int frameCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        frameCounter = getResources().getDimensionPixelSize(R.dimen.strip_height);

        // A recreated activity gets its screens back from the fragment manager.
        if (savedInstanceState == null && getIntent().getData() != null) {
            Bundle data = new Bundle();
            // PathUtils.getPath returns null for a content Uri it cannot resolve, and that null is
            // passed on as the url.
            data.putString("url", PathUtils.getPath(this, getIntent()));
            showFragment(CropFragment.class.getName(), null, data);
        }
    }
}
