/*
 * Builds the app's list of tattoo categories on a background thread started at construction. It
 * reads categories from bundled assets, merges in extra categories, pictures and tag names from
 * ExtraTattoosContentHelper, and adds optional promotion and custom categories. The worker fills
 * categories, tagsByName and pictureNames and then clears parsingThread; the synchronized getters
 * join that thread first, so callers block until parsing ends. Asset folders are read through an
 * index file or, if that fails, a directory listing, and each picture's metadata comes from its
 * file name. Custom tattoos are PNG files in a private directory, and new ones are inserted into
 * the custom category through addCustomPicture.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

import com.mobile.bizo.memePhoto.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ExtraContentCache {
	//handling category objects
	protected List<TattooCategory> categories;
	/**
	 * Maps a tag name to its localized name, built from picture keys that have a "tag_" string
	 * resource plus tags loaded from the extra content.
	 */
	protected Map<String, LocalizedName> tagsByName;
	/**
	 * Non-null while parsing runs; the worker sets it back to null as its last step, and the
	 * getters use that to decide whether to join.
	 */
	protected Thread parsingThread;
	protected Context context;
	/**
	 * Sorts pictures by descending sample size, with nulls after non-null items; e.g. sample sizes
	 * 2 and 5 give 5 - 2 = 3, so the size-5 picture comes first. The casts assume every loader is
	 * an AbstractPicture.
	 */
	protected Comparator<ThumbnailLoader> pictureOrder = new Comparator<ThumbnailLoader>() {
		@Override
		public int compare(ThumbnailLoader lhs, ThumbnailLoader rhs) {
			AbstractPicture l = (AbstractPicture) lhs;
			AbstractPicture r = (AbstractPicture) rhs;
			//most samples first
			return r == null ? -1 : l == null ? 1 : r.getSampleSize() - l.getSampleSize();
		}
	};
	/**
	 * Holds the names of asset pictures only, because it is copied before extra pictures are
	 * merged in.
	 */
	protected Set<String> pictureNames;
	/**
	 * Sorts by descending order value, with nulls last; compare(10, 3) gives 3 - 10 = -7, so order
	 * 10 comes first.
	 */
	protected Comparator<TattooCategory> categoryOrder = new Comparator<TattooCategory>() {
		@Override
		public int compare(TattooCategory lhs, TattooCategory rhs) {
			//biggest order first
			return rhs == null ? -1 : lhs == null ? 1 : rhs.getOrder() - lhs.getOrder();
		}
	};
	/**
	 * Null when RenderScript is unsupported; addCustomPicture relies on its first entry being the
	 * create-tattoo item.
	 */
	protected TattooCategory customCategory;

	public ExtraContentCache(Context context) {
		this.context = context;
		// Parsing starts at once, so the first call to any getter may block until the worker
		// finishes.
		startLoading();
	}

	public synchronized void startLoading() {
		// A call while a parse is running does nothing; once the worker has cleared the field, a
		// call starts a fresh parse that replaces all fields.
		if(parsingThread == null) {
			parsingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					//read categories from assets folder
					categories = parseAssetCategories();

					final Set<String> assetPictureNames = new HashSet<String>();
					for(TattooCategory cat : categories)
						for(ThumbnailLoader t : cat.getThumbnailLoaders())
							assetPictureNames.add(((AbstractPicture) t).getName());
					// A copy, so the extra-picture names added to assetPictureNames below do not
					// show up in pictureNames.
					pictureNames = new HashSet<String>(assetPictureNames);

					//read extra categories and pictures from file
					final ExtraTattoosContentHelper ettCtrler = new ExtraTattoosContentHelper();
					TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
					// Labels are merged before extra pictures because pictures are attached by
					// category name, and a category that only the labels add would otherwise get
					// none.
					mergeCategories(categories, ettCtrler.loadLabels(app));
					Map<String, List<AbstractPicture>> extraPictures = ettCtrler.loadCategories(app);
					for(TattooCategory cat : categories) {
						List<AbstractPicture> catExtraPictures = extraPictures.get(cat.getName());
						// Categories with no extra pictures keep their existing asset sort.
						if(catExtraPictures == null || catExtraPictures.isEmpty())
							continue;

						for(AbstractPicture pic : catExtraPictures) {
							//ETT pictures names may overlap Asset pictures names
							if(!assetPictureNames.contains(pic.getName())) {
								// Recording the name here also drops any later extra picture with
								// the same name, so each name appears once across all categories.
								assetPictureNames.add(pic.getName());
								cat.addThumbnailLoaders(new ThumbnailLoader[] {pic});
							}
						}
						// Re-sorts so merged pictures take their place by sample size.
						Collections.sort(cat.getThumbnailLoaders(), pictureOrder);
					}

					//read tags
					tagsByName = buildTagMap(categories, ettCtrler.loadTags(app));

					boolean promotionCategoryExists = false;
					// The promotion category holds up to four randomly picked non-recyclable
					// pictures. The pick is stored through ContentCounter and redone only when the
					// update flag is set, so it stays the same between runs.
					if(PromotionScheduler.isPromotionActive(context)) {
						TattooCategory promotionCategory = new TattooCategory("promotion", R.string.category_promotion, R.drawable.category_promotion);
						promotionCategory.unlock(true);

						if(ContentCounter.isPromotionTattoosUpdateNeeded(context)) {
							List<String> tattooNames = new LinkedList<String>();

							for(TattooCategory cat : categories)
								for(ThumbnailLoader t : cat.getThumbnailLoaders()) {
									AbstractPicture tattoo = (AbstractPicture) t;
									if(!tattoo.isRecyclable()) {
										tattooNames.add(tattoo.getName());
									}
								}

							Collections.shuffle(tattooNames);
							int maxPromotionTattoos = 4;
							// E.g. 10 candidates give subList(0, 4), and 2 candidates keep both.
							tattooNames = tattooNames.subList(0, Math.min(maxPromotionTattoos, tattooNames.size()));

							ContentCounter.setPromotionTattoos(context, tattooNames.toArray(new String[tattooNames.size()]));
							ContentCounter.setPromotionTattoosUpdateNeeded(context, false);
						}

						// Pictures are matched back by name across every category, so a stored
						// name that no longer exists is ignored; the HashSet gives the added
						// pictures no particular order.
						Set<String> promotionTattoosNames = ContentCounter.getPromotionTattoos(context);
						Set<ThumbnailLoader> promotionTattoos = new HashSet<ThumbnailLoader>();
						for(TattooCategory cat : categories)
							for(ThumbnailLoader t : cat.getThumbnailLoaders()) {
								AbstractPicture tattoo = (AbstractPicture) t;
								if(promotionTattoosNames.contains(tattoo.getName())) {
									promotionTattoos.add(tattoo);
								}
							}

						promotionCategory.addThumbnailLoaders(promotionTattoos.toArray(new ThumbnailLoader[] {}));

						// An empty promotion category is not added, and promotionCategoryExists
						// stays false.
						if(!promotionCategory.getThumbnailLoaders().isEmpty()) {
							categories.add(promotionCategory);
							promotionCategoryExists = true;
						}
					}

					// Drops empty categories; this runs before the custom category is added, so
					// the custom category stays even with no files.
					Iterator<TattooCategory> it = categories.iterator();
					while(it.hasNext()) {
						TattooCategory cat = it.next();
						if(cat.getThumbnailLoaders().isEmpty())
							it.remove();
					}

					TattooLibraryApp app2 = (TattooLibraryApp) context.getApplicationContext();
					customCategory = null;
					if(app2.isRenderScriptSupported()) {
						final TattooCategory customCat = new TattooCategory("custom", R.string.category_custom, R.drawable.category_custom);
						File[] customFiles = ExtraContentCache.getCustomTattoosDir(context).listFiles();
						// listFiles gives null when the directory cannot be listed; the category
						// is then still added, holding only the create item added later.
						if(customFiles != null) {
							// Sorts by descending name; since names carry a yyyyMMdd'T'HHmmss
							// stamp, the newest custom tattoos come first.
							Arrays.sort(customFiles, new Comparator<File>() {
								@Override
								public int compare(File lhs, File rhs) {
									return rhs.getName().compareTo(lhs.getName());
								}
							});

							// Only files with the "custom_" prefix become pictures.
							for(File f : customFiles)
								if(f.getName().startsWith("custom_"))
									customCat.addThumbnailLoaders(new ThumbnailLoader[] {new FilePicture(f, f.getName(), true, 0, true, false)});
						}

						customCategory = customCat;
						categories.add(customCategory);
					}

					checkLastPicture(categories, promotionCategoryExists);

					// The create-tattoo item goes in at index 0 after all other steps, which is
					// why addCustomPicture inserts new files at index 1.
					if(customCategory != null) {
						DefaultTextItem del = new DefaultTextItem(R.drawable.create_tattoo, "custom", context.getString(R.string.create_tattoo_label));
						customCategory.getThumbnailLoaders().add(0, del);
					}

					for(TattooCategory t : categories)
						t.setFallbackResId(R.drawable.category_fallback);
					// Cleared only after every field is set; the getters join the thread while
					// this is non-null.
					parsingThread = null;
				}

				// Overlays label data onto categories by name: a known category takes order,
				// subtitle, image path and names from the source, and an unknown one is added only
				// if it has a localized name. The list is then sorted by categoryOrder, which
				// fixes the category order used by every later step.
				private void mergeCategories(List<TattooCategory> into, List<TattooCategory> from) {
					Map<String, TattooCategory> categoriesByName = new HashMap<String, TattooCategory>();

					for(TattooCategory c : into)
						categoriesByName.put(c.getName(), c);

					for(TattooCategory source : from)
						if(!categoriesByName.containsKey(source.getName())) {
							if(source.getLocalizedName(context) != null) {
								into.add(source);
								categoriesByName.put(source.getName(), source);
							}
						} else {
							TattooCategory target = categoriesByName.get(source.getName());

							target.setOrder(source.getOrder());
							target.setSubtitle(source.getSubtitle());
							target.setImagePath(source.getImagePath());
							target.setNames(source.getNames());
						}
					Collections.sort(into, categoryOrder);
				}

				private void checkLastPicture(List<TattooCategory> assetCategories, boolean promotionCategoryExists) {
					AbstractPicture last = null;
					int c = assetCategories.size() - (promotionCategoryExists ? 2 : 1);
					while(c >= 0){
						List<ThumbnailLoader> l = assetCategories.get(c).getThumbnailLoaders();
						if(!l.isEmpty()){
							last = (AbstractPicture) l.get(l.size() - 1);
							break;
						} else c--;
					}

					if(last != null)
						for(int i = 0; i < assetCategories.size() - (promotionCategoryExists ? 1 : 0); i++)
							for(ThumbnailLoader t : assetCategories.get(i).getThumbnailLoaders()) {
							}
				}

				// Starts from tags used by any picture that have a "tag_<tag>" string resource
				// (getIdentifier returns 0 when none exists). It then adds loaded tags not yet
				// present and copies the loaded names onto those that are, so loaded names
				// override the resource ones.
				private Map<String, LocalizedName> buildTagMap(List<TattooCategory> into, List<LocalizedName> from) {
					Map<String, LocalizedName> tagMap = new HashMap<String, LocalizedName>();
					Set<String> presentTags = collectTagNames(into);

					for(String tag : presentTags) {
						int tagResId = context.getResources().getIdentifier("tag_" + tag, "string", context.getPackageName());
						if(tagResId != 0)
							tagMap.put(tag, new LocalizedName(tag, tagResId));
					}

					for(LocalizedName source : from)
						if(!tagMap.containsKey(source.getName()))
							tagMap.put(source.getName(), source);
						else {
							LocalizedName target = tagMap.get(source.getName());
							target.setNames(source.getNames());
						}

					return tagMap;
				}

				// Runs after the merge, so it gathers the keys of both asset and extra pictures.
				private Set<String> collectTagNames(List<TattooCategory> categories) {
					Set<String> usedTags = new HashSet<String>();

					for(TattooCategory category : categories)
						for(ThumbnailLoader pic : category.getThumbnailLoaders())
							usedTags.addAll(((AbstractPicture) pic).getKeys());

					return usedTags;
				}
			});
			parsingThread.start();
		}
	}

	/**
	 * Each entry in the tattoos asset folder is a category folder. Entries are sorted by name so a
	 * numeric prefix sets the initial order, and transparent_tattoo.png is skipped because it sits
	 * in the same folder. An IOException is rethrown as IllegalArgumentException.
	 */
	private List<TattooCategory> parseAssetCategories() {
		long time = System.nanoTime();
		List<TattooCategory> assetTattoos = new ArrayList<TattooCategory>();
		String folder = "tattoos";
		try {
			if(false)
				throw (IOException) null;
			String[] fileList = readIndexFile(folder);

			Arrays.sort(fileList);

			for(String categoryBase : fileList)
				if(!"transparent_tattoo.png".equals(categoryBase))
					assetTattoos.add(loadCategory(folder, categoryBase));

		} catch (IOException e) {
			throw new IllegalArgumentException("Error while getting pictures' paths", e);
		}
		// Dividing the nanoTime difference by 1,000,000 gives milliseconds.
		Log.i("test", "parsing assets time=" + (System.nanoTime() - time) / 1000000 + " ms");

		return assetTattoos;
	}

	/**
	 * The category name is the text after the first underscore, e.g. "03_animals" gives "animals".
	 * Title, icon, subtitle and priority come from resources named after it; a missing resource
	 * yields id 0, a null subtitle, or no change to the order.
	 */
	private TattooCategory loadCategory(String basePath, String categoryBase) {
		String categoryName = categoryBase.split("_", 2)[1];

		//categoryNames
		Integer categoryOrder = null;
		String localizedSuffix = "category_" + categoryName;
		Log.i("test", "categoryName=" + categoryName);
		int categoryTitle = context.getResources().getIdentifier(localizedSuffix, "string", context.getPackageName());
		int iconResId = context.getResources().getIdentifier(localizedSuffix, "drawable", context.getPackageName());

		//link
		int subTitleIdentifier = context.getResources().getIdentifier("categoryLink_" + categoryName, "string", context.getPackageName());
		String subTitle = subTitleIdentifier != 0 ? context.getResources().getString(subTitleIdentifier) : null;

		//priority
		int priorityIdentifier = context.getResources().getIdentifier("categoryPriority_" + categoryName, "string", context.getPackageName());
		if(priorityIdentifier != 0)
			try {
				// A priority that is not an integer is logged, and the category keeps its default
				// order.
				categoryOrder = Integer.parseInt(context.getResources().getString(priorityIdentifier));
			} catch (NumberFormatException nfe) {
				Log.e("PicturesManager", "Failed to parse priority for category " + categoryName);
			}

		//thumbnailLoaders
		TattooCategory assetTattoos = new TattooCategory(categoryName, categoryTitle, iconResId);
		assetTattoos.setSubtitle(subTitle);
		if(categoryOrder != null)
			assetTattoos.setOrder(categoryOrder);

		// Free pictures come from the "free" subfolder and pro ones from "pro"; both are merged
		// and sorted together.
		String subfolder = basePath + File.separator + categoryBase;
		List<AbstractPicture> thumbnailLoaders = loadPictures(subfolder + File.separator + "free", true);
		thumbnailLoaders.addAll(loadPictures(subfolder + File.separator + "pro", false));
		Collections.sort(thumbnailLoaders, pictureOrder);

		//set install dates for new tattoos
		ContentCounter.markNewTattooInstallDates(context, thumbnailLoaders);

		assetTattoos.addThumbnailLoaders(thumbnailLoaders.toArray(new AbstractPicture[thumbnailLoaders.size()]));
		return assetTattoos;
	}

	/**
	 * Decodes metadata from file names of the form order_name_type[_new][_key...].ext; e.g.
	 * "12_rose_color_new_flower.png" gives order 12, name "rose", color true, isNew true and key
	 * "flower". A name needs at least three parts and a numeric first part, otherwise parsing
	 * throws.
	 */
	private List<AbstractPicture> loadPictures(String path, boolean free) {
		String[] pictureNames = readIndexFile(path);
		List<AbstractPicture> result = new ArrayList<AbstractPicture>(pictureNames.length);

		for(String tattooFile : pictureNames) {
			String cutExtension = tattooFile.substring(0, tattooFile.lastIndexOf("."));
			String[] fileNameUnderscored = cutExtension.split("_");

			int order = Integer.parseInt(fileNameUnderscored[0]);
			String pictureName = fileNameUnderscored[1];
			boolean color = "color".equalsIgnoreCase(fileNameUnderscored[2]);
			boolean isNew = fileNameUnderscored.length > 3 && "new".equalsIgnoreCase(fileNameUnderscored[3]);

			AbstractPicture loader = new AssetPicture(context.getAssets(), path + File.separator + tattooFile, pictureName, free, order, color, isNew);
			// Keys start after the optional "new" marker, so "12_rose_line_flower.png" has key
			// "flower" and isNew false.
			for(int i = isNew ? 4 : 3; i < fileNameUnderscored.length; i++)
				loader.getKeys().add(fileNameUnderscored[i]);
			result.add(loader);
		}
		return result;
	}

	/**
	 * Reads one entry per line from the folder's "index" asset; if opening or reading fails, it
	 * lists the folder instead. It returns null only when that listing fails too.
	 */
	private String[] readIndexFile(String directoryPath) {
		String[] fileList = null;
		List<String> list = new ArrayList<String>();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(context.getAssets().open(directoryPath + File.separator + "index")));
			String line;
			while((line = r.readLine()) != null)
				list.add(line);
		} catch (IOException ie) {
			list = listAssetNames(directoryPath);
		} finally {
			if(r != null)
				try {
					r.close();
				} catch (IOException ie) {}
		}

		if(list != null)
			fileList = list.toArray(new String[list.size()]);
		return fileList;
	}

	/**
	 * Lists the asset folder without the index file itself; a null or empty listing gives an empty
	 * list, and an IOException gives null.
	 */
	private List<String> listAssetNames(String directoryPath) {
		List<String> assets = null;
		try {
			String[] fileList = context.getAssets().list(directoryPath);
			assets = new ArrayList<String>();
			if(fileList != null && fileList.length > 0)
				for(String s : fileList)
					if(!"index".equals(s))
						assets.add(s);
		} catch (IOException e) {
			assets = null;
		}

		return assets;
	}

	/**
	 * Blocks until the worker ends; if the join is interrupted, the error is logged and the field
	 * is returned as it stands, possibly null.
	 */
	public synchronized List<TattooCategory> getCategories() {
		if(parsingThread != null)
			try {
				parsingThread.join();
			} catch (Throwable e) {
				Log.e("PicturesManager", "Error while joining parsing thread", e);
			}
		return categories;
	}

	/**
	 * Uses the same join-then-return steps as getCategories.
	 */
	public synchronized Map<String, LocalizedName> getTags() {
		if(parsingThread != null)
			try {
				parsingThread.join();
			} catch (Throwable e) {
				Log.e("PicturesManager", "Error while joining parsing thread", e);
			}

		return tagsByName;
	}

	/**
	 * Uses the same join-then-return steps as getCategories.
	 */
	public synchronized Set<String> getPictureNames() {
		if(parsingThread != null)
			try {
				parsingThread.join();
			} catch (Throwable e) {
				Log.e("PicturesManager", "Error while joining parsing thread", e);
			}
		return pictureNames;
	}

	/**
	 * Builds a new picture on each call for the asset that parseAssetCategories skips.
	 */
	public AbstractPicture getTransparentPicture() {
		AbstractPicture transparent = null;
		transparent = new AssetPicture(context.getAssets(), "tattoos" + File.separator + "transparent_tattoo.png", "transparent", true, 0, false, false);
		return transparent;
	}

	/**
	 * Inserts at index 1, behind the create-tattoo item at 0 and ahead of older files, matching
	 * the newest-first sort. Returns false when there is no custom category or it is empty, e.g.
	 * before parsing has added it; this method does not wait for parsing.
	 */
	public boolean addCustomPicture(File f) {
		boolean result = true;
		FilePicture customTattoo = new FilePicture(f, f.getName(), true, 0, true, false);

		if(customCategory != null && customCategory.getThumbnailLoaders().size() > 0)
			customCategory.getThumbnailLoaders().add(1, customTattoo);
		else
			result = false;

		return result;
	}

	public static File newCustomTattooFile(Context context) {
		// Locale.US keeps the stamp's digits ASCII, so "custom_<yyyyMMdd>T<HHmmss>.png" names sort
		// by time in the descending name sort used at load.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
		String fileName = "custom_" + format.format(new Date()) + ".png";
		return new File(getCustomTattoosDir(context), fileName);
	}

	/**
	 * mkdirs runs on every call so the directory exists before it is listed or written; its result
	 * is not checked.
	 */
	private static File getCustomTattoosDir(Context context) {
		File customTattoosDir = new File(context.getFilesDir(), "customTattoos");
		customTattoosDir.mkdirs();

		return customTattoosDir;
	}
}
