package com.nornera.android.ads.private_;

import android.content.Context;
import android.graphics.Rect;

import com.nornera.android.core.models.Size;
import com.nornera.android.core.util.MetricsUtils;

/**
 * Holds the measures of a view in px together with their values in dips:
 * size, rect, max rect and bounds.
 */
public class ViewMetrics {

  private final Context context;

  /**
   * Size in px
   */
  private final Size pxSize;

  /**
   * Size in dips
   */
  private final Size dipSize;

  /**
   * Rect in px
   */
  private final Rect pxRect;

  /**
   * Rect in dips
   */
  private final Rect dipRect;

  /**
   * Max rect in px
   */
  private final Rect pxMaxRect;

  /**
   * Max rect in dips
   */
  private final Rect dipMaxRect;

  /**
   * Bounds in px
   */
  private final Rect pxBounds;

  /**
   * Bounds in dips
   */
  private final Rect dipBounds;

  public ViewMetrics(Context context) {
    // The application context is kept so a long-lived instance does not hold an Activity.
    this.context = context.getApplicationContext();

    this.pxSize = new Size();
    this.dipSize = new Size();
    this.pxRect = new Rect();
    this.dipRect = new Rect();
    this.pxMaxRect = new Rect();
    this.dipMaxRect = new Rect();
    this.pxBounds = new Rect();
    this.dipBounds = new Rect();
  }

  /**
   * Set the size value in px
   */
  public void setSize(int width, int height) {
    // Each setter stores the px value and recomputes the dip copy, so the pair stays in step.
    // Skipping the conversion would leave stale dips.
    pxSize.set(width, height);
    MetricsUtils.pxToDip(context, pxSize, dipSize);
  }

  /**
   * Get the size value in px
   */
  public Size getSize() {
    // Returns the internal mutable Size. Changing it does not update the dip copy.
    return pxSize;
  }

  /**
   * Get the size value in dip
   */
  public Size getDipSize() {
    return dipSize;
  }

  /**
   * Set the rect value in px
   */
  public void setRect(Rect rect) {
    // The rect is copied into the field, so later changes to the caller's Rect do not leak in.
    pxRect.set(rect);
    MetricsUtils.pxToDip(context, rect, dipRect);
  }

  /**
   * Get the rect value in px
   */
  public Rect getRect() {
    return pxRect;
  }

  /**
   * Get the rect value in dip
   */
  public Rect getDipRect() {
    return dipRect;
  }

  /**
   * Set the max rect value in px
   */
  public void setMaxRect(Rect rect) {
    pxMaxRect.set(rect);
    MetricsUtils.pxToDip(context, rect, dipMaxRect);
  }

  /**
   * Get the max rect value in px
   */
  Rect getMaxRect() {
    return pxMaxRect;
  }

  /**
   * Get the max rect value in dips.
   */
  public Rect getDipMaxRect() {
    return dipMaxRect;
  }

  /**
   * Set the bounds value in px
   */
  public void setBounds(Rect rect) {
    pxBounds.set(rect);
    MetricsUtils.pxToDip(context, rect, dipBounds);
  }

  /**
   * get the bounds value in px
   */
  Rect getBounds() {
    return pxBounds;
  }

  /**
   * Get the bounds value in dips.
   */
  public Rect getDipBounds() {
    return dipBounds;
  }

  /**
   * Copies by re-running the setters, so the dip values are recomputed from the px values rather
   * than copied. Size values are cast to int, which truncates any fraction.
   */
  public ViewMetrics copy() {
    ViewMetrics viewMetrics = new ViewMetrics(context);
    viewMetrics.setSize((int) getSize().width, (int) getSize().height);
    viewMetrics.setRect(getRect());
    viewMetrics.setBounds(getBounds());
    viewMetrics.setMaxRect(getMaxRect());
    return viewMetrics;
  }

  /**
   * Equality covers the context and all sixteen px/dip values. It must stay consistent with
   * hashCode below.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ViewMetrics that = (ViewMetrics) o;

    if (!context.equals(that.context)) return false;
    if (!pxSize.equals(that.pxSize)) return false;
    if (!dipSize.equals(that.dipSize)) return false;
    if (!pxRect.equals(that.pxRect)) return false;
    if (!dipRect.equals(that.dipRect)) return false;
    if (!pxMaxRect.equals(that.pxMaxRect)) return false;
    if (!dipMaxRect.equals(that.dipMaxRect)) return false;
    if (!pxBounds.equals(that.pxBounds)) return false;
    return dipBounds.equals(that.dipBounds);

  }

  @Override public int hashCode() {
    int result = context.hashCode();
    result = 31 * result + pxSize.hashCode();
    result = 31 * result + dipSize.hashCode();
    result = 31 * result + pxRect.hashCode();
    result = 31 * result + dipRect.hashCode();
    result = 31 * result + pxMaxRect.hashCode();
    result = 31 * result + dipMaxRect.hashCode();
    result = 31 * result + pxBounds.hashCode();
    result = 31 * result + dipBounds.hashCode();
    return result;
  }
}
