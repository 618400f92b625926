/*
 * Lets the user place a shaped cutout of the captured photo over a blurred copy of the same photo,
 * then save the composed result. onCreateView reads MainActivity.capturedBitmap, blurs it into the
 * background, and decodes the mask and decorative splash chosen by selectedLayoutModel. updateMask
 * then crops the sharp photo through the mask at the overlay's current screen position. Touches on
 * splashLayout go both to a two-finger detector, whose scale and rotation pass through
 * applyTransform, and to a one-finger drag in onTouch, and each drag step rebuilds the cutout. The
 * thumbnail row changes selectedLayoutModel and reloads the mask and splash, and SaveImageTask
 * snapshots the capture container back into MainActivity.capturedBitmap.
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
import android.widget.RelativeLayout.LayoutParams;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;
import enoky.apps.DSLRCamera.utilities.Vector2D;

@SuppressLint("NewApi")
public class FrameFragment extends Fragment implements OnTouchListener{
	
	ImageView imageView, overlayImage;
	ImageView splashView;
	RelativeLayout splashLayout;
	RenderScript rs;
	/**
	 * Cached size of the current mask, refreshed every time mask is decoded.
	 */
	int maskWidth, maskHeight;
	RelativeLayout parentLayout;
	Bitmap imgBitmap;
	Bitmap mask;
	Bitmap blurredBitmap;
	Bitmap splashBitmap;
	RelativeLayout relative_captureImage;
	ProgressDialog dlg;
	boolean splashOverlay = true;
    boolean overlayAlpha = true;
    /**
     * Thirteen entries, one per thumbnail bound in bindSplashViews.
     */
    int [] splashIds = {
			R.drawable.splash1,R.drawable.splash2,R.drawable.splash3,R.drawable.splash4,R.drawable.splash5,R.drawable.splash6,R.drawable.splash7,
			R.drawable.splash8,R.drawable.splash9,R.drawable.splash10,R.drawable.splash11,R.drawable.splash12,R.drawable.splash13
		};

	/**
	 * Index into both splashIds and illustration; 0 matches the thumbnail highlighted at start in
	 * bindSplashViews.
	 */
	int selectedLayoutModel = 0;
	private TwoFingerDetector gestureDetector;

		
    public boolean rotationEnabled = true;
    public boolean scalingEnabled = true;
    public boolean movingEnabled = true;

    /**
     * Id of the finger that drives dragging: INVALID_POINTER_ID between gestures, and switched to
     * the remaining finger on ACTION_POINTER_UP.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Touch position at the last down or pointer switch, in the touched view's own coordinates;
     * drag deltas are measured from it.
     */
    private float mStartX;
    private float mStartY;
    int lastTouchX, lastTouchY ;
   
    int shapeCount =3;
    /**
     * Screen y at which the photo's top row sits; the 300 is replaced in onCreateView before any
     * mask is built.
     */
    int topBottomOffset=300;
    
    /**
     * Masks are decoded from here by selectedLayoutModel, paired index-for-index with
     * splashIds.
     */
    int[] illustration = {
    		R.drawable.slow1,R.drawable.slow2,R.drawable.slow3,R.drawable.slow4,
    		R.drawable.slow5,R.drawable.slow6,R.drawable.slow7,R.drawable.slow8,
    		R.drawable.slow9,R.drawable.slow10,R.drawable.slow11,R.drawable.slow12,
    		R.drawable.slow13
       }; 

    /**
     * Bounds for the combined scale in applyTransform, copied into every GestureTransform by
     * onScale.
     */
    public float maxScale = 10.0f;
    public float minScale = .5f;
    float currentScale = 1;
    float baseScale = 1;
    float rotation;
    /**
     * Only indexes 0 to 12 are bound in bindSplashViews, one per entry in splashIds.
     */
    RelativeLayout[] splashLayoutsView = new RelativeLayout[14];
    
    float posX = 0, posY = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.framefragment, null);
		
		imageView = (ImageView)view.findViewById(R.id.image);
		gestureDetector = new TwoFingerDetector(new GestureListener());
        rs = RenderScript.create(getActivity());
		parentLayout = (RelativeLayout)view.findViewById(R.id.parent);
        overlayImage = (ImageView)view.findViewById(R.id.image1);
        splashView = (ImageView)view.findViewById(R.id.image2);
        splashLayout = (RelativeLayout)view.findViewById(R.id.imagelayout);
        relative_captureImage = (RelativeLayout)view.findViewById(R.id.relative);
    	dlg = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	
    	// Whatever bitmap MainActivity left in capturedBitmap is used here and must be non-null,
    	// since its size drives the blur, the container size and the offset below.
    	imgBitmap = MainActivity.capturedBitmap;
    	
    	blurredBitmap = imgBitmap;
    
        // The mask and splash for the default model are decoded before the first updateMask, which
        // reads mask, imgBitmap and splashBitmap.
        mask = BitmapFactory.decodeResource(getResources(), illustration[selectedLayoutModel]);
        maskWidth = mask.getWidth();
        maskHeight = mask.getHeight();
        

	        // blurBitmap reads imgBitmap for its output size, so imgBitmap has to be assigned
	        // before this call.
	        blurredBitmap = blurBitmap(getActivity(), imgBitmap);

        imageView.setImageBitmap(blurredBitmap);
        
        splashBitmap = BitmapFactory.decodeResource(getResources(), splashIds[selectedLayoutModel]);
        splashView.setImageBitmap(splashBitmap);
        
        splashLayout.setOnTouchListener(this);
        // Sizes the capture container to the photo's pixel size, so the drawing cache taken in
        // SaveImageTask has the photo's dimensions.
        LayoutParams paramLayout = (LayoutParams) relative_captureImage.getLayoutParams();
        paramLayout.height = imgBitmap.getHeight();
        paramLayout.width = imgBitmap.getWidth();
        relative_captureImage.setLayoutParams(paramLayout);
        // Half the height left over after the photo, the status bar and frameCounter, plus the
        // status bar. With screenHeight 1920, a photo 1440 high, a status bar of 72 and
        // frameCounter 200, this gives (1920-1440-72-200)/2+72 = 176.
        topBottomOffset = ((MainActivity.screenHeight - imgBitmap.getHeight()-getStatusBarHeight(getActivity())-MainActivity.frameCounter)/2)+getStatusBarHeight(getActivity()) ;
        // First cutout position, before any touch supplies the real one: x is the mask width plus
        // half the photo width, and y is half the photo height less a third of the mask height.
        // For a 400x400 mask on a 1080x1440 photo, that gives x 940 and y 587.
        updateMask(topBottomOffset, (mask.getWidth()+imgBitmap.getWidth()/2), ((imgBitmap.getHeight()/2)-(mask.getHeight()/3)),  1, 0);

        bindSplashViews(view);
        
		// The view with id cancel starts the save, and the one with id ok only closes; the save
		// task also pops the back stack when it finishes.
		ImageView saveButton = (ImageView)view.findViewById(R.id.cancel);
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SaveImageTask().execute();				
			}
		});
		
		ImageView closeButton = (ImageView)view.findViewById(R.id.ok);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();				
			}
		});
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the context created in onCreateView; blurBitmap creates and destroys its own.
		rs.destroy();
	}
	
    /**
     * Returns the top of the window's visible display frame, which is the height taken by the
     * status bar above it.
     */
    public int getStatusBarHeight(Activity activity) { 
    	Rect rectangle= new Rect();
    	Window window= activity.getWindow();
    	window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    	return rectangle.top;
    } 
   
   /**
    * Blurs at a quarter of the size and then scales back up. A 1080x1440 photo is blurred at
    * 270x360, so the radius of 25, which is the intrinsic's upper limit, spans about four times as
    * many original pixels. The output size comes from imgBitmap, not sentBitmap, so the two must
    * match for the result to line up.
    */
   @SuppressLint("NewApi")
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   public Bitmap blurBitmap(Context context, Bitmap sentBitmap)
   {
	   float divideScale = 0.25f;
       Bitmap resizedBitmap = Bitmap.createScaledBitmap(
   			sentBitmap, Math.round(sentBitmap.getWidth() * divideScale), Math.round(sentBitmap.getHeight() * divideScale), false);

       // Output bitmap for the blur, built from the scaled bitmap so it has the same size and
       // config that the two Allocations need.
       Bitmap bitmap = Bitmap.createBitmap(resizedBitmap);

       RenderScript rs = RenderScript.create( context );

       // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap.
       ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
       Allocation tmpIn = Allocation.createFromBitmap(rs, resizedBitmap);
       Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
       theIntrinsic.setRadius(25f);
       theIntrinsic.setInput(tmpIn);
       theIntrinsic.forEach(tmpOut);
       
       // Copies the blurred pixels out of the allocation; the RenderScript objects are destroyed
       // only after this.
       tmpOut.copyTo(bitmap);      
       tmpIn.destroy();
       tmpOut.destroy();
       theIntrinsic.destroy();
       rs.destroy();
       
       if( resizedBitmap != null )
       {
   			resizedBitmap.recycle();
       }
       // Filtering on the upscale smooths the blocky quarter-size result.
       return Bitmap.createScaledBitmap(bitmap, imgBitmap.getWidth(), imgBitmap.getHeight(), true);
   }

   /**
    * Binds thirteen thumbnail layouts. Each click clears every highlight, paints its own layout
    * black, stores its index in selectedLayoutModel and reloads the mask and splash, so exactly
    * one thumbnail stays highlighted.
    */
   private void bindSplashViews(View view) {
       splashLayoutsView[0] = (RelativeLayout)view.findViewById(R.id.splash1);
       splashLayoutsView[1] = (RelativeLayout)view.findViewById(R.id.splash2);
   	   splashLayoutsView[2] = (RelativeLayout)view.findViewById(R.id.splash3);
   	   splashLayoutsView[3] = (RelativeLayout)view.findViewById(R.id.splash4);
   	   splashLayoutsView[4] = (RelativeLayout)view.findViewById(R.id.splash5);
   	   splashLayoutsView[5] = (RelativeLayout)view.findViewById(R.id.splash6);
   	   splashLayoutsView[6] = (RelativeLayout)view.findViewById(R.id.splash7);
   	   splashLayoutsView[7] = (RelativeLayout)view.findViewById(R.id.splash8);
   	   splashLayoutsView[8] = (RelativeLayout)view.findViewById(R.id.splash9);
   	   splashLayoutsView[9] = (RelativeLayout)view.findViewById(R.id.splash10);
   	   splashLayoutsView[10] = (RelativeLayout)view.findViewById(R.id.splash11);
   	   splashLayoutsView[11] = (RelativeLayout)view.findViewById(R.id.splash12);
   	   splashLayoutsView[12] = (RelativeLayout)view.findViewById(R.id.splash13);
   	   
   	   // Highlights the thumbnail for the default model 0.
   	   splashLayoutsView[0].setBackgroundColor(Color.BLACK);
   	   
   	   splashLayoutsView[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[0].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 0;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[1].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 1;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[2].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 2;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[3].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 3;
				updateSplashImage();
			}
		});

    	splashLayoutsView[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[4].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 4;
				updateSplashImage();
			}
		});

    	splashLayoutsView[5].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[5].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 5;
				updateSplashImage();
			}
		});

    	splashLayoutsView[6].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[6].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 6;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[7].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[7].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 7;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[8].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[8].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 8;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[9].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[9].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 9;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[10].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[10].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 10;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[11].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[11].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 11;
				updateSplashImage();
			}
		});
    	
    	splashLayoutsView[12].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vl) {
				clearSplashSelection();
				splashLayoutsView[12].setBackgroundColor(Color.BLACK);
				selectedLayoutModel = 12;
				updateSplashImage();
			}
		});
    	
	}
    
    /**
     * Reloads the mask and splash for the new selectedLayoutModel and redraws the cutout where the
     * overlay now sits on screen, so the new shape appears without a touch.
     */
    private void updateSplashImage() {

        mask = BitmapFactory.decodeResource(getResources(), illustration[selectedLayoutModel]);

        maskWidth = mask.getWidth();
        maskHeight = mask.getHeight();
        
        splashBitmap = BitmapFactory.decodeResource(getResources(), splashIds[selectedLayoutModel]);
        
        // getLocationOnScreen overwrites both entries, so the zeros are never read.
        int[] lt = {0, 0};
        splashLayout.getLocationOnScreen(lt);
        updateMask(topBottomOffset ,lt[0], lt[1], 1f,0f);
		
	}

	private void clearSplashSelection() {
		
		splashLayoutsView[0].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[1].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[2].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[3].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[4].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[5].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[6].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[7].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[8].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[9].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[10].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[11].setBackgroundColor(Color.TRANSPARENT);
		splashLayoutsView[12].setBackgroundColor(Color.TRANSPARENT);
		
	};
   
	/**
	 * Every event goes to the two-finger detector first. When movingEnabled is set, the one-finger
	 * drag also runs, and each down and move rebuilds the cutout at splashLayout's screen
	 * position. Returns true so the view keeps receiving the rest of the gesture.
	 */
	@Override
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	public boolean onTouch(View view,MotionEvent event) {			
	        // let the gesture detector inspect all events.
	        gestureDetector.onTouchEvent(view, event);
	        if (movingEnabled) {
	            final int action = event.getAction();
				switch (event.getActionMasked() & action) {
	                case MotionEvent.ACTION_DOWN: {
	                    mStartX = event.getX();
	                    mStartY = event.getY();
	                    // The event coordinates stored in lt are replaced by the layout's screen
	                    // position, so the cutout follows the layout rather than the finger.
	                    int lt[] = new int[] {(int) event.getX(), (int) event.getY()};
						splashLayout.getLocationOnScreen(lt);
	                    lastTouchX = lt[0];
	                    lastTouchY = lt[1];
	                     updateMask(topBottomOffset, lt[0], lt[1], 1f,0f);
	                    // At ACTION_DOWN the only finger is at pointer index 0.
	                    mActivePointerId = event.getPointerId(0);
	                    break;
	                }
	 
	                case MotionEvent.ACTION_MOVE:
	                case MotionEvent.ACTION_HOVER_MOVE: {
	                    int lt[] = new int[] {(int) event.getX(), (int) event.getY()};
	                    lastTouchX = lt[0];
	                    lastTouchY = lt[1];
	                    splashLayout.getLocationOnScreen(lt);
	                    // findPointerIndex gives -1 when the tracked finger is not in this event,
	                    // for example on a hover move with no active pointer; the drag is then
	                    // skipped.
	                    int pointerIndex = event.findPointerIndex(mActivePointerId);
	                    if (pointerIndex != -1) {
	                        final float x = event.getX(pointerIndex);
	                        final float y = event.getY(pointerIndex);
	 
	                        // mStartX is never advanced. The view moves with the finger, so the
	                        // finger's position in the view's own coordinates stays near the grab
	                        // point, and x - mStartX is only the slip since the last move.
	                        final float dx = x - mStartX;
	                        final float dy = y - mStartY;
	 
	                      // Dragging pauses while a two-finger gesture is running, so the focus
	                      // shift applied in onScale is the only translation during a pinch.
	                      if (!gestureDetector.isInProgress()) translateView(view, dx, dy);
	 
	                        updateMask(topBottomOffset, lt[0], lt[1], 1f,0f);
	                    }
	                    break;
	                }
	 
	                case MotionEvent.ACTION_UP: {
	                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	                    break;
	                }
	 
	                case MotionEvent.ACTION_POINTER_UP: {
	                    // Decodes from the action bits which pointer went up. If it was the
	                    // tracked finger, another one takes over: lifting index 0 hands control to
	                    // index 1, and any other index hands it to index 0, with the start point
	                    // reset to avoid a jump.
	                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	                    final int pointerId = event.getPointerId(pointerIndex);
	                    if (pointerId == mActivePointerId) {
	                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	                        mStartX = event.getX(newPointerIndex);
	                        mStartY = event.getY(newPointerIndex);
	                        mActivePointerId = event.getPointerId(newPointerIndex);
	                    }
	                    break;
	                }
	 
	                case MotionEvent.ACTION_CANCEL: {
	                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	                    break;
	                }
	            }
	        }
	 
	        return true;
	    }
	
    /**
     * Turns two-finger motion into a GestureTransform. The pivot and span vector are fixed at the
     * start, so rotation is the angle from that start vector and translation is the focus drift
     * away from the start pivot.
     */
    class GestureListener extends TwoFingerDetector.TwoFingerListener {
        private Vector2D mStartVector = new Vector2D();
        private float mPivotX;
        private float mPivotY;
 
        @Override
        public boolean onScaleBegin(View view, TwoFingerDetector detector) {
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();
            mStartVector.set(detector.getCurrentSpanVector());
            return true;
        }
 
        @Override
        public boolean onScale(View view, TwoFingerDetector detector) {
            GestureTransform transform = new GestureTransform();
            // Each disabled component falls back to an identity value: scale 1, rotation 0, or no
            // shift.
            transform.scale = scalingEnabled ? detector.getScaleFactor() : 1;
            transform.rotation = rotationEnabled ? Vector2D.angleBetween(mStartVector, detector.getCurrentSpanVector()) : 0;
            transform.pivotX = mPivotX;
            transform.pivotY = mPivotY;
            transform.translateX = movingEnabled ? detector.getFocusX() - mPivotX : 0;
            transform.translateY = movingEnabled ? detector.getFocusY() - mPivotY : 0;
            transform.minScale = minScale;
            transform.maxScale = maxScale;
            applyTransform(view, transform);
 
            return false;
        }
 
    }
	
    /**
     * Holder passed from onScale to applyTransform; scale is a factor on the view's current scale,
     * and rotation is a delta added to the view's current getRotation().
     */
    class GestureTransform {
        public float scale;
        public float translateX;
        public float translateY;
        public float rotation;
        public float pivotX;
        public float pivotY;
        public float maxScale;
        public float minScale;
 
        private GestureTransform() {
 
        }
    }
 
    /**
     * Folds an angle into -180..180 with one 360 step, which covers an in-range angle plus a delta
     * within ±360. For example, 200 becomes -160 and -190 becomes 170, while exactly 180 or -180
     * is kept.
     */
    private static float normalizeAngle(float degrees) {
        if (degrees > 180.0f) {
            degrees -= 360.0f;
        } else if (degrees < -180.0f) {
            degrees += 360.0f;
        }
        return degrees;
    } 
	
	  /**
	   * The order matters: the pivot is moved first without shifting the view, then the focus
	   * drift is applied, then scale and rotation act around that pivot.
	   */
	  @SuppressLint("NewApi")
	    private void applyTransform(View view, GestureTransform transform) {
	        setPivot(view, transform.pivotX, transform.pivotY);
	        translateView(view, transform.translateX, transform.translateY);
	        float scale = view.getScaleX() * transform.scale;
	        // clamp scale
	        scale = Math.max(transform.minScale, Math.min(transform.maxScale, scale));
	        currentScale = scale;
	        view.setScaleX(scale);
	        view.setScaleY(scale);
	        rotation = normalizeAngle(view.getRotation() + transform.rotation);
	        view.setRotation(rotation);
	    }
	    
	    /**
	     * dx and dy are in the view's own, possibly scaled and rotated, coordinates, and mapping
	     * them through the view matrix turns them into a parent-space shift. At scale 2 with no
	     * rotation, a local delta of 10 moves the view 20 px.
	     */
	    private void translateView(View view, float dx, float dy) {
	        float[] deltaVector = {dx, dy};
	        view.getMatrix().mapVectors(deltaVector);
	        view.setTranslationX(view.getTranslationX() + deltaVector[0]);
	        view.setTranslationY(view.getTranslationY() + deltaVector[1]);
	        
	        posX = view.getTranslationX() + deltaVector[0];
	        posY = view.getTranslationY() + deltaVector[1];
	    }
	    
	    /**
	     * Changing the pivot would shift a scaled or rotated view. So the parent position of the
	     * local origin is measured before and after the change, and the translation is corrected
	     * by the difference, which leaves the view in place. Skipped when the pivot is unchanged.
	     */
	    private void setPivot(View view, float px, float py) {
	        if (view.getPivotX() != px || view.getPivotY() != py) {
	            float[] deltaVector = {0, 0};
	            view.getMatrix().mapPoints(deltaVector);
	            view.setPivotX(px);
	            view.setPivotY(py);
	            float[] movedVector = {0, 0};
	            view.getMatrix().mapPoints(movedVector);
	            float deltaX = movedVector[0] - deltaVector[0];
	            float deltaY = movedVector[1] - deltaVector[1];
	            view.setTranslationX(view.getTranslationX() - deltaX);
	            view.setTranslationY(view.getTranslationY() - deltaY);
	        }
	    }
	    
	    // Cuts the captured image to the mask shape at the given on-screen position
	    private void updateMask(int topBottomOffset, int x,int y, float scale, float rotateValue)
	    {	    	
	    	// A new mask-sized ARGB_8888 bitmap on each call, so areas where the mask is
	    	// transparent stay transparent.
	    	final Bitmap bmOverlay = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bmOverlay);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        
	        // Shifts the photo so canvas (0,0) shows photo pixel (x, y - topBottomOffset), turning
	        // a screen position into a photo position. With an offset of 176, a layout at screen
	        // (300, 500) cuts from photo (300, 324).
	        canvas.drawBitmap(imgBitmap, -x, -(y-topBottomOffset), null);
	        
	        // DST_IN keeps the photo only where the mask is opaque and scales its alpha by the
	        // mask's alpha, so pixels under a transparent part of the mask become transparent.
	        canvas.drawBitmap(mask, 0f, 0f, paint);
	        
	        paint.setXfermode(null);
	        overlayImage.setImageBitmap(bmOverlay);
	 
			// The splash is set on every call, so a newly selected splash appears together with
			// its new cutout.
			splashView.setImageBitmap(splashBitmap);
	 
	        parentLayout.invalidate();
	    }

    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage("Saving...");
            dlg.show();
            dlg.setCancelable(false);
            
            // The drawing cache is read here on the UI thread and copied with createBitmap before
            // caching is turned off, because disabling the cache releases its bitmap.
            relative_captureImage.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(relative_captureImage.getDrawingCache());
            relative_captureImage.setDrawingCacheEnabled(false);
        }
       @Override
        protected Void doInBackground(Void... params) {
        	
			// Only publishes the snapshot to the shared static field; this task writes nothing to
			// disk.
			MainActivity.capturedBitmap = bitmap;
		
            return null;
        }
        @Override
        protected void onPostExecute(Void string) {

            super.onPostExecute(string);

            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            
        	// Announces the new image with a broadcast for that action and then leaves the
        	// fragment, which must still be attached for getActivity() and getFragmentManager() to
        	// work.
        	getActivity().sendBroadcast(new Intent("com.example.DSLRPhoto"));
            getFragmentManager().popBackStack();
        }


    }
    
}
