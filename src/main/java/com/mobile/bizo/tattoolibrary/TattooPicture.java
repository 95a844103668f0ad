/*
 * Holds one placed picture and its editing state: a transform matrix, several adjustment values,
 * erase paths, a blur and a bounded undo stack, each mirrored into a TattooPropertyManager keyed
 * by pictureId. A picture is either built fresh from a bitmap, which clears the stored settings
 * and writes the restore key, name and flip flag, or rebuilt from those settings by reloading the
 * bitmap through its restore key. Setters update the field and persist it only while ready is
 * true, and push methods record the current value as an undo action. release frees the bitmaps and
 * blur resources and, when ready, clears the stored settings.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;

public final class TattooPicture
{
	private Context context;
	private String name;
	private int pictureId;
	private Bitmap bitmap;
	private TattooPropertyManager settings;
	/**
	 * The prefix names the source kind, "asset=", "file=" or "resource=", followed by the asset
	 * name, absolute path or resource id; restoreKeyOf builds it and the restoring constructor
	 * parses it.
	 */
	private String restoreKey;
	private boolean flipped;
	private Matrix matrix;
	private float scale;
	private float brightness;
	private float contrast;
	private int hue;
	private int tint;
	private float opacity;
	private float saturation;
	private float blurRadius;
	private EffectFragment.Mode mode = EffectFragment.Mode.MOVE;
	/**
	 * The last entry is the stroke being drawn; each commit appends a copy of it, so every entry
	 * holds all circles up to that commit.
	 */
	private LinkedList<Path> paths = new LinkedList<Path>();
	private LinkedList<UndoAction> undoStack = new LinkedList<UndoAction>();
	/**
	 * When true the bitmap is recycled directly on release; when false it is handed back to the
	 * tattoo memory pool.
	 */
	private boolean ownsBitmap;
	private Matrix invertMatrix = new Matrix();
	/**
	 * While false, setters and path methods change fields without writing to settings.
	 */
	private boolean ready = true;

	/**
	 * Unblurred copy of bitmap taken on the first blur; every blur reads from it and writes into
	 * bitmap, so radii never stack.
	 */
	private Bitmap blurBitmap;
	private RenderScript renderScript;
	private Allocation inAllocation;
	private Allocation outAllocation;
	private ScriptIntrinsicBlur blurScript;

	public TattooPicture(Context context, int pictureId)
	{
		// Held false until every stored value is loaded, so setters or path methods invoked during
		// restore do not write into the settings being read.
		ready = false;

		this.context = context;
		this.pictureId = pictureId;
		settings = new TattooPropertyManager(context, pictureId);
		name = settings.getName();
		restoreKey = settings.getRestoreKey();
		// The substring offsets are the prefix lengths 6, 5 and 9; for example "resource=42"
		// yields id 42, and a non-numeric id throws NumberFormatException.
		if (restoreKey.startsWith("asset="))
		{
			String name = restoreKey.substring(6);
			// The picture is loaded synchronously; the bitmap, and whether this object owns it,
			// are taken from the loaded picture.
			AssetPicture picture = new AssetPicture(context.getAssets(), name, "dummyName", true, 0, false, false);
			TattooLoadTask.loadTattoo(context, picture);
			bitmap = picture.getBitmap();
			ownsBitmap = picture.isFlagged();
		}
		else if (restoreKey.startsWith("file="))
		{
			File file = new File(restoreKey.substring(5));
			FilePicture picture = new FilePicture(file, "dummyName", true, 0, false, false);
			TattooLoadTask.loadTattoo(context, picture);
			bitmap = picture.getBitmap();
			ownsBitmap = picture.isFlagged();
		}
		else if (restoreKey.startsWith("resource="))
		{
			int id = Integer.parseInt(restoreKey.substring(9));
			ResourcePicture picture = new ResourcePicture(id, "dummyName", true, 0, false, false);
			TattooLoadTask.loadTattoo(context, picture);
			bitmap = picture.getBitmap();
			ownsBitmap = picture.isFlagged();
		}
		else
		{
			throw new IllegalArgumentException("This restoreKey is not supported");
		}

		if (bitmap == null)
		{
			throw new IllegalArgumentException("Bitmap cannot be restored, probably id is incorrect");
		}

		flipped = settings.isColored();

		// replays the saved erase operations onto this picture
		settings.replayPaths(this);
		matrix = settings.getMatrix();
		scale = settings.getTransparency();
		brightness = settings.getHeight();
		contrast = settings.getWidth();
		hue = settings.getMulColor();
		tint = settings.getAddColor();
		opacity = settings.getContrast();
		saturation = settings.getBrightness();
		blurRadius = settings.getBlur();
		// The second argument is the fresh default radius, so the bitmap is blurred only when the
		// stored radius differs from 0.01 by more than 0.3: a stored 0.5 blurs, while 0.2 does
		// not.
		blurIfChanged(blurRadius, 0.01f); // initialize prerendered blur bitmap
		mode = settings.getMode();
		undoStack = settings.getUndoList();

		ready = true;
	}

	public TattooPicture(Context context, int pictureId, String name, Bitmap bitmap, String restoreKey, boolean flipped, boolean ownsBitmap)
	{
		this.context = context;
		this.pictureId = pictureId;
		this.name = name;
		this.bitmap = bitmap;
		this.restoreKey = restoreKey;
		this.flipped = flipped;
		this.ownsBitmap = ownsBitmap;
		settings = new TattooPropertyManager(context, pictureId);

		// Defaults for a new picture; a null matrix also makes setMode skip transforming paths.
		matrix = null;
		scale = 0.8f;
		brightness = 1.0f;
		contrast = 1.0f;
		paths.clear();
		hue = 0xffffffff;
		tint = 0xff000000;
		opacity = 1.0f;
		saturation = 0.0f;
		blurRadius = 0.01f;
		undoStack.clear();
		// The stack starts with an add entry, so the first undo offered is the add itself.
		pushAddAction();

		// Prefs are cleared before the new values are written, so values left for the same
		// pictureId do not survive.
		settings.clearPrefs();
		settings.saveRestoreKey(restoreKey);
		settings.saveName(name);
		settings.saveColored(flipped);
	}

	public TattooPicture(Context context, int pictureId, AbstractPicture picture)
	{
		// The picture must already have its bitmap loaded.
		this(context, pictureId, picture.getName(), picture.getBitmap(), restoreKeyOf(picture), picture.isFlagOne(),
				picture.isFlagged());
	}

	/**
	 * Only these three subclasses can be rebuilt later; any other type throws, which fails
	 * construction.
	 */
	private static String restoreKeyOf(AbstractPicture picture)
	{
		if (picture instanceof AssetPicture)
		{
			return "asset=" + ((AssetPicture) picture).getAssetName();
		}
		else if (picture instanceof FilePicture)
		{
			return "file=" + ((FilePicture) picture).getFile().getAbsolutePath();
		}
		else if (picture instanceof ResourcePicture)
		{
			return "resource=" + ((ResourcePicture) picture).getResourceId();
		}
		else
		{
			throw new IllegalArgumentException("This subclass of AbstractPicture is not supported");
		}
	}

	public final int getPictureId()
	{
		return pictureId;
	}

	public final String getName()
	{
		return name;
	}

	public final Bitmap getBitmap()
	{
		return bitmap;
	}

	public final boolean isOwnsBitmap()
	{
		return ownsBitmap;
	}

	public final String getRestoreKey()
	{
		return restoreKey;
	}

	public final boolean isFlipped()
	{
		return flipped;
	}

	public final Matrix getMatrix()
	{
		return matrix;
	}

	public final void setMatrix(Matrix matrix)
	{
		// Stores the reference, not a copy, so later in-place changes to the passed matrix show up
		// here but reach settings only on the next save.
		this.matrix = matrix;

		if (ready)
		{
			settings.saveMatrix(matrix);
		}
	}

	public final void pushMatrixAction()
	{
		// Copied so later in-place changes to matrix do not alter the recorded undo state.
		addAction(new PositionUndo(new Matrix(matrix)));
	}

	public final float getScale()
	{
		return scale;
	}

	public final void setScale(float scale)
	{
		this.scale = scale;

		if (ready)
		{
			settings.saveTransparency(scale);
		}
	}

	public final void pushScaleAction()
	{
		addAction(new TransparencyUndo(scale));
	}

	public final void pushResetAction()
	{
		addAction(new FlipVerticalUndo());
	}

	public final void pushClearAction()
	{
		addAction(new FlipHorizontalUndo());
	}

	public final float getBrightness()
	{
		return brightness;
	}

	public final float getContrast()
	{
		return contrast;
	}

	public final void setBrightness(float brightness)
	{
		this.brightness = brightness;

		if (ready)
		{
			settings.saveHeight(brightness);
		}
	}

	public final void pushBrightnessAction()
	{
		addAction(new HeightUndo(brightness));
	}

	public final void setContrast(float contrast)
	{
		this.contrast = contrast;

		if (ready)
		{
			settings.saveWidth(contrast);
		}
	}

	public final void pushContrastAction()
	{
		addAction(new WidthUndo(contrast));
	}

	public final int getHue()
	{
		return hue;
	}

	public final int getTint()
	{
		return tint;
	}

	public final void setColor(int hue, int tint)
	{
		this.hue = hue;
		this.tint = tint;

		if (ready)
		{
			settings.saveMulColor(hue);
			settings.saveAddColor(tint);
		}
	}

	public final void pushColorAction()
	{
		addAction(new ColorUndo(hue, tint));
	}

	public final float getOpacity()
	{
		return opacity;
	}

	public final void setOpacity(float opacity)
	{
		this.opacity = opacity;

		if (ready)
		{
			settings.saveContrast(opacity);
		}
	}

	public final void pushOpacityAction()
	{
		addAction(new ContrastUndo(opacity));
	}

	public final float getSaturation()
	{
		return saturation;
	}

	public final void setSaturation(float saturation)
	{
		this.saturation = saturation;

		if (ready)
		{
			settings.saveBrightness(saturation);
		}
	}

	public final void pushSaturationAction()
	{
		addAction(new BrightnessAction(saturation));
	}

	public final float getBlurRadius()
	{
		return blurRadius;
	}

	public final void setBlurRadius(float blurRadius)
	{
		// The field and bitmap change only when the new radius differs from the current one by
		// more than 0.3, yet the requested radius is still saved. For example, from 1.0, setting
		// 1.2 saves 1.2 but keeps 1.0 and the current blur, while 1.5 re-blurs.
		if (blurIfChanged(blurRadius, this.blurRadius))
		{
			this.blurRadius = blurRadius;
		}

		if (ready)
		{
			settings.saveBlur(blurRadius);
		}
	}

	private boolean blurIfChanged(float blurRadius, float selectedBlurRadius)
	{
		if (Math.abs(blurRadius - selectedBlurRadius) > 0.3f)
		{
			if (blurBitmap == null)
			{
				// getConfig can return null, so ARGB_8888 is the fallback for the mutable copy.
				Bitmap.Config cfg = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
				blurBitmap = bitmap.copy(cfg, true);
			}
			if (blurBitmap != null)
			{
				try
				{
					// The RenderScript objects are created once and reused; the input allocation
					// is bound to blurBitmap, so each blur starts from the unblurred copy.
					if (blurBitmap != null && renderScript == null)
					{
						renderScript = RenderScript.create(context);
						inAllocation = Allocation.createFromBitmap(renderScript, blurBitmap);
						outAllocation = Allocation.createTyped(renderScript, inAllocation.getType());
						blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
						blurScript.setInput(inAllocation);
					}

					blurScript.setRadius(blurRadius);
					blurScript.forEach(outAllocation);
					// The result overwrites the displayed bitmap in place.
					outAllocation.copyTo(bitmap);
				}
				catch (RSRuntimeException e)
				{
					// A RenderScript failure is only logged; the method still returns true, so
					// setBlurRadius still updates its field.
					Log.e("TattooLoadTask", "Blur failed", e);
				}
			}

			return true;
		}

		return false;
	}

	public final void pushBlurAction()
	{
		addAction(new BlurAction(blurRadius));
	}

	public final void pushAddAction()
	{
		addAction(new AddAction());
	}

	public final void undoStroke()
	{
		// At least one path is kept, so currentPath keeps a live stroke; removing the last entry
		// reverts to the previous snapshot.
		if (paths.size() > 1)
		{
			paths.removeLast();
		}

		if (ready)
		{
			settings.appendUndoErase();
		}
	}

	public final void commitStroke()
	{
		// The list is trimmed to 50 before adding, so at most 51 paths are kept.
		while (paths.size() > 50)
		{
			paths.removeFirst();
		}

		paths.addLast(new Path(currentPath()));
		// This push goes onto undoStack directly rather than through addAction, so the 50-entry
		// trim is not applied here.
		undoStack.add(new EraseUndo());

		if (ready)
		{
			settings.appendSaveErase();
		}
	}

	public final Path currentPath()
	{
		// Creates the first path lazily, so callers always get a path.
		if (paths.isEmpty())
		{
			paths.addLast(new Path());
		}

		return paths.getLast();
	}

	public final void addCircle(float x, float y, float radius)
	{
		currentPath().addCircle(x, y, radius, Path.Direction.CW);

		if (ready)
		{
			settings.appendErase(x, y, radius);
		}
	}

	public final void clearPaths()
	{
		paths.clear();

		if (ready)
		{
			settings.appendClearErases();
		}
	}

	public final EffectFragment.Mode getMode()
	{
		return mode;
	}

	public final void setMode(EffectFragment.Mode mode)
	{
		if (matrix != null)
		{
			Matrix transform = null;
			// Entering ERASE maps the paths through matrix and leaving it maps them back with the
			// inverse; any other change, including the same mode again, leaves transform null and
			// the paths untouched.
			if (this.mode == EffectFragment.Mode.MOVE && mode == EffectFragment.Mode.ERASE)
			{
				transform = matrix;
			}
			else if (this.mode == EffectFragment.Mode.ERASE && mode == EffectFragment.Mode.MOVE)
			{
				matrix.invert(invertMatrix);
				transform = invertMatrix;
			}

			transformPaths(transform);
		}

		this.mode = mode;

		if (ready)
		{
			settings.saveMode(mode);
		}
	}

	public final void transformPaths(Matrix transform)
	{
		if (transform != null)
		{
			for (Path p : paths)
			{
				p.transform(transform);
			}

			if (ready)
			{
				settings.appendTransformAllPaths(transform);
			}
		}
	}

	private void addAction(UndoAction undoAction)
	{
		// Trims, then adds: the stack holds at most 51 actions, and the oldest are dropped first.
		while (undoStack.size() > 50)
		{
			undoStack.removeFirst();
		}

		undoStack.addLast(undoAction);
	}

	public final UndoAction popAction()
	{
		// Returns null when the stack is empty.
		return hasActions() ? undoStack.removeLast() : null;
	}

	public final boolean hasActions()
	{
		return !undoStack.isEmpty();
	}

	public final String getUndoLabel(Context context)
	{
		return undoStack.isEmpty() ? null : context.getString(undoStack.getLast().getUndoLabelRes());
	}

	public final void reapplyAll()
	{
		// Re-runs each setter with its current value so all state is written to settings while
		// ready; setBlurRadius gets an unchanged radius, so no re-blur happens.
		settings.saveRestoreKey(restoreKey);
		setMatrix(matrix);
		setScale(scale);
		setBrightness(brightness);
		setContrast(contrast);
		setColor(hue, tint);
		setOpacity(opacity);
		setSaturation(saturation);
		setBlurRadius(blurRadius);
		settings.saveMode(mode);
		settings.saveUndoList(undoStack);
	}

	public final void release()
	{
		context = null;

		if (bitmap != null)
		{
			// Owned bitmaps are recycled; any other bitmap goes back to the shared tattoo memory
			// pool.
			if (ownsBitmap)
			{
				bitmap.recycle();
			}
			else
			{
				MainActivity.getTattooMemoryPool().recyclePoolItem(bitmap);
			}
		}

		if (blurBitmap != null)
		{
			blurBitmap.recycle();
			blurBitmap = null;
		}

		if (renderScript != null)
		{
			// Destroy errors are swallowed so release continues on to the remaining resources.
			try
			{
				renderScript.destroy();
			}
			catch (Throwable t)
			{
			}
			renderScript = null;
		}

		if (inAllocation != null)
		{
			try
			{
				inAllocation.destroy();
			}
			catch (Throwable t)
			{
			}
			inAllocation = null;
		}

		if (outAllocation != null)
		{
			try
			{
				outAllocation.destroy();
			}
			catch (Throwable t)
			{
			}
			outAllocation = null;
		}

		if (blurScript != null)
		{
			try
			{
				blurScript.destroy();
			}
			catch (Throwable t)
			{
			}
			blurScript = null;
		}

		if (ready)
		{
			settings.clearPrefs();
		}
	}
}
