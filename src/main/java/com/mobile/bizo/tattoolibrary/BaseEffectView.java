/*
 * Keeps two matrices. baseMatrix fits the photo into the view and is recomputed whenever the
 * bitmap or the view size changes. userMatrix holds the user's pan and zoom in view coordinates,
 * and onDraw applies it after baseMatrix. Touch events drive userMatrix through a DRAG/ZOOM state
 * machine. Every gesture or programmatic zoom first pushes the previous userMatrix onto a bounded
 * stack, which undo pops. Only userMatrix is kept in the instance state, and only while saveState
 * is on.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.LinkedList;

/**
 * Shows a photo fitted into the view (baseMatrix) and lets the user pan and pinch-zoom it, with an
 * undo history of those moves. Subclasses draw on top of it.
 */
public class BaseEffectView extends ImageView {
	/**
	 * Upper bound on undo steps; the 21st push drops the oldest entry.
	 */
	private static final int MAX_HISTORY = 20;

	protected enum MoveMode {
		NONE, DRAG, ZOOM
	}

	public static class ActionListener {
		public void onTouchDown() {
		}
	}

	protected Bitmap bitmap;
	protected Matrix baseMatrix;
	protected Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	private boolean ownsBitmap;
	private final Matrix userMatrix = new Matrix();
	/**
	 * Used as a stack: push and pop work at the head, so the head is the newest snapshot and
	 * removeLast drops the oldest.
	 */
	private final LinkedList<float[]> history = new LinkedList<float[]>();
	private boolean baseTouchEnabled = true;
	private boolean saveState = true;
	private ActionListener baseActionListener;

	private MoveMode moveMode = MoveMode.NONE;
	/**
	 * startMatrix, downPoint, midPoint and startSpread record the state at the start of the
	 * gesture. Each MOVE rebuilds userMatrix from them.
	 */
	private final Matrix startMatrix = new Matrix();
	private final PointF downPoint = new PointF();
	private final PointF midPoint = new PointF();
	private float startSpread;

	public BaseEffectView(Context context) {
		super(context);
	}

	public BaseEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param ownsBitmap the view recycles the bitmap when it is replaced
	 * @param resetView  the pan, zoom and their history start over
	 */
	public void setBaseBitmap(Bitmap bitmap, boolean ownsBitmap, boolean resetView) {
		// Only a bitmap this view owns is recycled, and not when the same bitmap is passed again,
		// since it is still drawn.
		if (this.bitmap != null && this.ownsBitmap && this.bitmap != bitmap) {
			this.bitmap.recycle();
		}
		this.bitmap = bitmap;
		this.ownsBitmap = ownsBitmap;
		// Without a reset, the previous pan and zoom carry over to the new bitmap. baseMatrix is
		// recomputed either way.
		if (resetView) {
			userMatrix.reset();
			history.clear();
		}
		resetBaseMatrix();
	}

	public Bitmap getBaseBitmap() {
		return bitmap;
	}

	public Matrix getBaseMatrix() {
		return baseMatrix;
	}

	/**
	 * baseMatrix followed by the user's pan and zoom.
	 */
	protected Matrix getBaseCurrentMatrix() {
		// Copies baseMatrix so postConcat leaves the stored fit untouched. With no baseMatrix,
		// only the user's transform is returned.
		Matrix matrix = baseMatrix != null ? new Matrix(baseMatrix) : new Matrix();
		// postConcat applies the user's transform after the fit, so pan offsets and zoom pivots
		// are in view pixels.
		matrix.postConcat(userMatrix);
		return matrix;
	}

	protected void resetBaseMatrix() {
		baseMatrix = bitmap != null ? createFitMatrix(bitmap) : null;
		invalidate();
	}

	/**
	 * Fits the bitmap, centred, into createViewRect; null while the view has no size.
	 */
	protected Matrix createFitMatrix(Bitmap bitmap) {
		// Before layout the size is 0, so baseMatrix stays null until onSizeChanged computes it
		// again.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		Matrix matrix = new Matrix();
		// CENTER keeps the aspect ratio. Example: a 2000x1000 bitmap in a 1000x1000 view scales by
		// 0.5 to 1000x500 and is moved down 250 pixels.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), createViewRect(getWidth(), getHeight()),
				Matrix.ScaleToFit.CENTER);
		return matrix;
	}

	protected RectF createViewRect(int width, int height) {
		return new RectF(0, 0, width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit follows the new size, while userMatrix is kept as it is.
		resetBaseMatrix();
	}

	private void pushHistory() {
		// A copy of the nine values, so later edits to userMatrix don't change the stored entry.
		float[] values = new float[9];
		userMatrix.getValues(values);
		history.push(values);
		if (history.size() > MAX_HISTORY) {
			history.removeLast();
		}
	}

	protected void zoomAtPoint(float scale, float x, float y) {
		pushHistory();
		userMatrix.postScale(scale, scale, x, y);
		invalidate();
	}

	/**
	 * Zooms out by the given factor around the view centre, never below the fitted size.
	 */
	public void centerPartialPhoto(float factor) {
		pushHistory();
		userMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
		float[] values = new float[9];
		userMatrix.getValues(values);
		// Example: scale 1.5 with factor 0.5 gives 0.75, which is at most 1, so the user transform
		// resets to the plain fitted view. Reading MSCALE_X works because userMatrix only ever
		// holds scaling and translation.
		if (values[Matrix.MSCALE_X] <= 1f) {
			userMatrix.reset();
		}
		invalidate();
	}

	public boolean canUndo() {
		return !history.isEmpty();
	}

	public void undo() {
		if (!history.isEmpty()) {
			userMatrix.setValues(history.pop());
			invalidate();
		}
	}

	public void setSaveState(boolean saveState) {
		this.saveState = saveState;
	}

	public void setBaseTouchEnabled(boolean enabled) {
		this.baseTouchEnabled = enabled;
	}

	public void setBaseActionListener(ActionListener listener) {
		this.baseActionListener = listener;
	}

	protected float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	protected void computeMidPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * Called after each touch event a subclass has handled itself.
	 */
	protected void onGestureEvent(MotionEvent event) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no bitmap, no layout or touch disabled, the event goes to ImageView and no gesture
		// starts.
		if (bitmap == null || baseMatrix == null || !baseTouchEnabled) {
			return super.onTouchEvent(event);
		}
		// ACTION_MASK strips the pointer index bits, so a second finger matches
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (baseActionListener != null) {
				baseActionListener.onTouchDown();
			}
			// History is pushed once per gesture, at its start, so one undo reverts a whole drag
			// or pinch.
			pushHistory();
			startMatrix.set(userMatrix);
			downPoint.set(event.getX(), event.getY());
			moveMode = MoveMode.DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startSpread = spacing(event);
			// Below 10 pixels apart, a tiny startSpread would make scale jump. The mode then stays
			// DRAG.
			if (startSpread > 10f) {
				startMatrix.set(userMatrix);
				computeMidPoint(midPoint, event);
				moveMode = MoveMode.ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture. The remaining finger doesn't pan until a new
			// ACTION_DOWN resets downPoint.
			moveMode = MoveMode.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (moveMode == MoveMode.DRAG) {
				// Rebuilt from startMatrix each time, so the offsets from downPoint don't add up
				// over successive moves.
				userMatrix.set(startMatrix);
				userMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
			} else if (moveMode == MoveMode.ZOOM) {
				float spread = spacing(event);
				if (spread > 10f) {
					userMatrix.set(startMatrix);
					// Example: fingers that started 100 pixels apart and are now 150 apart give a
					// scale of 1.5, about the midpoint fixed when the pinch began.
					float scale = spread / startSpread;
					userMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			invalidate();
			break;
		}
		// Returning true keeps this view receiving the MOVE and UP events of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so a bitmap recycled by its owner is simply not drawn.
		if (bitmap != null && !bitmap.isRecycled() && baseMatrix != null) {
			canvas.drawBitmap(bitmap, getBaseCurrentMatrix(), paint);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("BaseEffectView_super", super.onSaveInstanceState());
		// Only the current transform is saved, not the undo history.
		if (saveState) {
			float[] values = new float[9];
			userMatrix.getValues(values);
			bundle.putFloatArray("BaseEffectView_matrix", values);
		}
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			float[] values = bundle.getFloatArray("BaseEffectView_matrix");
			// With no saved matrix, because saveState was off, userMatrix keeps its current value.
			if (values != null) {
				userMatrix.setValues(values);
			}
			super.onRestoreInstanceState(bundle.getParcelable("BaseEffectView_super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}
}
