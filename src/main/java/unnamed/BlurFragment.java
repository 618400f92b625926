/*
 * Shows a blurred copy of the captured photo with a sharp patch cut to a splash-shaped mask, and
 * lets the user drag, pinch-scale and rotate the image layout by touch. onCreateView takes
 * MainActivity.capturedBitmap, blurs it with RenderScript, draws the first mask patch and wires
 * thirteen splash pickers. Each picker sets selectedIndex and calls refreshMask, which decodes the
 * new mask and redraws through drawMask. onTouch passes every event to TwoFingerDetector, whose
 * TransformListener drives applyTransform, and handles one-finger drags with translateView.
 * SaveTask snapshots captureLayout back into MainActivity.capturedBitmap and pops the back stack.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;
import enoky.apps.DSLRCamera.utilities.Vector2D;

@SuppressLint("NewApi")
public class BlurFragment extends Fragment implements OnTouchListener {
	int centerX;
	int centerY;
	/**
	 * Mask size in pixels, refreshed each time a mask drawable is decoded in onCreateView or
	 * refreshMask.
	 */
	int maskWidth;
	int maskHeight;
	/**
	 * Last raw touch position in the touched view's coordinates, written on down, move and
	 * hover-move.
	 */
	int touchX;
	int touchY;
	RenderScript renderScript;
	Bitmap sourceBitmap;
	Bitmap blurredBitmap;
	Bitmap maskBitmap;
	ImageView imageView;
	ImageView overlayImage;
	RelativeLayout imageLayout;
	RelativeLayout captureLayout;
	/**
	 * Reference point for drag deltas; ACTION_POINTER_UP moves it to the remaining finger so the
	 * drag does not jump.
	 */
	private float downX;
	private float downY;
	RelativeLayout parentLayout, checkLayout;
	ProgressDialog progressDialog;
	private TwoFingerDetector gestureDetector;
	/**
	 * Index into splashIds, set only by the splash click listeners to 0 through 12; it must stay
	 * below splashIds.length.
	 */
	int selectedIndex = 0;
	public boolean rotateEnabled = true;
	public boolean scaleEnabled = true;
	public boolean translateEnabled = true;
	/**
	 * Pointer that drives one-finger dragging; it is reset to INVALID_POINTER_ID on up and cancel,
	 * so findPointerIndex returns -1 and moves are ignored.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	int stepCount = 3;
	/**
	 * Computed once in onCreateView and passed to every drawMask call to turn screen y into bitmap
	 * y.
	 */
	int topOffset = 0;
	/**
	 * Thirteen mask drawables matched by position to splashLayouts 0 to 12, so index i of one is
	 * the picker for index i of the other.
	 */
	int[] splashIds = { R.drawable.slow1, R.drawable.slow2, R.drawable.slow3,
			R.drawable.slow4, R.drawable.slow5, R.drawable.slow6,
			R.drawable.slow7, R.drawable.slow8, R.drawable.slow9,
			R.drawable.slow10, R.drawable.slow11, R.drawable.slow12,
			R.drawable.slow13 };
	/**
	 * Last normalized rotation in degrees, written by applyTransform.
	 */
	float rotation;

	/**
	 * Bounds that applyTransform clamps the layout scale to, passed through TransformInfo as
	 * minLimit and maxLimit.
	 */
	public float maxScale = 10.0f;
	public float minScale = 0.5f;

	float currentScale = 1.0f;
	float baseScale = 1.0f;

	/**
	 * setupSplashes fills slots 0 to 12 only; slot 13 stays null and no shown code touches it.
	 */
	RelativeLayout[] splashLayouts = new RelativeLayout[14];

	float translateX = 0;
	float translateY = 0;

	/**
	 * Builds the editor and needs MainActivity.capturedBitmap to be non-null, because its width
	 * and height are read at once. The steps are ordered: sourceBitmap must be set before
	 * blurBitmap, which sizes its output from it, and maskBitmap must be decoded before drawMask.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.blurfragment, null);

		imageView = (ImageView) view.findViewById(R.id.image);
		gestureDetector = new TwoFingerDetector(new TransformListener());
		// Fragment-level RenderScript context, released in onDestroyView; blurBitmap creates and
		// destroys its own context instead of using this one.
		renderScript = RenderScript.create(getActivity());
		parentLayout = (RelativeLayout) view.findViewById(R.id.parent);
		checkLayout = (RelativeLayout) view.findViewById(R.id.check);
		overlayImage = (ImageView) view.findViewById(R.id.image1);
		imageLayout = (RelativeLayout) view.findViewById(R.id.imagelayout);
		captureLayout = (RelativeLayout) view.findViewById(R.id.relative);

		progressDialog = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);

		sourceBitmap = MainActivity.capturedBitmap;
		blurredBitmap = sourceBitmap;

		centerX = sourceBitmap.getWidth() / 2;
		centerY = sourceBitmap.getHeight() / 2;

		// The first mask is splashIds[0], which matches the black highlight setupSplashes gives
		// splashLayouts[0].
		maskBitmap = BitmapFactory.decodeResource(getResources(),
				splashIds[selectedIndex]);

		maskWidth = maskBitmap.getWidth();
		maskHeight = maskBitmap.getHeight();

		blurredBitmap = blurBitmap(getActivity(), sourceBitmap);
		imageView.setImageBitmap(blurredBitmap);

		// Touches are taken on imageLayout, so the view that onTouch moves, scales and rotates is
		// imageLayout.
		imageLayout.setOnTouchListener(this);

		// captureLayout is sized to the source bitmap so that the snapshot SaveTask takes has the
		// photo's dimensions.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) captureLayout
				.getLayoutParams();
		param.height = sourceBitmap.getHeight();
		param.width = sourceBitmap.getWidth();
		captureLayout.setLayoutParams(param);

		// Vertical offset between screen y and bitmap y, passed to drawMask. For example,
		// screen 1920, bitmap 1080, status bar 60 and frameCounter 200 give (1920 - 1080 - 60 -
		// 200) / 2 + 60 = 350.
		topOffset = (((MainActivity.screenHeight
				- sourceBitmap.getHeight() - getStatusBarHeight(getActivity()) - MainActivity.frameCounter) / 2) + getStatusBarHeight(getActivity()));

		// The first mask position is x = mask width + half the source width, and y = half the
		// source height - a third of the mask height. For example, a 1080x1440 source with a
		// 300x300 mask gives x = 840 and y = 620.
		drawMask(topOffset,
				maskBitmap.getWidth() + (sourceBitmap.getWidth() / 2),
				(sourceBitmap.getHeight() / 2) - (maskBitmap.getHeight() / 3),
				1.0f, 0.0f);

		setupSplashes(view);

		ImageView saveButton = (ImageView) view.findViewById(R.id.cancel);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving runs as an AsyncTask: the snapshot happens in onPreExecute on the UI
				// thread, and the hand-off happens in doInBackground.
				new SaveTask().execute();
			}
		});

		ImageView closeButton = (ImageView) view.findViewById(R.id.ok);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the editor without writing anything back to MainActivity.capturedBitmap.
				getFragmentManager().popBackStack();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		renderScript.destroy();
	}

	/**
	 * Returns the top edge of the window's visible display frame, which is the height of whatever
	 * sits above the window, such as the status bar.
	 */
	public int getStatusBarHeight(Activity activity) {
		Rect rectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Bitmap blurBitmap(Context context, Bitmap sourceBitmap) {
		float BITMAP_SCALE = 0.25f;
		float BLUR_RADIUS = 25f;

		// Math.round keeps sizes whole; 1081 * 0.25 = 270.25 becomes 270.
		int width = Math.round(sourceBitmap.getWidth() * BITMAP_SCALE);
		int height = Math.round(sourceBitmap.getHeight() * BITMAP_SCALE);

		Bitmap inputBitmap = Bitmap.createScaledBitmap(sourceBitmap, width,
				height, false);
		Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

		RenderScript renderScript = RenderScript.create(context);

		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(
				renderScript, Element.U8_4(renderScript));
		Allocation tmpIn = Allocation.createFromBitmap(renderScript,
				inputBitmap);
		Allocation tmpOut = Allocation.createFromBitmap(renderScript,
				outputBitmap);
		theIntrinsic.setRadius(BLUR_RADIUS);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		// The blur writes into the output allocation, and copyTo moves the pixels back into
		// outputBitmap before the allocations are destroyed.
		tmpOut.copyTo(outputBitmap);
		tmpIn.destroy();
		tmpOut.destroy();
		theIntrinsic.destroy();
		renderScript.destroy();

		// Only the scaled input is recycled; outputBitmap is still needed for the final upscale.
		if (inputBitmap != null)
			inputBitmap.recycle();

		// scaled back up to the fragment's source image size
		return Bitmap.createScaledBitmap(outputBitmap,
				this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), true);
	}

	/**
	 * Looks up the thirteen picker layouts and gives each one a listener that follows the same
	 * order. It clears every highlight, marks itself black, stores its index and redraws the mask,
	 * so exactly one picker is highlighted after a click.
	 */
	private void setupSplashes(View view) {
		splashLayouts[0] = (RelativeLayout) view.findViewById(R.id.splash1);
		splashLayouts[1] = (RelativeLayout) view.findViewById(R.id.splash2);
		splashLayouts[2] = (RelativeLayout) view.findViewById(R.id.splash3);
		splashLayouts[3] = (RelativeLayout) view.findViewById(R.id.splash4);
		splashLayouts[4] = (RelativeLayout) view.findViewById(R.id.splash5);
		splashLayouts[5] = (RelativeLayout) view.findViewById(R.id.splash6);
		splashLayouts[6] = (RelativeLayout) view.findViewById(R.id.splash7);
		splashLayouts[7] = (RelativeLayout) view.findViewById(R.id.splash8);
		splashLayouts[8] = (RelativeLayout) view.findViewById(R.id.splash9);
		splashLayouts[9] = (RelativeLayout) view.findViewById(R.id.splash10);
		splashLayouts[10] = (RelativeLayout) view.findViewById(R.id.splash11);
		splashLayouts[11] = (RelativeLayout) view.findViewById(R.id.splash12);
		splashLayouts[12] = (RelativeLayout) view.findViewById(R.id.splash13);

		// The initial highlight matches the default selectedIndex of 0.
		splashLayouts[0].setBackgroundColor(Color.BLACK);

		splashLayouts[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[0].setBackgroundColor(Color.BLACK);

				selectedIndex = 0;

				refreshMask();
			}
		});

		splashLayouts[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[1].setBackgroundColor(Color.BLACK);

				selectedIndex = 1;

				refreshMask();
			}
		});

		splashLayouts[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[2].setBackgroundColor(Color.BLACK);

				selectedIndex = 2;

				refreshMask();
			}
		});

		splashLayouts[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[3].setBackgroundColor(Color.BLACK);

				selectedIndex = 3;

				refreshMask();
			}
		});

		splashLayouts[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[4].setBackgroundColor(Color.BLACK);

				selectedIndex = 4;

				refreshMask();
			}
		});

		splashLayouts[5].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[5].setBackgroundColor(Color.BLACK);

				selectedIndex = 5;

				refreshMask();
			}
		});

		splashLayouts[6].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[6].setBackgroundColor(Color.BLACK);

				selectedIndex = 6;

				refreshMask();
			}
		});

		splashLayouts[7].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[7].setBackgroundColor(Color.BLACK);

				selectedIndex = 7;

				refreshMask();
			}
		});

		splashLayouts[8].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[8].setBackgroundColor(Color.BLACK);

				selectedIndex = 8;

				refreshMask();
			}
		});

		splashLayouts[9].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[9].setBackgroundColor(Color.BLACK);

				selectedIndex = 9;

				refreshMask();
			}
		});

		splashLayouts[10].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[10].setBackgroundColor(Color.BLACK);

				selectedIndex = 10;

				refreshMask();
			}
		});

		splashLayouts[11].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[11].setBackgroundColor(Color.BLACK);

				selectedIndex = 11;

				refreshMask();
			}
		});

		splashLayouts[12].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSplashSelection();

				splashLayouts[12].setBackgroundColor(Color.BLACK);

				selectedIndex = 12;

				refreshMask();
			}
		});
	}

	/**
	 * Decodes the newly selected mask and redraws it at imageLayout's current screen position, so
	 * switching splashes keeps the patch where the layout now sits.
	 */
	private void refreshMask() {
		maskBitmap = BitmapFactory.decodeResource(getResources(),
				splashIds[selectedIndex]);

		maskWidth = maskBitmap.getWidth();
		maskHeight = maskBitmap.getHeight();

		int[] imageLayoutloc = { 0, 0 };
		// getLocationOnScreen fills index 0 with x and index 1 with y in screen pixels; drawMask
		// then subtracts topOffset from y.
		imageLayout.getLocationOnScreen(imageLayoutloc);

		drawMask(topOffset, imageLayoutloc[0], imageLayoutloc[1], 1.0f, 0.0f);
	}

	/**
	 * Clears every picker background before a click handler highlights one; slot 13 is not
	 * included because it is never filled.
	 */
	private void clearSplashSelection() {
		splashLayouts[0].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[1].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[2].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[3].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[4].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[5].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[6].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[7].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[8].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[9].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[10].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[11].setBackgroundColor(Color.TRANSPARENT);
		splashLayouts[12].setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Copies what captureLayout currently shows into MainActivity.capturedBitmap, tells listeners
	 * by broadcast and returns to the previous screen.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage("Saving...");
			progressDialog.show();
			// The dialog cannot be dismissed by the user, so it stays until onPostExecute
			// dismisses it.
			progressDialog.setCancelable(false);

			captureLayout.setDrawingCacheEnabled(true);
			// The copy is made before the cache is disabled, because disabling it releases the
			// drawing-cache bitmap.
			bitmap = Bitmap.createBitmap(captureLayout.getDrawingCache());
			captureLayout.setDrawingCacheEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only a static reference is assigned here; all view and bitmap work happened on the
			// UI thread in onPreExecute.
			MainActivity.capturedBitmap = bitmap;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Sends a broadcast with a fixed action string so receivers elsewhere in the app can
			// react to the saved photo.
			getActivity().sendBroadcast(new Intent("com.example.DSLRPhoto"));
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * The two-finger detector sees every event first; one-finger handling follows only while
	 * translateEnabled is true. Returning true keeps the rest of the gesture stream coming to this
	 * listener.
	 */
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		gestureDetector.onTouchEvent(view, event);

		if (translateEnabled) {
			int[] imageLayoutLocation = new int[2];

			int action = event.getAction();
			// ACTION_MASK strips the pointer index bits so that multi-touch actions match the
			// cases below.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();

				touchX = (int) event.getX();
				touchY = (int) event.getY();

				imageLayout.getLocationOnScreen(imageLayoutLocation);

				drawMask(topOffset, imageLayoutLocation[0],
						imageLayoutLocation[1], 1.0f, 0.0f);

				activePointerId = event.getPointerId(0);

				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// The pointer index is packed into the action bits. If the lifting finger was the
				// active one, the other of the first two takes over; lifting index 0 makes index 1
				// active, and the reverse.
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					downX = event.getX(newPointerIndex);
					downY = event.getY(newPointerIndex);
					activePointerId = event.getPointerId(newPointerIndex);
				}
				break;
			}

			// Move events arrive in the layout's own transformed coordinates, so the offset from
			// the down point is the drag amount; translateView maps it through the view matrix
			// into parent space.
			case MotionEvent.ACTION_MOVE: {
				touchX = (int) event.getX();
				touchY = (int) event.getY();

				imageLayout.getLocationOnScreen(imageLayoutLocation);

				final int pointerIndex = event
						.findPointerIndex(activePointerId);
				if (pointerIndex != -1) {
					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);

					// Dragging is skipped while a pinch is running so the two gestures do not both
					// move the layout.
					if (!gestureDetector.isInProgress()) {
						translateView(view, (x - downX), (y - downY));
					}

					// The screen location was read before translateView ran, so the patch is drawn
					// where the layout was at the start of this event.
					drawMask(topOffset, imageLayoutLocation[0],
							imageLayoutLocation[1], 1.0f, 0.0f);
				}

				break;
			}

			// Handled the same way as ACTION_MOVE.
			case MotionEvent.ACTION_HOVER_MOVE: {
				touchX = (int) event.getX();
				touchY = (int) event.getY();

				imageLayout.getLocationOnScreen(imageLayoutLocation);

				final int pointerIndex = event
						.findPointerIndex(activePointerId);
				if (pointerIndex != -1) {
					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);

					if (!gestureDetector.isInProgress()) {
						translateView(view, (x - downX), (y - downY));
					}

					drawMask(topOffset, imageLayoutLocation[0],
							imageLayoutLocation[1], 1.0f, 0.0f);
				}

				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			}

			case MotionEvent.ACTION_UP: {
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			}
			}
		}

		return true;
	}

	/**
	 * onScaleBegin records the starting focus point and finger span vector. Each onScale call then
	 * measures scale, rotation and translation against those starting values and applies them
	 * through applyTransform.
	 */
	class TransformListener extends TwoFingerDetector.TwoFingerListener {
		private float startFocusX;
		private float startFocusY;
		private Vector2D startVector = new Vector2D();

		private TransformListener() {
		}

		@Override
		public boolean onScaleBegin(View view, TwoFingerDetector gestureDetector) {
			startFocusX = gestureDetector.getFocusX();
			startFocusY = gestureDetector.getFocusY();
			startVector.set(gestureDetector.getCurrentSpanVector());
			return true;
		}

		@Override
		public boolean onScale(View view, TwoFingerDetector gestureDetector) {
			TransformInfo info = new TransformInfo();
			// Disabled parts become identity values: scale 1 and zero rotation or translation, so
			// applyTransform leaves them unchanged.
			info.scaleFactor = scaleEnabled ? gestureDetector.getScaleFactor() : 1.0f;
			info.rotationDelta = rotateEnabled ? Vector2D.angleBetween(
					startVector, gestureDetector.getCurrentSpanVector()) : 0.0f;
			info.translationX = translateEnabled ? gestureDetector.getFocusX()
					- startFocusX : 0.0f;
			info.translationY = translateEnabled ? gestureDetector.getFocusY()
					- startFocusY : 0.0f;
			// Rotation and scale pivot on the focus point from where the gesture began.
			info.pivotX = startFocusX;
			info.pivotY = startFocusY;
			info.minLimit = minScale;
			info.maxLimit = maxScale;
			applyTransform(view, info);
			return false;
		}
	}

	/**
	 * Wraps an angle once into the range -180 to 180; for example, 190 becomes -170 and -200
	 * becomes 160. Inputs beyond ±540 would still be out of range after one step.
	 */
	private static float normalizeAngle(float a) {
		if (a > 180.0f) {
			a -= 360.0f;
		} else if (a < -180.0f) {
			a += 360.0f;
		}
		return a;
	}

	@SuppressLint("NewApi")
	private void applyTransform(View view, TransformInfo info) {
		setPivot(view, info.pivotX, info.pivotY);
		translateView(view, info.translationX, info.translationY);

		float mult = Math.max(info.minLimit,
				Math.min(info.maxLimit, view.getScaleX() * info.scaleFactor));
		rotation = normalizeAngle(view.getRotation() + info.rotationDelta);
		currentScale = mult;
		view.setScaleX(mult);
		view.setScaleY(mult);
		view.setRotation(rotation);
	}

	/**
	 * mapVectors applies the matrix's scale and rotation but not its translation. A local delta of
	 * (5, 0) on a view scaled by 2 therefore moves it (10, 0) in its parent.
	 */
	private void translateView(View view, float x, float y) {
		float[] mappedVectors = { x, y };
		view.getMatrix().mapVectors(mappedVectors);
		view.setTranslationX(view.getTranslationX() + mappedVectors[0]);
		view.setTranslationY(view.getTranslationY() + mappedVectors[1]);

		translateX = view.getTranslationX() + mappedVectors[0];
		translateY = view.getTranslationY() + mappedVectors[1];
	}

	/**
	 * Moving the pivot of a scaled or rotated view would shift it on screen. The code maps the
	 * local origin before and after the change and moves the translation back by the difference,
	 * so the view stays put. Nothing is done if the pivot is already in place.
	 */
	private void setPivot(View view, float toPivotX, float toPivotY) {
		if (view.getPivotX() != toPivotX || view.getPivotY() != toPivotY) {
			float[] point = new float[] { 0, 0 };
			view.getMatrix().mapPoints(point);

			view.setPivotX(toPivotX);
			view.setPivotY(toPivotY);

			float[] point2 = new float[] { 0, 0 };
			view.getMatrix().mapPoints(point2);

			float x = point2[0] - point[0];
			float y = point2[1] - point[1];
			view.setTranslationX(view.getTranslationX() - x);
			view.setTranslationY(view.getTranslationY() - y);
		}
	}

	// cuts the part of the source image under the mask shape and shows it on the overlay
	private void drawMask(int topOffset, int x, int y, float scale, float rotation) {
		// The result matches the mask's size, so the overlay shows a mask-shaped cutout.
		Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(),
				maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// The source is shifted so that bitmap point (x, y - topOffset) lands at the canvas
		// origin; for example, x 840, y 620 and topOffset 350 put source pixel (840, 270) at the
		// top-left.
		canvas.drawBitmap(sourceBitmap, -x, -(y - topOffset), null);
		// DST_IN keeps the source pixels already drawn only where the mask has alpha and clears
		// them where the mask is transparent.
		canvas.drawBitmap(maskBitmap, 0, 0, paint);
		paint.setXfermode(null);

		overlayImage.setImageBitmap(result);
		parentLayout.invalidate();
	}

	/**
	 * Per-event holder that onScale fills and applyTransform reads; a new one is built for each
	 * scale event.
	 */
	class TransformInfo {
		public float translationX;
		public float translationY;
		public float scaleFactor;
		public float rotationDelta;
		public float pivotX;
		public float pivotY;
		public float minLimit;
		public float maxLimit;

		private TransformInfo() {
		}
	}
}
