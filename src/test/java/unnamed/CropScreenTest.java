/*
 * Robolectric checks of the crop screen as MainActivity opens it from a VIEW intent. Each test
 * starts from a 160×120 position-coded photo saved as a PNG file, and reads the CropImageView's
 * bitmap to check loading, flips, rotations, the crop on Done and images returned to
 * onActivityResult. The pixel checks rely on Screens.photo coding x in red and y in green, so a
 * pixel's value tells where it came from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.isseiaoki.simplecropview.CropImageView;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Bitmap photo;
    private MainActivity activity;
    private CropImageView cropView;

    @Before
    public void openOnPhoto() throws Exception {
        photo = Screens.photo(160, 120);
        activity = Screens.open(Uri.fromFile(Screens.save(photo, folder.newFile("photo.png"))));
        cropView = (CropImageView) activity.findViewById(R.id.cropImageView);
    }

    @Test
    public void startShowsThePhotoFittedToTheScreenWidth() {
        Bitmap shown = cropView.getImageBitmap();
        // The 160-pixel photo is shown doubled to fill Robolectric's 320-pixel-wide default
        // screen, and its height follows at 120 × 2 = 240.
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        // At scale 2, shown pixel (200, 100) comes from photo pixel (100, 50).
        assertEquals(photo.getPixel(100, 50), shown.getPixel(200, 100));
    }

    /** The image stored in the device's MediaStore, as a gallery holds it. */
    private Uri inGallery(Bitmap image) throws Exception {
        // Inserts a MediaStore row and writes the PNG through the content resolver, giving a
        // content Uri like one a gallery returns.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri content = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(content)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return content;
    }

    @Test
    public void aGalleryUriOpensTheFileThatMediaStoreNames() throws Exception {
        MainActivity viewer = Screens.open(inGallery(Screens.photo(80, 80)));
        // An 80×80 photo fitted to 320 pixels of width is scaled by 4, so its height is also 320.
        assertEquals(320, ((CropImageView) viewer.findViewById(R.id.cropImageView)).getImageBitmap().getHeight());
    }

    @Test
    public void eachFlipTurnsThePhotoAndASecondPressRestoresIt() {
        Bitmap source = cropView.getImageBitmap();
        activity.findViewById(R.id.vflip).performClick();
        // A vertical flip maps row y to 239 − y of the 240-row bitmap, so the bottom row comes to
        // the top.
        assertEquals(source.getPixel(10, 239), cropView.getImageBitmap().getPixel(10, 0));
        activity.findViewById(R.id.vflip).performClick();
        assertTrue(source.sameAs(cropView.getImageBitmap()));

        activity.findViewById(R.id.hflip).performClick();
        // A horizontal flip maps column x to 319 − x.
        assertEquals(source.getPixel(319, 10), cropView.getImageBitmap().getPixel(0, 10));
        activity.findViewById(R.id.hflip).performClick();
        assertTrue(source.sameAs(cropView.getImageBitmap()));
    }

    @Test
    public void rotateTurnsTheShownImageEachWay() {
        Bitmap source = cropView.getImageBitmap();
        activity.findViewById(R.id.buttonRotateRight).performClick();
        Bitmap right = cropView.getImageBitmap();
        // A clockwise quarter turn of 320×240 gives 240×320, and the old bottom-left pixel (0,
        // 239) becomes the top-left.
        assertEquals(240, right.getWidth());
        assertEquals(source.getPixel(0, 239), right.getPixel(0, 0));

        activity.findViewById(R.id.buttonRotateLeft).performClick();
        // Left undoes right, bringing back the original pixel for pixel.
        assertTrue(source.sameAs(cropView.getImageBitmap()));
        activity.findViewById(R.id.buttonRotateLeft).performClick();
        // A further anticlockwise turn brings the old top-right (319, 0) to the top-left.
        assertEquals(source.getPixel(319, 0), cropView.getImageBitmap().getPixel(0, 0));
    }

    @Test
    public void doneSavesTheSquareAndShowsItOnThePhotoScreen() throws Exception {
        Bitmap source = cropView.getImageBitmap();
        activity.findViewById(R.id.buttonDone).performClick();
        // The crop finishes asynchronously, so the test polls until the photo screen's view
        // exists.
        Screens.await(() -> activity.findViewById(R.id.photo) != null);

        // The crop screen writes the square to this fixed file under external storage. The largest
        // centred square of 320×240 is 240×240.
        File saved = new File(Environment.getExternalStorageDirectory(), "dslr_temp/MI_temp.jpg");
        Bitmap square = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(240, square.getWidth());
        assertEquals(240, square.getHeight());
        // The progress dialog must be gone after the crop, checked both by fragment tag and by the
        // latest dialog's state.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        Bitmap shown = Screens.shown(activity.findViewById(R.id.photo));
        // The photo screen shows the very bitmap held in MainActivity.capturedBitmap.
        assertSame(MainActivity.capturedBitmap, shown);
        assertEquals(240, shown.getWidth());
        // the centre of the square is the centre of the photo, within JPEG's error
        int expected = source.getPixel(160, 120), actual = shown.getPixel(120, 120);
        // Cropping 320×240 to a square cuts (320 − 240) / 2 = 40 columns from the left, so shown x
        // 120 is source x 160. Red (bits 16 to 23) codes x, and 12 is the allowed difference.
        assertTrue(Math.abs((expected >> 16 & 255) - (actual >> 16 & 255)) < 12);
    }

    @Test
    public void aPickedImageLoadsIntoTheCropView() throws Exception {
        CropFragment crop = (CropFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CropFragment.class.getName());
        Bitmap before = cropView.getImageBitmap();

        crop.onActivityResult(10011, Activity.RESULT_CANCELED, new Intent());
        Screens.idle();
        // A cancelled result changes nothing: the same bitmap object stays shown.
        assertSame(before, cropView.getImageBitmap());

        crop.onActivityResult(10011, Activity.RESULT_OK, new Intent().setData(inGallery(Screens.photo(50, 40))));
        Screens.idle();
        // A content Uri under request code 10011 loads the 50×40 image at its own size, and
        // afterwards no progress dialog remains.
        assertEquals(50, cropView.getImageBitmap().getWidth());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));

        File other = Screens.save(Screens.photo(30, 60), folder.newFile("other.png"));
        crop.onActivityResult(10012, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        Screens.idle();
        // A file Uri under request code 10012 loads the 30×60 image, and its height of 60 tells it
        // apart from the earlier one.
        assertEquals(60, cropView.getImageBitmap().getHeight());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }
}
