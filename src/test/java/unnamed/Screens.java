/*
 * Shared by the Robolectric tests. It builds position-coded photos and saves them as PNG, starts
 * MainActivity on a Uri and runs its pending main-looper work, and sends synthetic multi-finger
 * touches straight to a view. Tests call idle or await after any action that posts work.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import enoky.apps.DSLRCamera.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helper: photos, the app started on one, and the waits and touches a user makes. */
class Screens {

    /** A photo whose every pixel tells its place: red from x, green from y. */
    static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red is x mod 256, green is y mod 256, and blue tells which 256 block. For
                // example, (300, 10) gives red 44, green 10, blue 64, so every pixel is unique up
                // to 512 on a side.
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, 64 * (x / 256) + 128 * (y / 256)));
            }
        }
        return bitmap;
    }

    static File save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** MainActivity opened, as a VIEW intent does, on the photo. */
    static MainActivity open(Uri photo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, photo);
        // setup() takes the activity through start-up to visible. The idle after it runs posted
        // work, such as the crop view's posted load, before the test looks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks due now on the paused main looper; work running on other threads needs
        // await instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for the screens' AsyncTasks. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds of uptime, idling each pass so results posted
        // back from background threads are delivered.
        long end = SystemClock.uptimeMillis() + 10000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition that became true on the last pass still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static Bitmap shown(View view) {
        // Throws ClassCastException unless the view is an ImageView showing a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    static void touch(View view, int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per finger, and an odd trailing value is
        // dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids are simply the indices 0 to count − 1, so a finger keeps its id only
            // while it stays at the same place in the list.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The action is sent as given, so callers put the pointer index into it themselves with
        // ACTION_POINTER_INDEX_SHIFT. The down time is this event's own time. The trailing
        // arguments are meta state, buttons, x and y precision of 1, device, edge flags, source
        // and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
