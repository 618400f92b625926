/*
 * Drives one start by hand. It needs the system property photo set, opens MainActivity on that
 * file through Screens.open, and renders the window's decor view into a PNG. It then reports which
 * of the four screen fragments owns the container's topmost child.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start, left out of the test run by its name: opens the app on the photo
 * given as -Dphoto=..., writes the screen to target/screen.png and prints which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        // Without -Dphoto the property is null and new File throws a NullPointerException.
        MainActivity activity = Screens.open(Uri.fromFile(new File(System.getProperty("photo"))));

        View decor = activity.getWindow().getDecorView();
        // Uses the decor's laid-out size, so the activity must already be set up and laid out, as
        // Screens.open does.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        // The last child is drawn on top, so it is the visible screen, and a fragment counts only
        // if its root view is that child.
        View top = container.getChildAt(container.getChildCount() - 1);
        for (Class<?> type : new Class<?>[] { CropFragment.class, PhotoFragment.class,
                BlurFragment.class, FrameFragment.class }) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type.getName());
            if (fragment != null && fragment.getView() == top) {
                System.out.println("Showing: " + type.getSimpleName() + " -> target/screen.png");
            }
        }
    }
}
