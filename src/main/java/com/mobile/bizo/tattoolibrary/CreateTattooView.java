/*
 * Lets the user pick a rectangle over a masked base image. The rectangle can be dragged by any of
 * four side handles or moved as a whole. resetBaseMatrix must run with a real view size before
 * touches arrive, because it creates selectedArea, clipBounds and the minimum size. onTouchEvent
 * edits selectedArea in view coordinates. onDraw clips and masks the image, then draws the side
 * lines and arrow handles. getSelectedOrgArea maps the selection back through the inverted image
 * matrix into fractions of the bitmap size.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mobile.bizo.memePhoto.R;

import java.util.ArrayList;
import java.util.List;

public class CreateTattooView extends BaseEffectView {
	/**
	 * Multiplying RGB by zero and adding a colour turns every arrow pixel solid red or magenta
	 * while keeping the bitmap's alpha.
	 */
	private static final ColorFilter redColorFilter = new LightingColorFilter(0xFF000000, 0xFFFF0000);
	private static final ColorFilter magentaColorFilter = new LightingColorFilter(0xFF000000, 0xFFFF00FF);
	/**
	 * The side order that onDraw uses when it builds drawOrder.
	 */
	private static final SelectMode[] sideModes = new SelectMode[] { SelectMode.LEFT, SelectMode.TOP, SelectMode.RIGHT, SelectMode.BOTTOM };
	
	enum SelectMode {
		NONE, LEFT, TOP, RIGHT, BOTTOM, MOVE
	}
	
	/**
	 * Reserves 10% of each dimension as margin, half on each side. For example, width 1000 gives a
	 * clip from 50 to 950.
	 */
	private static PointF edgeInset = new PointF(.1f, .1f);
	
	private Bitmap maskBitmap;
	private boolean initialized;
	
	private Rect selectedArea;
	private Rect clipBounds;
	
	private Paint maskPaint;
	private Paint strokePaint;

	private int lastTouchX;
	private int lastTouchY;
	/**
	 * The minimum selection width and height, a quarter of the clip size.
	 */
	private int minX;
	private int minY;
	private float strokeWidth;
	
	private PointF linePoints[] = new PointF[] { new PointF(), new PointF() };
	
	private Bitmap arrowBitmap;
	private Matrix arrowMatrix = new Matrix();
	private RectF arrowBounds = new RectF();
	private RectF handleRect = new RectF();
	private Paint arrowPaint = new Paint();
	private boolean dragging;
	private List<SelectMode> drawOrder = new ArrayList<SelectMode>();

	private SelectMode activeMode = SelectMode.NONE;
	
	public CreateTattooView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CreateTattooView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CreateTattooView(Context context) {
		super(context);
		init();
	}

	private void init() {
		if(initialized) {
			return;
		}
		
		// A hardware layer gives the DST_IN mask blend in onDraw this view's own layer to act on.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps already-drawn image pixels only where the mask is opaque, scaled by the
		// mask's alpha.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
		strokePaint.setStrokeWidth(strokeWidth);
		
		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.create_tattoo_arrow);
		// The source rect used by setRectToRect to fit the arrow into each handle.
		arrowBounds.set(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());
		
		initialized = true;
	}
	
	public final void setImages(Bitmap baseBitmap, Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
		setBaseBitmap(baseBitmap, false, true);
	}
	
	/**
	 * Requires selectedArea to be set. The view rect is mapped into bitmap pixels, clamped to the
	 * range 0 to size-1, then divided by the size. For example, a 200-wide bitmap with an orgRect
	 * from -10 to 250 gives left 0 and right 199/200 = 0.995.
	 */
	public RectF getSelectedOrgArea() {
		Matrix matrix = new Matrix();
		getBaseCurrentMatrix().invert(matrix);
		RectF orgRect = new RectF(selectedArea);
		matrix.mapRect(orgRect);
		RectF result = new RectF();
		result.left = Math.max(0, orgRect.left) / getBaseBitmap().getWidth();
		result.top = Math.max(0, orgRect.top) / getBaseBitmap().getHeight();
		result.right = Math.min(getBaseBitmap().getWidth() - 1, orgRect.right) / getBaseBitmap().getWidth();
		result.bottom = Math.min(getBaseBitmap().getHeight() - 1, orgRect.bottom) / getBaseBitmap().getHeight();
		return result;
	}
	
	@Override
	protected final void resetBaseMatrix() {
		super.resetBaseMatrix();
		if (getWidth() > 0 && getHeight() > 0) {
			// An existing selection, for example a restored one, is kept. Otherwise the selection
			// starts at the central 30%–70% of the view.
			if (selectedArea == null) {
				selectedArea = new Rect((int) (getWidth() * 0.3f), (int) (getHeight() * 0.3f), (int) (getWidth() * 0.7f), (int) (getHeight() * 0.7f));
			}
			// The same inset rect as createViewRect, so the image fits inside the area the
			// selection is clamped to.
			clipBounds = new Rect((int) (edgeInset.x / 2 * getWidth()), (int) (edgeInset.y / 2 * getHeight()), (int) ((1 - edgeInset.x / 2) * getWidth()), (int) ((1 - edgeInset.y / 2) * getHeight()));
			// For example, a clip width of 900 gives minX 225.
			minX = (int) (clipBounds.width() * 0.25f);
			minY = (int) (clipBounds.height() * 0.25f);
		}
		invalidate();
	}

	@Override
	protected final RectF createViewRect(int width, int height) {
		// The image area is inset by half of edgeInset on each side, computed from the view's
		// current size.
		return new RectF((int) (edgeInset.x / 2 * getWidth()), (int) (edgeInset.y / 2 * getHeight()), (int) ((1 - edgeInset.x / 2) * getWidth()), (int) ((1 - edgeInset.y / 2) * getHeight()));
	}
	
	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		// The clip applies only to the image and mask; it is restored before the handles are
		// drawn, so they may reach into the margin.
		canvas.save();
		if (clipBounds != null) {
			canvas.clipRect(clipBounds);
		}
		
		super.onDraw(canvas);

		if(maskBitmap != null) {
			// The mask uses the image's own matrix so the two stay aligned.
			canvas.drawBitmap(maskBitmap, getBaseCurrentMatrix(), maskPaint);
		}
		canvas.restore();
		
		if (getBaseBitmap() != null && selectedArea != null) {
			// The order is rebuilt each frame so the active side is drawn last, on top. For active
			// TOP the list becomes BOTTOM, RIGHT, LEFT, TOP; with NONE or MOVE it is BOTTOM,
			// RIGHT, TOP, LEFT.
			drawOrder.clear();
			for (SelectMode mode : sideModes) {
				if (mode == activeMode) {
					drawOrder.add(mode);
				}
				else {
					// Add side modes before active one
					drawOrder.add(0, mode);
				}
			}
			for (SelectMode mode : drawOrder) {
				boolean doDraw = true;
				boolean doRotate = false;
				
				Rect rect = selectedArea;
				// The handle is sized like the edge margin, so a handle centred on a side at the
				// clip edge still fits on screen.
				float handleWidth = edgeInset.x * getWidth();
				float handleHeight = edgeInset.y * getHeight();
				
				switch (mode) {
					case LEFT:
						// The lines run half a stroke past each corner so adjacent sides meet
						// without a notch.
						linePoints[0].set(rect.left, rect.top - strokeWidth / 2);
						linePoints[1].set(rect.left, rect.bottom + strokeWidth / 2);
						handleRect.set(rect.left - handleWidth/2, rect.centerY() - handleHeight/2, rect.left + handleWidth/2, rect.centerY() + handleHeight/2);
						break;
					case TOP:
						linePoints[0].set(rect.left - strokeWidth / 2, rect.top);
						linePoints[1].set(rect.right + strokeWidth / 2, rect.top);
						handleRect.set(rect.centerX() - handleWidth/2, rect.top - handleHeight/2, rect.centerX() + handleWidth/2, rect.top + handleHeight/2);
						// The horizontal sides draw the arrow turned 90 degrees; the vertical
						// sides use the bitmap as it is.
						doRotate = true;
						break;
					case RIGHT:
						linePoints[0].set(rect.right, rect.top - strokeWidth / 2);
						linePoints[1].set(rect.right, rect.bottom + strokeWidth / 2);
						handleRect.set(rect.right - handleWidth/2, rect.centerY() - handleHeight/2, rect.right + handleWidth/2, rect.centerY() + handleHeight/2);
						break;
					case BOTTOM:
						linePoints[0].set(rect.left - strokeWidth / 2, rect.bottom);
						linePoints[1].set(rect.right + strokeWidth / 2, rect.bottom);
						handleRect.set(rect.centerX() - handleWidth/2, rect.bottom - handleHeight/2, rect.centerX() + handleWidth/2, rect.bottom + handleHeight/2);
						doRotate = true;
						break;
					default:
						doDraw = false;
						break;
				}
				if (doDraw) {
					// A side turns magenta while it is being dragged or while the whole rectangle
					// is moving.
					strokePaint.setColor(activeMode == SelectMode.MOVE || activeMode == mode ? 0xFFFF00FF : 0xFFFF0000);
					canvas.drawLine(linePoints[0].x, linePoints[0].y, linePoints[1].x, linePoints[1].y, strokePaint);
					
					// The arrow is scaled into the handle, centred with its aspect kept. preRotate
					// turns it about its own centre before that scaling.
					arrowMatrix.setRectToRect(arrowBounds, handleRect, Matrix.ScaleToFit.CENTER);
					if (doRotate) {
						arrowMatrix.preRotate(90, arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
					}
					arrowPaint.setColorFilter(activeMode == SelectMode.MOVE || activeMode == mode ? magentaColorFilter : redColorFilter);
					canvas.drawBitmap(arrowBitmap, arrowMatrix, arrowPaint);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an image there is no selection editing, so all input goes to the base view.
		if (getBaseBitmap() == null) {
			return super.onTouchEvent(event);
		}
		boolean result = true;
		int currentX = (int) event.getX();
		int currentY = (int) event.getY();
		
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case(MotionEvent.ACTION_DOWN) : {
				// The grab tolerance is 30% of the selection size, capped at 15% of the clip size.
				float minDistanceX = Math.min(selectedArea.width() * 0.3f, clipBounds.width() * 0.15f);
				float minDistanceY = Math.min(selectedArea.height() * 0.3f, clipBounds.height() * 0.15f);
				float ldist = Float.MAX_VALUE;
				float rdist = Float.MAX_VALUE;
				float tdist = Float.MAX_VALUE;
				float bdist = Float.MAX_VALUE;
				// Distance to the chosen vertical side, if any
				float sideDist = Float.MAX_VALUE;
				SelectMode newMode = SelectMode.NONE;
				// Left and right can be grabbed only when the touch lies within the selection's
				// vertical extent. Left wins when both are in range.
				if (Math.abs(currentY - selectedArea.centerY()) <= selectedArea.height() / 2) {
					ldist = Math.abs(currentX - selectedArea.left);
					rdist = Math.abs(currentX - selectedArea.right);
					if (ldist <= minDistanceX && ldist < Float.MAX_VALUE) {
						newMode = SelectMode.LEFT;
						sideDist = ldist;
					}
					else if (rdist <= minDistanceX && rdist < Float.MAX_VALUE) {
						newMode = SelectMode.RIGHT;
						sideDist = rdist;
					}
				}
				if (Math.abs(currentX - selectedArea.centerX()) <= selectedArea.width() / 2) {
					tdist = Math.abs(currentY - selectedArea.top);
					bdist = Math.abs(currentY - selectedArea.bottom);
					// Top or bottom replaces a chosen left or right side only if it is strictly
					// closer. For example, ldist 5 and tdist 3 select TOP. sideDist stays at
					// MAX_VALUE when no vertical side was chosen.
					if (tdist <= minDistanceY && tdist < sideDist) {
						newMode = SelectMode.TOP;
					}
					else if (bdist <= minDistanceY && bdist < sideDist) {
						newMode = SelectMode.BOTTOM;
					}
				}
				if (newMode == SelectMode.NONE && selectedArea.contains(currentX, currentY)) {
					newMode = SelectMode.MOVE;
				}
				activeMode = newMode;
				lastTouchX = currentX;
				lastTouchY = currentY;
				// Only a grabbed handle or the body starts a drag; any other touch falls through
				// to super below.
				dragging = activeMode != SelectMode.NONE;
				break;
			}
			case(MotionEvent.ACTION_MOVE) : {
				if (dragging) {
					// Deltas are measured from the previous event, and lastTouch is then updated,
					// so each move applies only its increment.
					int dx = (int) event.getX() - lastTouchX;
					int dy = (int) event.getY() - lastTouchY;
					switch (activeMode) {
						case LEFT:
							int newLeft = selectedArea.left + dx;
							// Left stays inside the clip and at least minX left of right. For
							// example, right 600, minX 225 and newLeft 500 give 375.
							selectedArea.left = Math.min(selectedArea.right - minX, Math.max(clipBounds.left, newLeft));
							break;
						case RIGHT:
							int newRight = selectedArea.right + dx;
							selectedArea.right = Math.max(selectedArea.left + minX, Math.min(clipBounds.right, newRight));
							break;
						case TOP:
							int newTop = selectedArea.top + dy;
							selectedArea.top = Math.min(selectedArea.bottom - minY, Math.max(clipBounds.top, newTop));
							break;
						case BOTTOM:
							int newBottom = selectedArea.bottom + dy;
							selectedArea.bottom = Math.max(selectedArea.top + minY, Math.min(clipBounds.bottom, newBottom));
							break;
						case MOVE:
							// The move is clamped so the rectangle stays inside clipBounds. For
							// example, clip right 950, rect right 940 and dx 30 give moveDx 10.
							int moveDx = Math.min(clipBounds.right - selectedArea.right, Math.max(clipBounds.left - selectedArea.left, dx));
							int moveDy = Math.min(clipBounds.bottom - selectedArea.bottom, Math.max(clipBounds.top - selectedArea.top, dy));
							selectedArea.offset(moveDx, moveDy);
							break;
						case NONE:
							break;
					}
					lastTouchX = (int) event.getX();
					lastTouchY = (int) event.getY();
				}
				break;
			}
			case(MotionEvent.ACTION_UP) :
			case MotionEvent.ACTION_CANCEL:
				activeMode = SelectMode.NONE;
				dragging = false;
				break;
		}
		// Drag events are consumed and redrawn. Other events, including the UP that ended a drag,
		// go to the base view.
		if (dragging) {
			invalidate();
		}
		else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = (Bundle) super.onSaveInstanceState();
		// The selection is saved in view coordinates; the cast relies on the superclass returning
		// a Bundle.
		bundle.putParcelable("screenSelectedArea", selectedArea);
		return bundle;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		// It is restored before super, so resetBaseMatrix keeps it if it runs afterwards, since it
		// only creates a default when selectedArea is null.
		selectedArea = bundle.getParcelable("screenSelectedArea");
		super.onRestoreInstanceState(state);
	}
}
