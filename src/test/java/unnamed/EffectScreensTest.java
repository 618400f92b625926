/*
 * Runs every test twice, once for the blur screen and once for the frame screen, each opened as a
 * user would. MainActivity starts on a 320×320 position-coded photo, the photo screen is shown on
 * the same file, and the screen's button is clicked. Tests then drive the movable view imagelayout
 * with synthetic touches, check the shape slots, and follow save and close back to the photo
 * screen. Pixels are compared against the photo through its red-x, green-y coding.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The blur and frame screens, opened as a user does: photo screen, then its button. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EffectScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the screen's fragment name, which is also its tag, and the id of the
        // button that opens it.
        return Arrays.asList(new Object[][] {
                { BlurFragment.class.getName(), R.id.buttonBlur },
                { FrameFragment.class.getName(), R.id.buttonFrame } });
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final String screen;
    private final int button;
    /**
     * A 320 square matches the screen width, so the tests map screen to photo positions using only
     * the photo's top (photoTop).
     */
    private final Bitmap photo = Screens.photo(320, 320);
    private MainActivity activity;
    private Fragment fragment;
    private View imageLayout;

    public EffectScreensTest(String screen, int button) {
        this.screen = screen;
        this.button = button;
    }

    @Before
    public void openScreen() throws Exception {
        File file = Screens.save(photo, folder.newFile("photo.png"));
        activity = Screens.open(Uri.fromFile(file));
        Bundle data = new Bundle();
        data.putString("url", file.getPath());
        // Shows the photo screen as a finished crop would, with the same file under "url".
        activity.showFragment(PhotoFragment.class.getName(), CropFragment.class.getName(), data);
        Screens.idle();
        // The click adds the effect screen under its class name as tag, and the lookup on the next
        // line relies on that.
        activity.findViewById(button).performClick();
        Screens.idle();
        fragment = activity.getSupportFragmentManager().findFragmentByTag(screen);
        imageLayout = fragment.getView().findViewById(R.id.imagelayout);
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    /** The photo's top on screen: centred above the strip of MainActivity.frameCounter pixels. */
    private int photoTop() {
        int[] at = new int[2];
        find(R.id.relative).getLocationOnScreen(at);
        // The photo spans the full width, so it starts at x 0; only its top depends on the screen
        // and strip heights.
        assertEquals(0, at[0]);
        return at[1];
    }

    @Test
    public void opensOnTheBlurredPhotoWithAMaskShapedCut() {
        Bitmap background = Screens.shown(find(R.id.image));
        assertEquals(320, background.getWidth());
        assertEquals(320, background.getHeight());
        assertTrue(!background.sameAs(photo));
        // Red codes x, and blurring a horizontal ramp keeps its values, so pixel (100, 90) keeps
        // red near 100 even though the image differs.
        assertTrue(Math.abs(Color.red(background.getPixel(100, 90)) - 100) < 8);

        Bitmap cut = Screens.shown(find(R.id.image1));
        // The default mask is 100 pixels wide, and outside its shape, as at (0, 0), the cut is
        // transparent.
        assertEquals(100, cut.getWidth());
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
        // first place: x = mask width + half the photo's, y = half the photo's - a third of the mask's
        assertEquals(photo.getPixel(260 + 50, 160 - 33 - photoTop() + 50), cut.getPixel(50, 50));
    }

    @Test
    public void dragMovesTheCutOverThePhotoBeneathIt() {
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 30, 40);
        // A move with no down before it is ignored, because a drag needs the down's start point.
        assertEquals(0, imageLayout.getTranslationX(), 0);

        Screens.touch(imageLayout, MotionEvent.ACTION_DOWN, 10, 10);
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 30, 40);
        // The translation is the finger's travel: (30 − 10, 40 − 10) = (20, 30).
        assertEquals(20, imageLayout.getTranslationX(), 0);
        assertEquals(30, imageLayout.getTranslationY(), 0);
        // the finger stays put while the view moves under it
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 10, 10);
        // After the drag, the cut's centre pixel shows photo pixel (70, 80): the translation (20,
        // 30) plus the cut's half-size of 50.
        assertEquals(photo.getPixel(20 + 50, 30 + 50), Screens.shown(find(R.id.image1)).getPixel(50, 50));
    }

    @Test
    public void twoFingersScaleWithinLimitsAndRotateWithoutDragging() {
        Screens.touch(imageLayout, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at (120, 100), giving a span vector of (20, 0), length 20,
        // and a focus of (110, 100).
        Screens.touch(imageLayout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 120, 100);
        // spread about the same focus to fifteen times the span, turned a quarter clockwise
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 110, -50, 110, 250);
        // The span goes from (20, 0) to (0, 300): a factor of 15, held at the upper limit of 10.
        // The turn is atan2(6000, 0) = 90°. The focus stays at (110, 100), so there is no
        // translation.
        assertEquals(10f, imageLayout.getScaleX(), 0);
        assertEquals(90f, imageLayout.getRotation(), 0.01);
        assertEquals(0, imageLayout.getTranslationX(), 0);
        assertEquals(0, imageLayout.getTranslationY(), 0);

        // the view's own coordinates, as the turned and scaled view receives them
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 110.25f, 100, 109.75f, 100);
        // A 0.5-pixel span stops at the lower scale limit of 0.5, as 15 stopped at 10.
        assertEquals(0.5f, imageLayout.getScaleY(), 0);
        assertEquals(-90f, imageLayout.getRotation(), 0.01);

        // a new gesture about another point leaves the view where it was until the fingers move
        Screens.touch(imageLayout, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                110.25f, 100, 109.75f, 100);
        Screens.touch(imageLayout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                40, 40, 60, 40);
        int[] before = new int[2], after = new int[2];
        imageLayout.getLocationOnScreen(before);
        Screens.touch(imageLayout, MotionEvent.ACTION_MOVE, 40, 40, 60, 40);
        imageLayout.getLocationOnScreen(after);
        // Fingers at the same places as the begin event give a factor of 1 and no turn, so the
        // view must not move on screen.
        assertArrayEquals(before, after);
    }

    @Test
    public void choosingAShapeSelectsItsSlotAndRedoesTheCut() {
        find(R.id.splash9).performClick();
        for (int i = 1; i <= 13; i++) {
            // Slot ids are looked up by name, splash1 to splash13, so the layout must keep those
            // names. Only the chosen slot 9 turns black.
            int slot = fragment.getResources().getIdentifier("splash" + i, "id", activity.getPackageName());
            int colour = ((ColorDrawable) find(slot).getBackground()).getColor();
            assertEquals(i == 9 ? Color.BLACK : Color.TRANSPARENT, colour);
        }
        Bitmap cut = Screens.shown(find(R.id.image1));
        // Shape 9's cut is 120×80, with its corner (2, 2) clear and its centre opaque.
        assertEquals(120, cut.getWidth());
        assertEquals(80, cut.getHeight());
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(255, Color.alpha(cut.getPixel(60, 40)));
        // Only the frame screen also shows the chosen shape's drawable itself, in image2.
        if (screen.equals(FrameFragment.class.getName())) {
            Bitmap splash = Screens.shown(find(R.id.image2));
            assertTrue(splash.sameAs(BitmapFactory.decodeResource(fragment.getResources(), R.drawable.splash9)));
        }
    }

    @Test
    public void saveMakesTheCompositionThePhotoAndGoesBack() throws Exception {
        Screens.touch(imageLayout, MotionEvent.ACTION_DOWN, 10, 10);
        Bitmap background = Screens.shown(find(R.id.image));
        // In this test, clicking R.id.cancel is what saves. The result comes asynchronously, so
        // the test waits for the screen to leave.
        find(R.id.cancel).performClick();
        Screens.await(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) == null);

        Bitmap saved = MainActivity.capturedBitmap;
        assertEquals(320, saved.getWidth());
        assertEquals(320, saved.getHeight());
        // One point from the sharp photo and one from the blurred background show that both layers
        // went into the saved image.
        assertEquals(photo.getPixel(50, 50), saved.getPixel(50, 50));
        assertEquals(background.getPixel(200, 200), saved.getPixel(200, 200));
        assertSame(saved, Screens.shown(activity.findViewById(R.id.photo)));
        // Only the photo screen's entry remains on the back stack, so the effect screen popped
        // itself.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void closeGoesBackLeavingThePhoto() {
        Bitmap before = MainActivity.capturedBitmap;
        find(R.id.ok).performClick();
        Screens.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(screen));
        // Closing neither replaces nor re-decodes the photo: the same object stays in the field
        // and on screen.
        assertSame(before, MainActivity.capturedBitmap);
        assertSame(before, Screens.shown(activity.findViewById(R.id.photo)));
    }
}
