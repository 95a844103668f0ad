/*
 * An Android view that shows a photo with a list of tattoo bitmaps over it, and lets the user
 * move, scale, rotate, flip, resize, recolour and erase the selected tattoo by touch or by setter
 * calls. When the active tattoo has a matrix, imageMatrix holds that same object, so gestures and
 * setters change the tattoo in place. touchMatrix maps view coordinates into the base space those
 * matrices use, and prepareTouchMatrix must refresh it before a gesture reads it. onDraw clips
 * tattoos to the photo, except the active one, and cuts erased areas out as clip holes.
 * renderEffect repeats the same compositing off screen for the saved image, with an optional
 * watermark text.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.mobile.bizo.tattoolibrary.EffectFragment.Mode;

import java.util.LinkedList;
import java.util.List;

public class EffectView extends BaseEffectView {
	
	/**
	 * Reference scale of the fitted tattoo, taken from MSCALE_X in fitImage or restored from saved
	 * state; updateScale derives minScale and maxScale from it.
	 */
	private float scale = 1;
	private float minScale, maxScale, minScaleMult = 0.025f;

	private float touchX, touchY;
	
	/**
	 * Snapshot of imageMatrix at ACTION_DOWN or the second finger down, so each move rebuilds the
	 * transform from the gesture start instead of piling up increments.
	 */
	private Matrix startMatrix = new Matrix();

	private Matrix inverseMatrix = new Matrix();
	/**
	 * imageMatrix is the active tattoo's transform from tattoo bitmap space into base space;
	 * drawMatrix is rebuilt every frame in onDraw.
	 */
	private Matrix imageMatrix, drawMatrix = new Matrix();
	/**
	 * Maps view pixels into base space once prepareTouchMatrix has run; zoomIn leaves it inverted
	 * until the next prepare.
	 */
	private Matrix touchMatrix = new Matrix();
	
	/**
	 * Bitmap of the active tattoo as last passed to setImageBitmap; its centre is the pivot for
	 * flips, resizes and rotation.
	 */
	private Bitmap sourceBitmap;
    
    private MoveMode moveMode = MoveMode.NONE;
	private PointF downPoint = new PointF();
	private PointF zoomCenter = new PointF();
    private float startSpread = 1f;
    private PointF midPoint = new PointF();
    private PointF prevSpanVector = new PointF();
    private PointF prevSpan = new PointF();
    private PointF spanVector = new PointF();
    private PointF prevFingerA = new PointF(), prevFingerB = new PointF();
    private PointF fingerA = new PointF(), fingerB = new PointF();

	private float[] matrixValues = new float[9];
    
	private float touchPoint[] = new float[2];
	
	private float[] matrixBuffer = new float[9];
	private float pointBuffer[] = new float[2];
    
    private float[] rotationCenter = new float[2];
	private float[] tattooCenter = new float[2];
	private float[] flipCenter = new float[2];
	
	private Paint bitmapPaint = new Paint();
	
	private Paint outlinePaint = new Paint();
	private Path outlinePath = new Path();	

	private Path clipPath = new Path();
	
	private ColorFilter colorFilter;
	private ColorMatrix filterMatrix = new ColorMatrix();
	
	/**
	 * Held by reference, so the list given to setTattoos or returned by getTattoos is the one
	 * drawn and edited here.
	 */
	private LinkedList<TattooPicture> tattoos;
	/**
	 * Index into tattoos of the tattoo that gestures edit; removeTattoo sets it to -1 once the
	 * list is empty.
	 */
	private int activeTattooIndex;

	private ActionListener actionListener;
	private Mode editMode = Mode.MOVE;
	
	private boolean touchEnabled = true;

    private Path tattooPath = new Path();
    private float eraseRadius = 75f;
    private boolean erasing = false, showEraserPreview;
    private Paint eraserPaint = new Paint();
    
    /**
     * Active index read back from saved state, kept until getAndClearRestoredActiveTattooIndex
     * hands it out once; -1 means none.
     */
    private int restoredActiveTattooIndex = -1;
	
	public EffectView(Context context) {
		super(context);
        tattoos = new LinkedList<TattooPicture>();
		initView();
	}
	
	/** Used when inflating via xml resource **/
	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tattoos = new LinkedList<TattooPicture>();
		initView();
	}

	/** Used when inflating via xml resource **/
	public EffectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		tattoos = new LinkedList<TattooPicture>();
		initView();
	}
	
	private void initView() {
		// Switches the view to a software layer on API levels 11 to 20 before any drawing is set
		// up.
		serializeUndoList();
		
		outlinePaint.setColor(Color.parseColor("#282828"));
		outlinePaint.setStyle(Style.STROKE);
        // Dash pattern of 10dp on and 10dp off with a 1.5dp stroke, converted to pixels for the
        // screen density, for the outline around the active tattoo.
        float intervalDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
		outlinePaint.setPathEffect(new DashPathEffect(new float[]{intervalDistance, intervalDistance}, 0));
		outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
		
        eraserPaint.setAntiAlias(true);
	}
	
	@SuppressLint("NewApi")
	protected void serializeUndoList() {
		// Software layer on API 11 - 20
	    if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
	}

	public void setActionListener(ActionListener l) {
		this.actionListener = l;
	}
	
	public void setTouchEnabled(boolean enable) {
		this.touchEnabled = enable;
		invalidate();
	}
	
    public float getEraseRadius() {
        return eraseRadius;
    }
    
    public void setEraseRadius(float radius) {
        this.eraseRadius = radius;
        invalidate();
    }
    
    public void setShowEraserPreview(boolean show) {
        this.showEraserPreview = show;
        invalidate();
    }
    
	public void setEffectFilter(EffectFilter filter) {
		// A null filter gives an identity ColorMatrix, so the photo and tattoos are drawn
		// unchanged.
		this.filterMatrix = toColorMatrix(filter);
		this.colorFilter = new ColorMatrixColorFilter(filterMatrix);
		
		invalidate();
	}

	private static ColorMatrix toColorMatrix(EffectFilter filter) {
		return filter != null ? new ColorMatrix(filter.getMatrixValues()) : new ColorMatrix();
	}
	
	protected ColorMatrix getFilterColorMatrix() {
		return filterMatrix;
	}
	
	protected ColorFilter getFilterColorFilter() {
		return colorFilter;
	}
	
	@Override
	public void setImageBitmap(Bitmap b) {
		super.setImageBitmap(b);
		
		this.sourceBitmap = b;
		// Clearing imageMatrix lets fitImage build a fresh fit matrix for the new bitmap; fitImage
		// returns early while imageMatrix is set.
		this.imageMatrix = null;
		
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		Bitmap b = BitmapFactory.decodeResource(this.getResources(), resId);
		setImageBitmap(b);
	}

	public final void addTattoo(TattooPicture tattoo, boolean notifyListener) {
		insertTattoo(tattoo, tattoos.size(), true);
	}
	
	public final void insertTattoo(TattooPicture tattoo, int index, boolean notifyListener) {
		// The list throws IndexOutOfBoundsException when index is negative or above size(); size()
		// appends.
		tattoos.add(index, tattoo);
		
		tattoo.setMode(editMode);
		
		// Read before setImageBitmap, which replaces imageMatrix with a fresh fit matrix.
		Matrix currentTransform = tattoo.getMatrix();
		
		setImageBitmap(tattoo.getBitmap());
		
		// A tattoo that already has a transform keeps it, and imageMatrix becomes that same object
		// so later edits move this tattoo.
		if(currentTransform != null) {
			tattoo.setMatrix(currentTransform);
			imageMatrix = currentTransform;
		}
		
		// A new tattoo takes the fitted imageMatrix object itself, so the two stay linked.
		if(tattoo.getMatrix() == null) {
			tattoo.setMatrix(imageMatrix);
		}
		
		activeTattooIndex = index;
        
		invalidate();

		Log.i("test", "addTattoo, activeTattooIndex=" + activeTattooIndex + ", size=" + tattoos.size());
	}
	
	public final TattooPicture removeCurrentTattoo() {
		return removeTattoo(activeTattooIndex);
	}
	
	public final TattooPicture removeTattoo(int index) {
		// LinkedList.remove throws for an index outside 0..size-1, including -1 when nothing is
		// active.
		TattooPicture removed = tattoos.remove(index);	
		
		if(getTattoosCount() > 0) {
			// The last tattoo in the list becomes active, not the one next to the removed index.
			setActiveTattooIndex(getTattoosCount() - 1);
		} else {
			activeTattooIndex = -1;
			invalidate();
		}
		
		return removed;
	}

	public void setActiveTattooIndex(int index) {
		this.activeTattooIndex = index;

        // Throws for an index outside the list; setImageBitmap below refits imageMatrix, which
        // only then takes the tattoo's matrix if it has one.
        TattooPicture effectInfo = tattoos.get(index);		
        effectInfo.setMode(editMode);
		
		Matrix currentTransform = effectInfo.getMatrix();
		
		setImageBitmap(effectInfo.getBitmap());
		
		if(currentTransform != null) {
			effectInfo.setMatrix(currentTransform);
			imageMatrix = currentTransform;
		}

		invalidate();
	}
	
	public int getActiveTattooIndex() {
	    return activeTattooIndex;
	}
	
	public int getAndClearRestoredActiveTattooIndex() {
	    // A stored index that no longer fits the list is dropped, so callers get either a valid
	    // index or -1, and each stored value only once.
	    if(tattoos == null || restoredActiveTattooIndex >= tattoos.size()) {
	        restoredActiveTattooIndex = -1;
	    }
	    
	    int index = restoredActiveTattooIndex;
	    restoredActiveTattooIndex = -1;
	    return index;
	}
	
	public int getTattoosCount() {
		return tattoos.size();
	}
	
	public TattooPicture getCurrentTattoo() {
	    return activeTattooIndex >= 0 && activeTattooIndex < tattoos.size() ? tattoos.get(activeTattooIndex) : null;
	}
	
	public void setTattoos(LinkedList<TattooPicture> tattoos) {
		// Compared by reference; activeTattooIndex is left as it was, so callers must keep it
		// valid for the new list.
		if(this.tattoos != tattoos) {
			this.tattoos = tattoos;
			invalidate();
		}
	}
	
	public LinkedList<TattooPicture> getTattoos() {
		return tattoos;
	}
	
	public void setTattooTransparency(float transparency) {
	    TattooPicture tattoo = getCurrentTattoo();
	    if(tattoo != null) {
	        // The value stored through setScale is used by both drawing paths as the alpha
	        // multiplier: 0.6 gives alpha 153, and values outside 0..1 are clamped to 0..255.
	        tattoo.setScale(transparency);
	        invalidate();
	    }
	}
	
	public Bitmap getFinalBitmap() {
		// The output takes the size of the view's bitmap and is rendered with EffectFilter.NONE
		// and no label, so the on-screen filter is not applied here.
		Bitmap outBitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Config.ARGB_8888);
		renderEffect(this.bitmap, outBitmap, this.baseMatrix, this.tattoos, EffectFilter.NONE, null);
		return outBitmap;
	}
	
	public static void renderEffect(Bitmap sourceBitmap, Bitmap outBitmap, Matrix sourceMatrix, List<TattooPicture> tattoos, EffectFilter mainFilter, WatermarkLabel label) {
		Paint tattooPaint = new Paint();
		ColorMatrix mainMatrix = toColorMatrix(mainFilter);
		tattooPaint.setColorFilter(new ColorMatrixColorFilter(mainMatrix));
		
		// matrix stays identity so the photo fills outBitmap one to one; tmpMatrix is reused
		// across tattoos.
		Matrix matrix = new Matrix(), invMatrix, tmpMatrix = new Matrix();
		
		Canvas canvas = new Canvas(outBitmap);
		
		// tattooPaint still carries only the main filter here, so the photo gets that filter
		// alone.
		canvas.drawBitmap(sourceBitmap, matrix, tattooPaint);
		
		Bitmap tattooBitmap;
		Matrix tattooMatrix;
		for(TattooPicture tattoo : tattoos) {
			tattooBitmap = tattoo.getBitmap();
			tattooMatrix = tattoo.getMatrix();
			
			// Tattoos without a bitmap or transform are skipped, not drawn at the origin.
			if(tattooBitmap == null || tattooMatrix == null) continue;
			
			canvas.save();
			
			invMatrix = new Matrix();
			// inverse(sourceMatrix) applied after tattooMatrix takes tattoo pixels into base space
			// and then back into photo pixels, so the tattoo lands where it appeared on screen.
			sourceMatrix.invert(invMatrix);
			invMatrix.preConcat(tattooMatrix);
			
			Path path = new Path(tattoo.currentPath());

			// In ERASE mode the path is held in transformed space, so it is first mapped back into
			// tattoo bitmap space; in MOVE mode it already is, as drawTattoo also assumes.
			if(tattoo.getMode() == Mode.ERASE) {
				tattooMatrix.invert(tmpMatrix);
                path.transform(tmpMatrix);
			}
			
			path.transform(invMatrix);
			// DIFFERENCE removes the erased path from the drawable area, leaving those parts of
			// the tattoo undrawn; restore() below lifts the clip before the next tattoo.
			canvas.clipPath(path, Region.Op.DIFFERENCE); // Erasing

			tattooPaint.setAlpha((int)Math.max(0, Math.min(255, 255 * tattoo.getScale())));
			ColorMatrix tattooColorMatrix = getTattooColorMatrix(tattoo);
			// postConcat applies the main filter after the tattoo's own colour changes, matching
			// drawTattoo.
			tattooColorMatrix.postConcat(mainMatrix);
			tattooPaint.setColorFilter(new ColorMatrixColorFilter(tattooColorMatrix));
			canvas.drawBitmap(tattooBitmap, invMatrix, tattooPaint);
			
			canvas.restore();
		}
		
		// label.bounds holds fractions of the canvas; the text is measured at size 20 and then
		// scaled to fit. Example: a 200x40 space and text measuring 100x15 give ratios 2 and 2.67,
		// so the size becomes 40.
		if(label != null && label.isEnabled() && label.text.length() > 0) {
			Rect textrect = new Rect();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(20);
			paint.getTextBounds(label.text, 0, label.text.length(), textrect);
			final Rect space = new Rect((int)(label.bounds.left * canvas.getWidth()), (int)(label.bounds.top * canvas.getHeight()), (int)(label.bounds.right * canvas.getWidth()), (int)(label.bounds.bottom * canvas.getHeight()));
			final float hratio = space.width()/(float)textrect.width();
			final float vratio = space.height()/(float)textrect.height();
			paint.setTextSize(20 * Math.min(hratio, vratio));
			paint.getTextBounds(label.text, 0, label.text.length(), textrect);
			
			// Start from a baseline that centres the measured text height vertically in the space,
			// corrected by the descent.
			final Point p = new Point(space.centerX(), (int)(space.centerY() - paint.descent() + textrect.height()/2));
			if((label.gravity & Gravity.TOP) == Gravity.TOP) {
				// TOP or BOTTOM moves the baseline by half the free height, putting the text
				// against that edge of the space.
				p.y -= (space.height() - textrect.height())/2;
			} else if((label.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				p.y += (space.height() - textrect.height())/2;
			}
			
			// START is treated as LEFT and END as RIGHT without checking layout direction.
			if((label.gravity & Gravity.LEFT) == Gravity.LEFT || (label.gravity & Gravity.START) == Gravity.START) {
				p.x -= (space.width() - textrect.width())/2;
			} else if((label.gravity & Gravity.RIGHT) == Gravity.RIGHT || (label.gravity & Gravity.END) == Gravity.END) {
				p.x += (space.width() - textrect.width())/2;
			}
			
			paint.setStyle(Style.FILL);
			paint.setColor(label.fillColor);
			canvas.drawText(label.text, p.x, p.y, paint);
			
			paint.setStyle(Style.STROKE);
			// The outline is drawn over the fill at 3% of the text height, so its width follows
			// the fitted size.
			paint.setStrokeWidth(0.03f * textrect.height());
			paint.setColor(label.strokeColor);
			canvas.drawText(label.text, p.x, p.y, paint);
		}
		
		try {
			// Detaches outBitmap from the canvas; a NullPointerException from this call is
			// ignored.
			canvas.setBitmap(null);
		} catch(NullPointerException e) {
			// ignored
		}
	}

	protected Matrix getInvertMatrix() {
		// Writes into the shared inverseMatrix field, so the returned object changes on the next
		// call; imageMatrix must not be null.
		imageMatrix.invert(inverseMatrix);
		
		return inverseMatrix;
	}
	
	public void setMode(Mode mode) {
	    TattooPicture tattoo = getCurrentTattoo();
	    if(tattoo != null) {
	        tattoo.setMode(mode);
	    }
	    
        // Kept so tattoos inserted or selected later start in this mode, and so onTouchEvent and
        // onDraw pick their behaviour.
        editMode = mode;
	}
	
	public String getTattooUndoLabel() {
	    TattooPicture tattoo = getCurrentTattoo();
		return tattoo != null ? tattoo.getUndoLabel(getContext()) : "";
	}
	
	public final void restoreTransform(PositionUndo undo) {		    
	    TattooPicture tattoo = getCurrentTattoo();
	    
	    if(tattoo != null) {
    	    // The tattoo is switched to MOVE while its matrix values are overwritten, then put
    	    // back in its previous mode.
    	    Mode prevMode = tattoo.getMode();
    	    tattoo.setMode(Mode.MOVE);
	        
	        // Copies values into imageMatrix, which is the active tattoo's own matrix when it has
	        // one, so the undo applies to that tattoo.
	        imageMatrix.set(undo.getMatrix());	
	        
	        tattoo.setMode(prevMode);
	    
    	    invalidate();
	    }
	}

	@Override
	protected void onRestoreInstanceState(Parcelable savedState) {
		// Only a Bundle made by onSaveInstanceState is handled; the parent's state is unwrapped
		// from "EffectView_save".
		if(savedState instanceof Bundle) { 
			Bundle bundle = (Bundle) savedState;
			if(bundle.containsKey("org_scale_save")) {
				float originalScale = bundle.getFloat("org_scale_save");
				updateScale(originalScale);
			}
			// Bundle.getInt returns 0 when the key is missing; the value waits for
			// getAndClearRestoredActiveTattooIndex.
			restoredActiveTattooIndex = bundle.getInt("activeTattooIndex"); 
			super.onRestoreInstanceState(((Bundle) savedState).getParcelable("EffectView_save"));			
		}
	}
	
	@Override	
	protected Parcelable onSaveInstanceState() {	
		Bundle bundle = new Bundle();
		bundle.putParcelable("EffectView_save", super.onSaveInstanceState());
		
		if(imageMatrix != null) {
			imageMatrix.getValues(matrixValues);
			bundle.putFloatArray("matrix_save", matrixValues);
			bundle.putFloat("org_scale_save", scale);
		}
		
		// reapplyAll is called on every tattoo while state is being saved.
		for(TattooPicture tattoo : tattoos) {
			tattoo.reapplyAll();
		}
				
		bundle.putInt("activeTattooIndex", activeTattooIndex);
		
		return bundle;
	}
	
	private void updateScale(float scale) {
		this.scale = scale;
		// Example: a fitted scale of 2 with minScaleMult 0.025 gives minScale 0.05 and maxScale
		// max(4, 5) = 5.
		this.minScale = minScaleMult * this.scale;
		this.maxScale = Math.max(this.scale * 2, 5);
	}

	public void setMinScaleMult(float minScaleMult) {
		this.minScaleMult = minScaleMult;
		updateScale(this.scale);
	}
	
	private void fitImage() {
		// Runs from setImageBitmap and from every onLayout, but only builds a matrix when a bitmap
		// is set and no transform exists yet.
		if(sourceBitmap == null || imageMatrix != null) return;
		
		imageMatrix = createFitMatrix(sourceBitmap);
		
		if(imageMatrix != null) {
			// Update original scale
			imageMatrix.getValues(matrixValues);
			updateScale(matrixValues[Matrix.MSCALE_X]);
			
			if(baseMatrix != null) {
				// inverse(current) followed by baseMatrix converts the fit matrix from current
				// view space into base space, the space tattoo transforms are kept in.
				Matrix inverseCurrentMatrix = new Matrix();
				getBaseCurrentMatrix().invert(inverseCurrentMatrix);
				inverseCurrentMatrix.postConcat(baseMatrix);
				
				imageMatrix.postConcat(inverseCurrentMatrix);
				
				// Scale effect to a bit smaller size to leave space around edges
				scaleWithinLimits(imageMatrix, 0.85f, getWidth()/2, getHeight()/2);
			}
				
			invalidate();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitImage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColorFilter(colorFilter);
		
		boolean isTouchEnabled = this.touchEnabled;
		super.onDraw(canvas);
		
		if (bitmap == null || baseMatrix == null)
			return;

		// drawMatrix maps base space to the current view: undo baseMatrix, then apply
		// getBaseCurrentMatrix.
		baseMatrix.invert(drawMatrix);
		drawMatrix.postConcat(getBaseCurrentMatrix());
		
		canvas.save();
		
		clipPath.reset();
		// The clip is the photo's rectangle in view coordinates, so tattoos are cut off at the
		// photo edges.
		clipPath.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CW);
		clipPath.transform(getBaseCurrentMatrix());
		
		canvas.clipPath(clipPath, Region.Op.INTERSECT);
		canvas.concat(drawMatrix);
		
		int tattooSize = tattoos.size(), i;
		for(i = 0; i < tattooSize; ++i) {
			// With touch enabled, the active tattoo is drawn without the photo clip so it and its
			// outline stay visible past the photo edge; the clip and drawMatrix are set up again
			// afterwards for the remaining tattoos.
			if(i == activeTattooIndex && isTouchEnabled) {
				canvas.restore();
				canvas.save();
				canvas.concat(drawMatrix);
				
				drawTattoo(canvas, tattoos.get(i), this.touchEnabled);
				
				canvas.restore();
				canvas.save();
				
				canvas.clipPath(clipPath, Region.Op.INTERSECT);
				canvas.concat(drawMatrix);
			} else {
				drawTattoo(canvas, tattoos.get(i), false);
			}
		}

		// Balances the save before the loop; each branch inside leaves exactly one save level
		// open.
		canvas.restore();
		
		boolean drawEraser = editMode == Mode.ERASE && this.touchEnabled && erasing;
		if(drawEraser || showEraserPreview) {
		    // While erasing, the circle follows the finger in view coordinates; as a preview it
		    // sits at the canvas centre.
		    float x = drawEraser ? touchX : canvas.getWidth()/2, y = drawEraser ? touchY : canvas.getHeight()/2;
		    eraserPaint.setStyle(Style.FILL);
		    eraserPaint.setColor(0xFFffffff);
	        canvas.drawCircle(x, y, eraseRadius, eraserPaint);
	        eraserPaint.setStyle(Style.STROKE);
            eraserPaint.setStrokeWidth(3);
            eraserPaint.setColor(0xFF000000);
            canvas.drawCircle(x, y, eraseRadius, eraserPaint);
		}
	}
	
	private void drawTattoo(Canvas canvas, TattooPicture tattoo, boolean touchEnabled) {
		Bitmap b = tattoo.getBitmap();
		Matrix matrix = tattoo.getMatrix();
		
		// Recycled or untransformed tattoos are skipped so drawBitmap never sees a recycled
		// bitmap.
		if(b == null || b.isRecycled() || matrix == null) return;
		
		canvas.save();
		
		tattooPath.set(tattoo.currentPath());		
		// In MOVE mode the stored path is in tattoo bitmap space and is moved by the tattoo
		// matrix; in other modes it is used as stored, on a canvas that already carries
		// drawMatrix.
		if(tattoo.getMode() == Mode.MOVE) {
	        tattooPath.transform(matrix);
		}
		
        bitmapPaint.setAlpha((int)Math.max(0, Math.min(255, 255 * tattoo.getScale())));
        
        canvas.clipPath(tattooPath, Region.Op.DIFFERENCE); // Erasing
		
		Paint paint = bitmapPaint;
		
		ColorMatrix combinedMatrix = getTattooColorMatrix(tattoo);
		
		if(filterMatrix != null) {
			combinedMatrix.postConcat(filterMatrix);
		}
		
		paint.setColorFilter(new ColorMatrixColorFilter(combinedMatrix));
			
		canvas.drawBitmap(b, matrix, bitmapPaint);
		
		// bitmapPaint is shared by all tattoos, so its filter is cleared after each draw.
		bitmapPaint.setColorFilter(null);
		
		canvas.restore();
		
		if(touchEnabled) {
			// A 2.5% margin on each side; for a 400x200 bitmap the outline runs from (-10, -5) to
			// (410, 205) in bitmap space before the canvas applies the matrix.
			float yMargin = b.getHeight() * 0.025f;
			float xMargin = b.getWidth() * 0.025f;
			
			outlinePath.reset();
			outlinePath.addRect(-xMargin, -yMargin, b.getWidth() + xMargin, b.getHeight() + yMargin, Direction.CW);
			
			canvas.save();
			
			canvas.concat(matrix);
			canvas.drawPath(outlinePath, outlinePaint);
			
			canvas.restore();
		}
	}

	/**
	 * The tattoo's own colour matrix (contrast, brightness, hue and tint), shared by the editor's
	 * drawing and the saved photo's rendering, which both add the main filter after it.
	 */
	static ColorMatrix getTattooColorMatrix(TattooPicture tattoo) {
		ColorMatrix tintMatrix = new ColorMatrix();
		float[] tintMat = tintMatrix.getArray();
		
		// The RGB channels of getHue scale each channel: a value with red 128 multiplies red by
		// about 0.5.
		tintMat[0] = Color.red(tattoo.getHue()) / 255f;
		tintMat[6] = Color.green(tattoo.getHue()) / 255f;
		tintMat[12] = Color.blue(tattoo.getHue()) / 255f;
		tintMat[18] = 1;
		// The RGB channels of getTint are added as offsets in 0..255 units; the alpha offset stays
		// 0.
		tintMat[4] = Color.red(tattoo.getTint());
		tintMat[9] = Color.green(tattoo.getTint());
		tintMat[14] = Color.blue(tattoo.getTint());
		tintMat[19] = 0;
		
		float tmpFloat = tattoo.getOpacity();
		// Contrast about mid-grey: with factor 0.5 the offset is 63.75, so 200 becomes 163.75 and
		// 127.5 stays 127.5.
		float translate = 255f * (1 - tmpFloat) / 2;
				
		ColorMatrix contrastMatrix = new ColorMatrix();
		float[] mat = contrastMatrix.getArray();
		
		mat[0] = mat[6] = mat[12] = tmpFloat;	
		
		mat[4] = mat[9] = mat[14] = translate;
		
		tmpFloat = tattoo.getSaturation();
		
		ColorMatrix brightnessMatrix = new ColorMatrix();
		float[] mat2 = brightnessMatrix.getArray();
		
		// The value from getSaturation is added to red, green and blue as a plain offset.
		mat2[4] = mat2[9] = mat2[14] = tmpFloat;
		
		// Order of application: contrast, then brightness offset, then tint, then the global
		// effect filter, which the callers add.
		ColorMatrix combinedMatrix = new ColorMatrix();
		combinedMatrix.setConcat(contrastMatrix, brightnessMatrix);
		combinedMatrix.postConcat(tintMatrix);
		return combinedMatrix;
	}
	
	
	private void dragTattooTo(int x, int y) {
	    touchPoint[0] = x;
        touchPoint[1] = y;
        // The finger position is mapped into base space, and the radius is scaled the same way, so
        // the erased circle matches the on-screen circle.
        touchMatrix.mapPoints(touchPoint);

		touchX = x;
		touchY = y;
	    // Throws if no tattoo is active; both callers are in ERASE handling.
	    getCurrentTattoo().addCircle(touchPoint[0], touchPoint[1], touchMatrix.mapRadius(eraseRadius));
        
		invalidate();
        
        if(actionListener != null) {
            // Reported as fractions of the view size: x 540 on a 1080-wide view gives 0.5.
            actionListener.onErase(x * 1f / getWidth(), y * 1f / getHeight());
        }
	}
	
	/**
	 * The larger of |MSCALE_X| and |MSKEW_X| is used because rotation moves the scale into the
	 * skew slot. At 90 degrees MSCALE_X is 0. The factor is clamped so the resulting scale stays
	 * within minScale..maxScale.
	 */
	private void scaleWithinLimits(Matrix matrix, float sizeScale, float centerX, float centerY) {
        matrix.getValues(matrixValues);
        
        float scale = Math.max(
                Math.abs(matrixValues[Matrix.MSCALE_X]),
                Math.abs(matrixValues[Matrix.MSKEW_X]) );
                
        if(scale * sizeScale < minScale) {
            sizeScale = minScale / scale;
        } else if(scale * sizeScale > maxScale) {
            sizeScale = maxScale / scale;
        }
        
        pointBuffer[0] = centerX;
        pointBuffer[1] = centerY;
        // The pivot is given in view pixels and mapped through whatever touchMatrix currently
        // holds into base space.
        touchMatrix.mapPoints(pointBuffer);
        
        matrix.postScale(sizeScale, sizeScale, pointBuffer[0], pointBuffer[1]);
	}
	
	public void setTattooWidth(float width) {
	    resizeTattoo(width, null);
	}
	
	public void setTattooHeight(float height) {
        resizeTattoo(null, height);
	}
    
    private void resizeTattoo(Float width, Float height) {
        TattooPicture tattoo = getCurrentTattoo();
        if(tattoo == null || sourceBitmap == null) return;
     
        Mode prevMode = tattoo.getMode();
        tattoo.setMode(Mode.MOVE);
        
        tattooCenter[0] = sourceBitmap.getWidth()/2f;
        tattooCenter[1] = sourceBitmap.getHeight()/2f;
        // Pivot is the tattoo bitmap's centre in base space, so the tattoo resizes about its own
        // middle.
        imageMatrix.mapPoints(tattooCenter);
        
        float scaleX = 1, scaleY = 1;
        if(width != null) {
            // The factor is relative to the value getContrast returns, which setContrast then
            // replaces with the new width: 150 over 100 scales by 1.5.
            scaleX = width.floatValue() / tattoo.getContrast();
        }
        if(height != null) {
            scaleY = height.floatValue() / tattoo.getBrightness();
        }
        
        imageMatrix.postScale(scaleX, scaleY, tattooCenter[0], tattooCenter[1]);
        
        if(width != null) {
            tattoo.setContrast(width.floatValue());
        }
        if(height != null) {
            tattoo.setBrightness(height.floatValue());
        }
        
        tattoo.setMode(prevMode);
        
        invalidate();
    }
	
    public final boolean flipVertical() {
        return flipTattoo(false, true);
    }
    
    public final boolean flipHorizontal() {
        return flipTattoo(true, false);
    }
    
    private boolean flipTattoo(boolean horizontally, boolean vertically) {
        TattooPicture tattoo = getCurrentTattoo();
        if(tattoo == null || sourceBitmap == null) return false;
     
        Mode prevMode = tattoo.getMode();
        tattoo.setMode(Mode.MOVE);
        
        flipCenter[0] = sourceBitmap.getWidth()/2f;
        flipCenter[1] = sourceBitmap.getHeight()/2f;
        imageMatrix.mapPoints(flipCenter);
        
        int scaleX = horizontally ? -1 : 1;
        int scaleY = vertically ? -1 : 1;

        // A scale of -1 on one axis about the tattoo centre mirrors it without moving it.
        imageMatrix.postScale(scaleX, scaleY, flipCenter[0], flipCenter[1]);
        
        tattoo.setMode(prevMode);
        
        invalidate();
        
        return true;
    }
	
	public final void setTattooPosition(int x, int y) {
		TattooPicture tattoo = getCurrentTattoo();
		if(tattoo == null || sourceBitmap == null) return;
		
		// The x and y values are stored on the tattoo through setColor.
		tattoo.setColor(x, y);
		invalidate();
		
	}
	
	public void setTattooBlur(float blur) {
	    TattooPicture tattoo = getCurrentTattoo();
        
        if(tattoo == null || sourceBitmap == null) return;

        tattoo.setBlurRadius(blur);
        invalidate();
	}
	
	public void setTattooContrast(float contrast) {
	    TattooPicture tattoo = getCurrentTattoo();
		if(tattoo == null || sourceBitmap == null) return;
		
		tattoo.setOpacity(contrast);
		invalidate();
	}
	
	public void setTattooBrightness(float brightness) {
	    TattooPicture tattoo = getCurrentTattoo();
		if(tattoo == null || sourceBitmap == null) return;

		tattoo.setSaturation(brightness);
		invalidate();
	}
	
	public final void finishAction() {
		if(getCurrentTattoo() == null || sourceBitmap == null || actionListener == null) return;
		
		actionListener.onActionFinished();
    }
	
	public final void zoomIn(float amount) {
	    // Falls back to the view centre when no tattoo is loaded.
	    PointF center = new PointF(getWidth()/2, getHeight()/2);
	    if(imageMatrix != null && sourceBitmap != null) {
	        pointBuffer[0] = sourceBitmap.getWidth()/2f;
	        pointBuffer[1] = sourceBitmap.getHeight()/2f;
	        
	        prepareTouchMatrix();
	        // Inverting in place gives base to view; with imageMatrix applied first it maps the
	        // tattoo's centre to view pixels for zoomAtPoint.
	        touchMatrix.invert(touchMatrix);
	        touchMatrix.preConcat(imageMatrix);
	        touchMatrix.mapPoints(pointBuffer);
	        center.set(pointBuffer[0], pointBuffer[1]);
        }
	    
	    zoomAtPoint(1.5f, center.x, center.y);
	}
	
	private void prepareTouchMatrix() {
        if(baseMatrix != null) {
            // Result maps view pixels into base space: undo the current view transform, then apply
            // baseMatrix.
            getBaseCurrentMatrix().invert(touchMatrix);
            touchMatrix.postConcat(baseMatrix);
        }
    }
    
    private void recordTouchPoints(MotionEvent event) {
        // Requires at least two pointers in the event.
        fingerA.set(event.getX(0), event.getY(0));
        fingerB.set(event.getX(1), event.getY(1));
        spanVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no tattoo loaded, or touch off, events go to the parent's handling.
		if (sourceBitmap == null || imageMatrix == null || !touchEnabled) {
			return super.onTouchEvent(event);
		}
		
		boolean handled = true;
		
		if(editMode == Mode.MOVE) {
    		// The masked action code is used so second-finger down and up are told apart from the
    		// first finger.
    		switch (event.getAction() & MotionEvent.ACTION_MASK) {
    		case MotionEvent.ACTION_DOWN:
    		    erasing = true;
    			startMatrix.set(imageMatrix);
    			downPoint.set(event.getX(), event.getY());
    			prepareTouchMatrix();
    
    			moveMode = MoveMode.DRAG;
    			
    			if (actionListener != null) {
    				actionListener.onMoveStart();
    			}
    
    			break;
    
    		case MotionEvent.ACTION_POINTER_DOWN:
    			// A spread of 10 pixels or less does not start a zoom, which avoids huge ratios
    			// from fingers that are almost on top of each other.
    			startSpread = spacing(event);
    
    			if (startSpread > 10f) {
    				startMatrix.set(imageMatrix);
    
    				computeMidPoint(zoomCenter, event);
    				computeMidPoint(midPoint, event);
    				
    				prevSpanVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    				recordTouchPoints(event);
    				
    				moveMode = MoveMode.ZOOM;
    			}
    
    			break;
    
    		case MotionEvent.ACTION_POINTER_UP:
    			moveMode = MoveMode.NONE;
    
    			break;
    
    		case MotionEvent.ACTION_UP:
                erasing = false;
    			moveMode = MoveMode.NONE;
    
    			if (actionListener != null) {
    			}
    
    			break;
    
    		case MotionEvent.ACTION_MOVE:
    			if (moveMode == MoveMode.DRAG) {
    				imageMatrix.set(startMatrix);
    				
    				touchMatrix.getValues(matrixBuffer);
    				// Only the scale entries of touchMatrix convert the drag: 100 pixels with
    				// MSCALE_X 0.5 moves 50 base units.
    				imageMatrix.postTranslate((event.getX() - downPoint.x) * matrixBuffer[Matrix.MSCALE_X], (event.getY() - downPoint.y) * matrixBuffer[Matrix.MSCALE_Y]);
    
    			} else if (moveMode == MoveMode.ZOOM) {
    				float newSpread = spacing(event);
    
    				if (newSpread > 10f) {
    					imageMatrix.set(startMatrix);
    					
    					// Ratio against the spread at pinch start, applied to startMatrix, so
    					// scaling is not cumulative: 300 over 200 gives 1.5.
    					float sizeScale = newSpread / startSpread;
    
    					scaleWithinLimits(imageMatrix, sizeScale, zoomCenter.x, zoomCenter.y);
                    }
    				
                    Matrix matrix = imageMatrix;
                    rotationCenter[0] = sourceBitmap.getWidth()/2;
                    rotationCenter[1] = sourceBitmap.getHeight()/2;
                    
                    matrix.mapPoints(rotationCenter);
    
                    if(event.getActionIndex() < 2) {
                        prevFingerA.set(fingerA);
                        prevFingerB.set(fingerB);
                        prevSpan.set(spanVector);
                        
                        recordTouchPoints(event);
                        
                        // Angle between the current finger span and the span at pinch start,
                        // amplified by 1.5, so a 20 degree twist turns the tattoo 30 degrees about
                        // its centre.
                        float rotation = (float) (1.5 * (Math.atan2(spanVector.y, spanVector.x) - Math.atan2(prevSpanVector.y, prevSpanVector.x)) * 180.0 / Math.PI);
                        
                        matrix.postRotate(rotation, rotationCenter[0], rotationCenter[1]);
                    }
    			}
    
    			break;
    		}
    		
            // Every MOVE-mode event is also passed to onGestureEvent.
            onGestureEvent(event);
		} else if(editMode == Mode.ERASE) {
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                erasing = true;
                
                // Each new touch commits the previous erase stroke before the first circle of a
                // new one.
                getCurrentTattoo().commitStroke();
                
                prepareTouchMatrix();
                
                dragTattooTo((int) event.getX(), (int) event.getY());
                
                if (actionListener != null) {
                    actionListener.onEraseStart();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                erasing = false;
                if (actionListener != null) {
                    actionListener.onEraseEnd();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dragTattooTo((int) event.getX(), (int) event.getY());
                break;
            } 
        }
	    
		// Touches in modes other than MOVE and ERASE are still consumed and redraw the view.
		invalidate();
		
		return handled;
	}
	
	/**
	 * Callback for gesture and erase events; only onActionFinished has to be implemented.
	 */
	public static abstract class ActionListener {
		public void onMoveStart() {}
		public void onEraseStart() {}
		public abstract void onActionFinished();
		public void onEraseEnd() {}

        public void onErase(float x, float y) {}
    }
}
