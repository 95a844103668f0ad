/*
 * Image view drawn as a tutorial window frame: after the normal image drawing, onDraw fills the
 * whole view with a translucent shadow, then paints nested inset frames whose look depends on the
 * Style set through setStyle. Style also sizes the window from the screen width through
 * scaleToSize.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TutorialWindowImageView extends ImageView {
	private Style style;
	private static int shadowColor = Color.argb(164, 0x00, 0x00, 0x00);
	private static int borderColor = Color.argb(255, 0x99, 0x99, 0x99);

	public TutorialWindowImageView(Context context) {
		super(context);
	}
	
	public TutorialWindowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TutorialWindowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Style getStyle() {
		return style;
	}
	
	public void setStyle(Style style) {
		this.style = style;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		
		// Zero-size views skip drawing; otherwise style must already be set, because its
		// innerTwoColors flag is read below.
		if(width > 0 && height > 0) {
			canvas.drawColor(shadowColor, PorterDuff.Mode.SRC);
			
			canvas.save();
			int borderWidth = Math.max(1, width / 100);
			// Each clipRect intersects the previous clip, so the frames nest. For width 300 this
			// gives a white ring from 3 to 6 pixels in, grey inside that, and with innerTwoColors
			// the right half from x=150 is white.
			canvas.clipRect(borderWidth, borderWidth, width - borderWidth, height - borderWidth);
			canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
			borderWidth = Math.max(3, width / 50);
			canvas.clipRect(borderWidth, borderWidth, width - borderWidth, height - borderWidth);
			canvas.drawColor(borderColor, PorterDuff.Mode.SRC);
			
			if(style.innerTwoColors) {
				canvas.clipRect(width / 2, borderWidth, width - borderWidth, height - borderWidth);
				canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
			}
			// Restoring drops the stacked clips so later drawing on this canvas is not confined to
			// the inner frame.
			canvas.restore();
		}
	}

	public enum Style {
		WINDOW(0.75f, 2.245f, true), SMALL_WINDOW(0.75f, 3.311f, false), LAYER_WINDOW(0.66f, 2.439f, false);

		protected float screenWidthRel;
		protected float widthToHeightRatio;
		protected boolean innerTwoColors;
		
		private Style(float screenWidthRel, float widthToHeightRatio, boolean innerTwoColors) {
			this.screenWidthRel = screenWidthRel;
			this.widthToHeightRatio = widthToHeightRatio;
			this.innerTwoColors = innerTwoColors;
		}
		
		public final Point scaleToSize(int screenWidth) {
			// For a 1080-pixel screen, WINDOW gives width 810 and height 810 / 2.245 = 360 after
			// truncation.
			int width = (int)(screenWidth * screenWidthRel);
			int height = (int)(((float)width) / widthToHeightRatio);
			
			return new Point(width, height);
		}
	};

}
