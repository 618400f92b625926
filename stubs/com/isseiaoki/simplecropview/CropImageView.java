/*
 * Stand-in for the crop view of com.isseiaoki:simplecropview, which no registry here serves.
 * Written for this project from the calls its crop screen makes, with those members only: it
 * shows an image, loads one from a Uri or a file, turns it by 90 degrees and crops it to the
 * largest centred square. It draws no crop frame and takes no touches.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import unnamed.BitmapListener;
import unnamed.DialogListener;

public class CropImageView extends ImageView {

    /** How the crop frame is shaped. */
    public enum CropMode { SQUARE }

    /** Quarter turns. */
    public enum RotateDegrees { ROTATE_90D, ROTATE_M90D }

    private Bitmap imageBitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** SQUARE, the only mode, is what the crop below always uses. */
    public void setCropMode(CropMode mode) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /** Turns the shown image by 90 degrees clockwise (ROTATE_90D) or anticlockwise. */
    public void rotateImage(RotateDegrees turn) {
        Matrix matrix = new Matrix();
        matrix.postRotate(turn == RotateDegrees.ROTATE_90D ? 90 : -90);
        setImageBitmap(Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(),
                imageBitmap.getHeight(), matrix, true));
    }

    /** Loads the image at the Uri; the listener hears of it once the view has it. */
    public void startLoad(final Uri uri, final DialogListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // unreadable: reported as a cancel below
                }
                show(bitmap, listener);
            }
        });
    }

    /** Loads the image file at the path; the listener hears of it once the view has it. */
    public void startLoad(final String path, final DialogListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                show(BitmapFactory.decodeFile(path), listener);
            }
        });
    }

    private void show(Bitmap bitmap, DialogListener listener) {
        if (bitmap == null) {
            listener.onDialogCancel();
        } else {
            setImageBitmap(bitmap);
            listener.onDialogDone();
        }
    }

    /**
     * Crops the shown image to the crop mode's frame and hands it to the listener. The crop
     * screen saves the result itself and passes no save Uri and no save callback.
     */
    public void startCrop(Uri saveUri, final BitmapListener listener, Object saveCallback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (imageBitmap == null) {
                    listener.onCancel();
                    return;
                }
                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();
                // The library's view crops to the frame the user has placed, in the mode set by
                // setCropMode. This stub ignores both and always takes the centred square: for
                // example, 320×240 gives 240×240 starting at x 40.
                int side = Math.min(width, height); // SQUARE, the only mode
                listener.onBitmapReady(Bitmap.createBitmap(imageBitmap, (width - side) / 2,
                        (height - side) / 2, side, side));
            }
        });
    }
}
