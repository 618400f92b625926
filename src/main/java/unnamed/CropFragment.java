/*
 * Loads the image file named by the "url" argument, scales it to the screen and shows it in a
 * square CropImageView, where the user can flip, rotate and crop it. Pressing Done starts an
 * asynchronous crop. Its result comes back through bitmapCallback, replaces sourceBitmap, and is
 * then written to a temp JPEG by SaveImageTask. When that finishes, this fragment is popped and
 * PhotoFragment is shown with the saved path. A progress dialog fragment tagged "ProgressDialog"
 * is added before each crop or load and removed by the callbacks.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.isseiaoki.simplecropview.CropImageView;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropFragment extends Fragment {

    private CropImageView cropView;

    /**
     * The scaled image the flip buttons start from; after a crop it holds the cropped result that
     * SaveImageTask writes.
     */
    Bitmap sourceBitmap;
    String imagePath;
    private LinearLayout rootLayout;
    /**
     * Either 1 or 2. The vertical flip button has this one and the horizontal one hFlipState, and
     * each press toggles its own and picks the direction passed to flipBitmap.
     */
    int flipState = 1;
    int hFlipState = 1;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, including sourceBitmap and the flip states, across activity
        // recreation, while the view itself is rebuilt.
        setRetainInstance(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cropfragment, null, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        imagePath = getArguments().getString("url");
        // Decodes the full file and then scales it; fitToScreen reads its size at once, so a file
        // that fails to decode cannot be used here.
        sourceBitmap = fitToScreen(BitmapFactory.decodeFile(imagePath));
        // Only sets the image when the view has none yet.
        if(cropView.getImageBitmap() == null)
                cropView.setImageBitmap(sourceBitmap);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Handle result of pick image chooser
        if (requestCode == 10011 && resultCode == Activity.RESULT_OK) {
            showProgressDialog();
            cropView.startLoad(result.getData(), dialogCallback);
        }else if (requestCode == 10012 && resultCode == Activity.RESULT_OK) {
            showProgressDialog();
            cropView.startLoad(PathUtils.getPath(getActivity(), result), dialogCallback);
        }
    }

    /**
     * Width is checked first. With a 1080x1920 screen (usable height 1770), 2160x1440 becomes
     * 1080x720, 600x2000 becomes 531x1770, and a small 540x360 is enlarged to 1080x720.
     */
    public Bitmap fitToScreen(Bitmap bitmap){
        float bitmap_w = bitmap.getWidth();
        float bitmap_h = bitmap.getHeight();
        float _screenWidth = MainActivity.screenWidth;
        // Leaves 150 pixels of the screen height free for the rest of the layout.
        float _screenHeight = MainActivity.screenHeight - 150;

        float aspectRatio = bitmap_w / bitmap_h;
        float aspectRatioH = bitmap_h / bitmap_w;
        if( bitmap_w > _screenWidth){
            bitmap_w=_screenWidth;
            bitmap_h = bitmap_w * aspectRatioH;
        }else if( bitmap_h > _screenHeight){
            bitmap_h= _screenHeight;
            bitmap_w = bitmap_h * aspectRatio;
        }else{
            bitmap_w=_screenWidth;
            bitmap_h = bitmap_w * aspectRatioH;

        }


        return Bitmap.createScaledBitmap(
                bitmap, (int) bitmap_w, (int) bitmap_h, false);
    }

    private void initViews(View view) {
        cropView = (CropImageView) view.findViewById(R.id.cropImageView);

        view.findViewById(R.id.buttonDone).setOnClickListener(clickListener);
        view.findViewById(R.id.vflip).setOnClickListener(clickListener);
        view.findViewById(R.id.hflip).setOnClickListener(clickListener);
        view.findViewById(R.id.buttonRotateLeft).setOnClickListener(clickListener);
        view.findViewById(R.id.buttonRotateRight).setOnClickListener(clickListener);
        rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        // Locks the crop frame to a square.
        cropView.setCropMode(CropImageView.CropMode.SQUARE);

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {

                case R.id.vflip:
                    // Each flip is computed from sourceBitmap, not from the image on screen, so a
                    // vertical flip replaces any horizontal one instead of adding to it.
                    if (flipState == 1) {
                        cropView.setImageBitmap(flipBitmap(sourceBitmap,1,1));
                        flipState = 2;
                    }else {
                        cropView.setImageBitmap(flipBitmap(sourceBitmap,1,2));
                        flipState = 1;
                    }

                    break;
                case R.id.hflip:
                    if (hFlipState == 1) {
                        cropView.setImageBitmap(flipBitmap(sourceBitmap,2,1));
                        hFlipState = 2;
                    }else {
                        cropView.setImageBitmap(flipBitmap(sourceBitmap,2,2));
                        hFlipState = 1;
                    }

                    break;
                case R.id.buttonRotateLeft:
                    cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;
                case R.id.buttonRotateRight:
                    cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
                case R.id.buttonDone:
                    cropImage();
                    break;
            }
        }
    };


    /**
     * Returns at once; the cropped bitmap arrives later in bitmapCallback.onBitmapReady.
     */
    public void cropImage() {
        showProgressDialog();
        cropView.startCrop(null,bitmapCallback,null);

    }

    public void showProgressDialog() {
        // Each call adds a new dialog fragment. The tag must match the one that
        // dismissProgressDialog looks up.
        getFragmentManager().beginTransaction()
                .add(ProgressDialogFragment.newInstance(), "ProgressDialog")
                .commitAllowingStateLoss();
    }

    public void dismissProgressDialog() {
        // Callbacks can arrive after the fragment has left its activity, so it checks first that
        // it is still added and has a manager.
        if(isAdded()) {
            FragmentManager manager = getFragmentManager();
            if(manager != null) {
                ProgressDialogFragment fragment =
                        (ProgressDialogFragment) manager.findFragmentByTag(
                                "ProgressDialog");
                if (fragment != null) {
                    // Removes only the fragment that findFragmentByTag returns.
                    getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }
    }

    private final BitmapListener bitmapCallback = new BitmapListener() {
        @Override public void onCancel() {
            dismissProgressDialog();
        }

        @Override public void onBitmapReady(Bitmap bitmap) {

            sourceBitmap = bitmap; // Keep the cropped bitmap so the save task can write it
            dismissProgressDialog();

            // Saving runs off the main thread; the task reads sourceBitmap, which was set just
            // above.
            new SaveImageTask().execute();
        }
    };

    /**
     * type and direction are each 1 or 2. Any other type returns null. A scale of (1, -1) turns
     * the image upside down, (-1, 1) mirrors it left to right, and direction 2's (1, 1) restores
     * it.
     */
    public static Bitmap flipBitmap(Bitmap src, int type,int direction) {
        Matrix matrix = new Matrix();
        if(type == 1) { // vertical
            if (direction == 1) {
                matrix.preScale(1.0f, -1.0f);
            }else {
                matrix.preScale(1.0f, 1.0f);
            }
        }
        else if(type == 2) {  // horizontal
            if (direction == 1) {
                matrix.preScale(-1.0f, 1.0f);
            }else {
                matrix.preScale(1.0f, 1.0f);
            }

        } else {
            return null;
        }

        // The filter flag smooths the result, and the size stays the same because the scales are
        // plus or minus 1.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
    class SaveImageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        String savedPath;
        @Override
        protected void onPreExecute() {
            // Blocks input with a non-cancelable dialog while the file is written.
            progressDialog = new ProgressDialog(getActivity(), 0);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            savedPath = saveBitmapToFile(sourceBitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Bundle data = new Bundle();
            data.putString("url", savedPath);
            // Removes this crop screen before PhotoFragment is added with the new path. The cast
            // requires the host activity to be a ContainerActivity.
            getFragmentManager().popBackStack();
            ((ContainerActivity) getActivity()).showFragment(PhotoFragment.class.getName(), CropFragment.class.getName(), data);

        }

    }



    private final DialogListener dialogCallback = new DialogListener() {
        @Override public void onDialogDone() {
            dismissProgressDialog();
        }

        @Override public void onDialogCancel() {
            dismissProgressDialog();
        }
    };

    private File getTempImageFile() {
        // Every save writes to the same path, dslr_temp/MI_temp.jpg on external storage, so each
        // crop overwrites the one before.
        String tempLocation = Environment.getExternalStorageDirectory() + "/dslr_temp";
        File storageDir = new File(tempLocation);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir.getPath() +
                File.separator + "MI_temp" + ".jpg");
    }

    private String saveBitmapToFile(Bitmap bitmap) {
        File pictureFile = getTempImageFile();
        String result = null;
        if (pictureFile == null) {
            Log.d(ProgressDialogFragment.TAG,
                    "Error creating media file, check storage permissions: ");
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                // JPEG at quality 90.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d(ProgressDialogFragment.TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(ProgressDialogFragment.TAG, "Error accessing file: " + e.getMessage());
            }
            // The path is returned even when the write threw an exception, so a caller may get a
            // path to a missing or partial file.
            result = pictureFile.toString();
        }
        return result;
    }
}
