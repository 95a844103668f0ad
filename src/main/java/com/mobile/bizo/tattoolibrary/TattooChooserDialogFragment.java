/*
 * Shows a full-screen, searchable grid of pictures grouped under category headers, with a side
 * drawer and tabs for jumping to a category. The nested adapter flattens the categories and their
 * pictures into one list, builds a tag index from localized names, and narrows the list by tag
 * prefix on each search. onCreateView wires the adapter, the span lookup, the drawer, the search
 * field and the tabs. While binding, the adapter reports the first category on screen, and that
 * category's tab is highlighted. onDestroyView undoes the setup: it detaches the config listener
 * and returns the pooled thumbnails.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NotAvailableException;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dialog fragment whose host must implement TattooChooserListener, which onAttach checks.
 * onCreateView also casts the host to MainActivity.
 */
public final class TattooChooserDialogFragment extends BaseDialogFragment {
	/**
	 * onTattooSelected is called only for pictures whose isValid returns true.
	 */
	public interface TattooChooserListener {
		void onTattooSelected(TattooChooserDialogFragment fragment, AbstractPicture tattoo, TattooCategory category);
		void onBuyAllClicked();
	}
	
	/** Report dialog opened from the grid, dismissed in onDestroyView. */
	protected static AlertDialog dialog;

	/**
	 * Created in onCreateView and set to null in onDestroyView, so callbacks that can run later
	 * check it for null.
	 */
	protected TattooGridAdapter adapter;
	protected TattooChooserListener listener;
	/**
	 * The search box. Selecting a tab or a drawer entry clears it, and that re-filters the grid to
	 * the full list.
	 */
	protected TextView searchField;
	protected RecyclerView tattooGrid;
	protected TattooChooserDrawer drawer;

	private ViewGroup buyAllContainer;
	private View buyAllButton;
	private ViewGroup tabContainer;
	private View drawerButton;
	/**
	 * The tab with no category key. selectCategoryByName falls back to it when no other tab owns
	 * the category.
	 */
	private ViewGroup appTattoosTab;

	/** Tab views mapped to the category name each of them selects. */
	private Map<View, String> tabViews = new HashMap<View, String>();

	/** Dialog created for this fragment. */
	private Dialog chooserDialog;
	
	/**
	 * The same instance the adapter creates and keeps. It is used here for scrolling by position.
	 */
	private GridLayoutManager gridLayoutManager;

	/** Clear icon of the search field, recycled in onDestroyView. */
	private Bitmap clearBitmap;

	/** Read from the fragment arguments. */
	private boolean hideBuyAll;

	/** Fits the text of the tab labels. */
	private TextFitHelper tabHelper;

	/**
	 * Flattens the categories into one list in which each TattooCategory is followed by its
	 * pictures, for example [catA, a1, a2, catB, b1]. View type 0 is a full-width header and type
	 * 1 is a picture cell. A search narrows allItems into visibleItems, and positionsByName maps
	 * picture names to their current index so single cells can be refreshed.
	 */
	public static final class TattooGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public static final class TattooViewHolder extends RecyclerView.ViewHolder {
			protected final GridPictureImageView thumbnail; 
			protected final ProgressBar loadingIndicator;
			protected final ImageView reportButton;
			
			public TattooViewHolder(View itemView) {
				super(itemView);
				thumbnail = (GridPictureImageView)itemView.findViewById(R.id.tattooChooser_tattooThumb);
				loadingIndicator = (ProgressBar)itemView.findViewById(R.id.tattooChooser_tattooLoading);
				reportButton = (ImageView)itemView.findViewById(R.id.tattooChooser_tattooReport);
			}
		}

		public static final class CategoryViewHolder extends RecyclerView.ViewHolder {
			protected final TextView categoryTitle;
			protected final TextFitTextView categoryLink;
			protected final ImageView categoryLinkIcon;

			public CategoryViewHolder(View itemView) {
				super(itemView);
				categoryTitle = (TextView)itemView.findViewById(R.id.tattooChooser_categoryTitle);
				categoryLink = (TextFitTextView)itemView.findViewById(R.id.tattooChooser_categoryLink);
				categoryLinkIcon = (ImageView)itemView.findViewById(R.id.tattooChooser_categoryLinkIcon);
			}
		}
		
		public interface TattooSelectedListener {
			void onTattooClicked(ThumbnailLoader tattoo, TattooCategory category);
		}

		public interface CategorySelectedListener {
			public void onCategoryChanged(TattooCategory selectedCategory);
		}
		
		/**
		 * The owning category of each picture. It is used for unlock checks, for click callbacks
		 * and for finding the category that is first on screen.
		 */
		protected HashMap<ThumbnailLoader, TattooCategory> tattooCategories;
		/**
		 * The filtered list the grid shows. Every adapter position indexes into this list.
		 */
		protected List<Object> visibleItems;
		private List<TattooCategory> categories;
		/**
		 * The unfiltered flattened list, built once in the constructor.
		 */
		private List<Object> allItems;
		/**
		 * Maps a picture name to its index in visibleItems and is rebuilt after each filter. If
		 * two pictures share a name, the later index wins.
		 */
		private LinkedHashMap<String, Integer> positionsByName;
		/**
		 * Maps a localized tag name to the pictures carrying that tag and to their categories.
		 * Storing the category keeps its header visible when one of its pictures matches.
		 */
		private HashMap<String, Set<Object>> tagIndex;
		/**
		 * Lock overlay drawn on pictures that are not unlocked.
		 */
		private Bitmap thumbnailBitmap;
		/**
		 * Label overlay drawn on pictures the activity reports as new.
		 */
		private Bitmap labelBitmap;

		/**
		 * Pixel heights applied to every cell on bind. The fragment derives them from the screen
		 * width.
		 */
		private int tattooHeight;
		private int categoryHeight;

		private GridPictureImageView.RectObtainer lockSizeObtainer;
		private GridPictureImageView.RectObtainer newLabelSizeObtainer;

		protected TattooSelectedListener tattooListener;

		private CategorySelectedListener categorySelectedListener;
		private GridLayoutManager gridLayoutManager;
		/**
		 * The last category sent to categorySelectedListener, so the callback fires only when the
		 * first visible category changes.
		 */
		private TattooCategory selectedCategory;

		protected MainActivity activity;

		/**
		 * Read once at construction. When it is false, the report button is hidden on every cell.
		 */
		private boolean crossPromoEnabled;
		
		/**
		 * Builds allItems, tattooCategories and tagIndex in one pass over the categories, then
		 * shows everything through filter. Each thumbnail loader is cast to AbstractPicture to
		 * read its keys. A key with no entry in the cache's tag map is not indexed.
		 */
		public TattooGridAdapter(final MainActivity activity, ExtraContentCache contentCache, int tattooHeight, int categoryHeight) {
			this.activity = activity;
			this.tattooHeight = tattooHeight;
			this.categoryHeight = categoryHeight;
			
			tattooCategories = new HashMap<ThumbnailLoader, TattooCategory>();
			categories = contentCache.getCategories();
			positionsByName = new LinkedHashMap<String, Integer>();
			tagIndex = new HashMap<String, Set<Object>>();
			visibleItems = new ArrayList<Object>();
			allItems = new ArrayList<Object>();
			
			Map<String, LocalizedName> localizedNames = contentCache.getTags();
			
			for(TattooCategory cat: categories) {
				allItems.add(cat);
				
				for(ThumbnailLoader item: cat.getThumbnailLoaders()) {
					allItems.add(item);
					this.tattooCategories.put(item, cat);
					
					for(String key: ((AbstractPicture)item).getKeys()) {
						LocalizedName localizedName = localizedNames.get(key);
						
						if(localizedName != null) {
							// Tags are indexed under their name in the activity's current
							// language, so a search matches the text the user sees.
							String localizedNameString = localizedName.getLocalizedName(activity);
							
							if(!tagIndex.containsKey(localizedNameString)) {
								tagIndex.put(localizedNameString, new HashSet<Object>());
							}
							
							tagIndex.get(localizedNameString).add(item);
							tagIndex.get(localizedNameString).add(cat);
						}
					}
				}
			}
			
			// Null fills visibleItems with every item and builds positionsByName before the first
			// bind.
			filter((String)null);
			
			// The application object must be a TattooLibraryApp.
			TattooLibraryApp app = (TattooLibraryApp)activity.getApplication();
			crossPromoEnabled = app.isCrossPromoEnabled();
		}
		
		/**
		 * Rebuilds visibleItems for a search term and notifies the grid. A tag matches when its
		 * lowercased name starts with the lowercased term, and everything in a matching tag's set
		 * becomes visible. For example, the term "dr" matches the tag "Dragon", whose set holds
		 * picture a1 and category catA, so the list becomes [catA, a1]. Only the start of the
		 * whole tag is matched, not words inside it.
		 */
		public void filter(String term) {
			visibleItems.clear();
			
			if(term == null || term.isEmpty()) {
				visibleItems.addAll(allItems);
			}
			else {
				Set<Object> itemsToShow = new HashSet<Object>();
				String lowerCaseTerm = term.toLowerCase(Locale.getDefault());
				
				for(Map.Entry<String, Set<Object>> appidxItem: tagIndex.entrySet()) {
					String appidxLowerCaseTerm = appidxItem.getKey().toLowerCase(Locale.getDefault());
					
					if(appidxLowerCaseTerm.startsWith(lowerCaseTerm)) {
						itemsToShow.addAll(appidxItem.getValue());
					}
				}
				
				// Walking allItems keeps the original order. The trailing-header check runs before
				// the membership test, so it fires whenever the next item is a header, whether or
				// not that header matched.
				for(Object loader: allItems) {
					// a category header followed by no matching tattoo is dropped
					if(loader instanceof TattooCategory && !visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
						visibleItems.remove(visibleItems.size() - 1);
					}
					
					if(itemsToShow.contains(loader)) {
						visibleItems.add(loader);
					}
				}
				
				// A header left at the end had no pictures after it, so [catA, a1, catB] becomes
				// [catA, a1].
				if(!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
					visibleItems.remove(visibleItems.size() - 1);
				}
			}
			
			positionsByName.clear();
			
			// Only pictures are indexed. Header positions are found with indexOfCategory instead.
			for(int i=0; i<visibleItems.size(); ++i) {
				if(visibleItems.get(i) instanceof AbstractPicture) {
					positionsByName.put(((AbstractPicture)visibleItems.get(i)).getName(), i);
				}
			}
			
			// A full refresh, because any number of items may have moved.
			notifyDataSetChanged();
		}
		
		public void setThumbnails(Bitmap lockImage, GridPictureImageView.RectObtainer lockRectObtainer) {
			thumbnailBitmap = lockImage;
			lockSizeObtainer = lockRectObtainer;
		}

		public void setLabelThumbnails(Bitmap newLabelBitmap, GridPictureImageView.RectObtainer newLabelRectObtainer) {
			labelBitmap = newLabelBitmap;
			newLabelSizeObtainer = newLabelRectObtainer;
		}

		public void setTattooListener(TattooSelectedListener listener) {
			tattooListener = listener;
		}
		
		public void setCategoryListener(CategorySelectedListener listener) {
			categorySelectedListener = listener;
		}
		
		/**
		 * Two columns: headers span both and pictures take one each. The size check covers
		 * positions the layout asks about beyond the current list. The adapter keeps the manager
		 * so binding can read the first visible position.
		 */
		public GridLayoutManager createLayoutManager(Context context) {
			gridLayoutManager = new GridLayoutManager(context, 2);
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if(position < visibleItems.size() && visibleItems.get(position) instanceof TattooCategory) {
						return 2;
					}
					else {
						return 1;
					}
				}
			});
			
			return gridLayoutManager;
		}
		
		/**
		 * Returns a new list, so callers cannot reorder the adapter's categories.
		 */
		public List<TattooCategory> getCategories() {
			return new ArrayList<TattooCategory>(categories);
		}
		
		/**
		 * The header's position in the filtered list, or -1 when the search has hidden it.
		 */
		public int indexOfCategory(TattooCategory category) {
			return visibleItems.indexOf(category);
		}
		
		/**
		 * Returns -1 for names that are not in the current filtered list.
		 */
		public int positionOfTattoo(String tattooName) {
			Integer idx = positionsByName.get(tattooName);
			
			if(idx != null) {
				return idx;
			}
			else {
				return -1;
			}
		}
		
		/**
		 * A copy of the localized tag names, used as autocomplete suggestions.
		 */
		public Set<String> getTags() {
			return new HashSet<String>(tagIndex.keySet());
		}

		/**
		 * Recycles every item of the shared thumbnail pool and drops the activity reference. After
		 * this, onViewRecycled and the click listeners see a null activity and skip their work.
		 */
		public void releaseImages() {
			if (activity != null && MainActivity.getThumbCache() != null) {
				MainActivity.getThumbCache().recycleAllItems();
			}

			activity = null;
		}

		@Override
		public int getItemCount() {
			return visibleItems.size();
		}

		/**
		 * 1 for pictures and 0 for headers. These numbers must match the checks in
		 * onCreateViewHolder, onBindViewHolder and onViewRecycled.
		 */
		@Override
		public int getItemViewType(int position) {
			if(visibleItems.get(position) instanceof ThumbnailLoader) {
				return 1;
			}
			else if(visibleItems.get(position) instanceof TattooCategory) {
				return 0;
			}
			
			return -1;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			
			if(viewType == 1) {
				View view = layoutInflater.inflate(R.layout.tattoo_chooser_tattoo, parent, false);
				viewHolder = new TattooViewHolder(view);
			}
			else if(viewType == 0) {
				View view = layoutInflater.inflate(R.layout.tattoo_chooser_category, parent, false);
				viewHolder = new CategoryViewHolder(view);
			}

			return viewHolder;
		}

		/**
		 * Fills a picture cell or a header. It then checks which category now sits first on screen
		 * and reports it when it differs from the one reported before.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = holder.getItemViewType();
			
			if(viewType == 1) {
				TattooViewHolder tattooHolder = (TattooViewHolder)holder;
				final AbstractPicture tattoo = (AbstractPicture)visibleItems.get(position);
				
				// Sets the height on every bind, overriding whatever height the inflated layout
				// declares.
				setViewHeight(tattooHolder.itemView, tattooHeight);
				tattooHolder.thumbnail.setLockSizeObtainer(lockSizeObtainer);
				tattooHolder.thumbnail.setNewLabelSizeObtainer(newLabelSizeObtainer);
				
				Bitmap newLabelBitmap = activity.isNewPicture(tattoo) ? labelBitmap : null;
				// The lock overlay is passed only when isPictureUnlocked returns false.
				Bitmap lockedBitmap = activity.isPictureUnlocked(tattoo, tattooCategories.get(tattoo)) ? null : thumbnailBitmap;

				// The click and report listeners are replaced on each bind, so they refer to the
				// picture now at this position and not to one that was here before recycling.
				tattooHolder.itemView.setOnClickListener(new TattooClickListener(this, tattoo));

				// A picture whose isValid is false gets no thumbnail, so its spinner stays
				// visible.
				Bitmap thumbBitmap = null;
				if (tattoo.isValid()) {
					thumbBitmap = loadThumbnail(tattoo);
				}

				tattooHolder.thumbnail.setImages(thumbBitmap, lockedBitmap, newLabelBitmap, tattoo.getKey());
				tattooHolder.loadingIndicator.setVisibility(thumbBitmap != null ? View.GONE : View.VISIBLE);

				// With no thumbnail, the picture's config entry is touched by name. The listener
				// registered in onCreateView later refreshes the cell whose name matches the
				// downloaded entry.
				if (thumbBitmap == null && activity != null) {
					TattooLibraryApp app = (TattooLibraryApp)activity.getApplication();
					app.getTattooConfig().touchEntry(tattoo.getName());
				}

				tattooHolder.reportButton.setOnClickListener(new TattooReportClickListener(this, tattoo));
				// The report button shows only when cross promotion is enabled and the picture is
				// not a DefaultTextItem.
				tattooHolder.reportButton.setVisibility(!crossPromoEnabled || tattoo instanceof DefaultTextItem ? View.GONE : View.VISIBLE);
			}
			else if(viewType == 0) {
				CategoryViewHolder categoryHolder = (CategoryViewHolder)holder;
				TattooCategory category = (TattooCategory)visibleItems.get(position);
				setViewHeight(categoryHolder.itemView, categoryHeight);
				
				categoryHolder.categoryTitle.setText(category.getLocalizedName(activity));
				// The link is a single line with a maximum text size of 20, and LinkMovementMethod
				// makes the anchor respond to taps.
				categoryHolder.categoryLink.setMaxLines(1);
				categoryHolder.categoryLink.setMaxSize(20f);
				categoryHolder.categoryLink.setMovementMethod(LinkMovementMethod.getInstance());
				
				String subtitle = category.getSubtitle();
				boolean hasSubtitle = subtitle != null;
				
				if(hasSubtitle) {
					// The subtitle becomes the link target, and a fixed localized label is the
					// visible text.
					Spanned spanned = Html.fromHtml("<a href=\"" + subtitle + "\">" + activity.getString(R.string.tattoo_chooser_link_label) + "</a>");
					categoryHolder.categoryLink.setText(spanned);
				}
				
				// Visibility is set on every bind, so a recycled header that last showed a
				// category with a subtitle does not keep its link.
				categoryHolder.categoryLink.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
				categoryHolder.categoryLinkIcon.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
			}
			
			// Runs only after both createLayoutManager and setCategoryListener have been called.
			if(gridLayoutManager != null && categorySelectedListener != null) {
				// A position of -1 or one past the list gives a null category. Null is still
				// reported if it differs from the last one, and the fragment's listener ignores
				// null.
				int firstVisibleItem = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
				Object firstVisibleObject = (firstVisibleItem >= 0 && firstVisibleItem < visibleItems.size()) ? visibleItems.get(firstVisibleItem) : null;
				TattooCategory firstVisibleCategory = null;
				
				if(firstVisibleObject instanceof ThumbnailLoader) {
					firstVisibleCategory = tattooCategories.get((ThumbnailLoader)firstVisibleObject);
				}
				else if(firstVisibleObject instanceof TattooCategory) {
					firstVisibleCategory = (TattooCategory)firstVisibleObject;
				}
				
				// The categories are compared by reference, so the callback fires once per change
				// rather than on every bind.
				if(firstVisibleCategory != selectedCategory) {
					categorySelectedListener.onCategoryChanged(firstVisibleCategory);
					selectedCategory = firstVisibleCategory;
				}
			}
		}
		
		/**
		 * Edits the existing layout params in place. The view must already have params, which
		 * inflating with a parent and attachToRoot false provides.
		 */
		private static void setViewHeight(View view, int height) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = height;
			view.setLayoutParams(layoutParams);
		}
		
		/**
		 * Decodes the picture into a reused bitmap from the shared thumbnail pool. It returns the
		 * picture's placeholder when there is no activity, cache or mask bitmap, or when decoding
		 * fails. A pool bitmap that failed to load goes back to the pool so it stays available.
		 */
		private Bitmap loadThumbnail(final AbstractPicture picture) {
			final Bitmap bitmap;
			if (this.activity != null && MainActivity.getThumbCache() != null && MainActivity.getMaskBitmap() != null) {
				bitmap = MainActivity.getThumbCache().obtainPoolItem();
			} else {
				bitmap = null;
			}

			// A null pool item also falls through to the placeholder.
			if (bitmap != null) {
				try {
					BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
						@Override
						public InputStream openBitmapInputStream() {
							return picture.openStream(activity);
						}
					}, bitmap);

					return bitmap;
				} catch (NotAvailableException e) {
					Log.e("TattooChooserDialogFragment", "reusable thumbnail not available");
					MainActivity.getThumbCache().recyclePoolItem(bitmap);
				} catch (Exception e) {
					Log.e("TattooChooserDialogFragment", "loading reusable thumbnail has failed", e);
					MainActivity.getThumbCache().recyclePoolItem(bitmap);
				}
			}

			return picture.loadPlaceholder(this.activity);
		}
		
		/**
		 * Clears the cell's images and hands its displayed bitmap back to the pool so later binds
		 * can reuse it. Nothing is returned once releaseImages has dropped the activity.
		 */
		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			if(holder.getItemViewType() == 1) {
				TattooViewHolder tattooHolder = (TattooViewHolder)holder;
				GridPictureImageView imageView = tattooHolder.thumbnail;
				Bitmap bitmap = imageView.getBitmap();

				// The images are cleared first, so the view no longer draws a bitmap that another
				// cell may soon reuse.
				imageView.setImages(null, null, null, null);

				if (bitmap != null && activity != null && MainActivity.getThumbCache() != null) {
					MainActivity.getThumbCache().recyclePoolItem(bitmap);
				}
			}
			
			super.onViewRecycled(holder);
		}
	}

	/**
	 * Rebinds every cell so the lock and label overlays are recomputed, and hides the buy-all bar
	 * on any state change.
	 */
	@Override
	public void onStateChanged(boolean crossPromoUser, boolean premiumUser) {
		super.onStateChanged(crossPromoUser, premiumUser);

		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if(buyAllContainer != null) {
			buyAllContainer.setVisibility(View.GONE);
		}
	}

	public void refresh() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hideBuyAll argument defaults to false when there are no arguments.
		hideBuyAll = getArguments() != null && getArguments().getBoolean("hideBuyAll", false);

		// A full-screen black theme without a title bar.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TattooChooserDialogFragment fragment = this;
		
		View view = inflater.inflate(R.layout.tattoo_chooser,container,false);

		tabContainer = (ViewGroup)view.findViewById(R.id.tattooChooser_tabContainer);
		buyAllContainer = (ViewGroup)view.findViewById(R.id.tattooChooser_buyAllContainer);
		buyAllButton = view.findViewById(R.id.tattooChooser_buyAll);

		// The buy-all bar shows only for non-premium users when the argument does not hide it.
		buyAllContainer.setVisibility(isPremiumUser() || hideBuyAll ? View.GONE : View.VISIBLE);
		buyAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBuyAllClicked();
			}
		});

		tattooGrid = (RecyclerView)view.findViewById(R.id.tattooChooser_grid);
		// Cell sizes come from the screen width: a picture cell is width / 2.5 and a header width
		// / 6. On a 1080 px wide screen that gives 432 px and 180 px.
		int tattooHeight = (int)(getScreenSize().x / 2.5f);
		int categoryHeight = (int)(getScreenSize().x / 6f);
		
		// The activity's tattoo repository serves as the adapter's content cache.
		adapter = new TattooGridAdapter((MainActivity) getActivity(), ((MainActivity) getActivity()).getTattooRepository(), tattooHeight, categoryHeight);
		adapter.setThumbnails(((MainActivity)getActivity()).getLockBitmap(), ((MainActivity)getActivity()).getLockSizeObtainer());
		adapter.setLabelThumbnails(((MainActivity)getActivity()).getNewLabelBitmap(), ((MainActivity)getActivity()).getNewLabelSizeObtainer());
		adapter.setTattooListener(new TattooGridAdapter.TattooSelectedListener() {
			@Override
			public void onTattooClicked(ThumbnailLoader tattoo, TattooCategory category) {
				AbstractPicture tattooPic = (AbstractPicture)tattoo;
				getActivity();
				
				if (tattooPic.isValid()) {
					listener.onTattooSelected(fragment, tattooPic, category);
				}
			}
		});

		// Registers for downloaded config entries. onDestroyView clears this listener again.
		getTattooApp().getTattooConfig().setListener(new TabContentObserver(this));
		
		tattooGrid.setAdapter(adapter);
		// The layout manager comes from the adapter, so the adapter can read the first visible
		// position while binding.
		gridLayoutManager = adapter.createLayoutManager(getContext());
		tattooGrid.setLayoutManager(gridLayoutManager);
		
		DrawerLayout drawerLayout = (DrawerLayout)view.findViewById(R.id.tattooChooser_drawerLayout);
		
		// Picking a category in the drawer first clears the search, which re-filters to the full
		// list so the category's header can be found. It then scrolls to the header, closes the
		// drawer and highlights the matching tab.
		drawer = new TattooChooserDrawer(getContext(), drawerLayout, adapter.getCategories(), new TattooChooserDrawer.TattooSelectListener() {
			@Override
			public void onTattooSelected(TattooChooserDrawer drawer, TattooCategory tattoo) {
				searchField.setText("");
				TattooChooserDialogFragment.this.selectCategoryItem(tattoo);
				drawer.close();
				TattooChooserDialogFragment.this.selectCategoryByName(tattoo.getName());
			}
		});
		
		drawerButton = view.findViewById(R.id.tattooChooser_drawerButton);
		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawer.open();
			}
		});
		
		ClearableAutoCompleteTextView autoCompleteTextView = (ClearableAutoCompleteTextView)view.findViewById(R.id.tattooChooser_search);
		ArrayList<String> tags = new ArrayList<String>(adapter.getTags());
		Collections.sort(tags);
		ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, tags);
		autoCompleteTextView.setAdapter(autoCompleteAdapter);
		// Suggestions appear after one typed character.
		autoCompleteTextView.setThreshold(1);
		// Every text change re-filters the grid.
		autoCompleteTextView.addTextChangedListener(new SearchTextWatcher(this));
		clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_search_clear);
		autoCompleteTextView.setClearBitmap(clearBitmap);
		autoCompleteTextView.setHint(R.string.tattoo_chooser_search_hint);
		searchField = autoCompleteTextView;
		
		tabHelper = new TextFitHelper();
		// The app tab has a null key, so selecting it scrolls to the top.
		appTattoosTab = addTab(view, R.id.tattooChooser_tabAppTattoos, R.drawable.category_other,   R.string.tattoo_chooser_tab_app_tattoos, null);

		if (hasCustomTab()) {
			// The custom tab is added only when a category named custom exists.
			addTab(view, R.id.tattooChooser_tabCustomTattoos, R.drawable.category_custom, R.string.tattoo_chooser_tab_custom_tattoos, "custom");
		}

		// With only one tab, the tab bar is hidden.
		if(tabViews.size() < 2) {
			tabContainer.setVisibility(View.GONE);
		}
		
		adapter.setCategoryListener(new TattooGridAdapter.CategorySelectedListener() {
			@Override
			public void onCategoryChanged(TattooCategory selectedCategory) {
				if(selectedCategory != null) {
					selectCategoryByName(selectedCategory.getName());
				}
			}
		});
		
		// Starts on the app tab, which clears the search and scrolls to the top. A
		// defaultCategoryName argument then scrolls to that category instead.
		selectTab(appTattoosTab);

		String defaultTab = null;

		if(getArguments() != null) {
			defaultTab = getArguments().getString("defaultCategoryName");
		}

		if(defaultTab != null) {
			selectCategoryByKey(defaultTab);
		}

		return view;
	}
	
	/**
	 * Sets up a tab view that already exists in the layout and registers its label with tabHelper
	 * for text fitting. It maps the tab to its category key, where null means the top of the list.
	 */
	private ViewGroup addTab(View view, int tabId, int imageResId, int textResId, final String categoryKey) {
		final ViewGroup tab = (ViewGroup)view.findViewById(tabId);
		ImageView tabIcon = (ImageView)tab.findViewById(R.id.tattooChooserTab_icon);
		TextFitTextView tabText = (TextFitTextView)tab.findViewById(R.id.tattooChooserTab_text);
		tabIcon.setImageResource(imageResId);
		tabHelper.addTextView(tabText);
		tabText.setText(textResId);
		
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(tab);
			}
		});

		tabViews.put(tab, categoryKey);

		return tab;
	}

	/**
	 * Looks through the category names for one equal to custom.
	 */
	private boolean hasCustomTab() {
		for(TattooCategory category: adapter.getCategories()) {
			if("custom".equals(category.getName())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Clears the search so that positions refer to the full list. It then scrolls to the tab's
	 * category, or to the top when no category matches, and marks only this tab as selected.
	 */
	protected void selectTab(View selectedTab) {
		searchField.setText("");
		String key = tabViews.get(selectedTab);
		
		if(!selectCategoryByKey(key)) {
			scrollToPosition(0);
		}
		
		for(View view: tabViews.keySet()) {
			view.setSelected(selectedTab == view);
		}
	}
	
	/**
	 * Highlights the tab whose key equals the name and deselects the others, falling back to the
	 * app tab. For the category custom the custom tab lights up. For any other name only the app
	 * tab does. categoryName must not be null.
	 */
	protected void selectCategoryByName(String categoryName) {
		boolean selected = false;
		
		for(Map.Entry<View, String> entry: tabViews.entrySet()) {
			boolean isOwn = categoryName.equals(entry.getValue());
			selected |= isOwn;
			entry.getKey().setSelected(isOwn);
		}
		
		if(!selected) {
			appTattoosTab.setSelected(true);
		}
	}
	
	protected void selectCategoryItem(TattooCategory category) {
		// Scrolls so that the category's header sits at the top of the grid.
		scrollToPosition(adapter.indexOfCategory(category));
	}

	/**
	 * An offset of 0 puts the item at the top edge.
	 */
	private void scrollToPosition(int position) {
		gridLayoutManager.scrollToPositionWithOffset(position, 0);
	}
	
	/**
	 * Scrolls to the first category whose name equals the key and reports whether one was found. A
	 * null key never matches.
	 */
	private boolean selectCategoryByKey(String categoryKey) {
		for(TattooCategory category: adapter.getCategories()) {
			if(category.getName().equals(categoryKey)) {
				selectCategoryItem(category);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Tears down in order. It stops config callbacks, then detaches the adapter so recycled views
	 * return their bitmaps while the activity is still set. After that it recycles the pool, drops
	 * the activity reference, and frees the search icon and the report dialog.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		getTattooApp().getTattooConfig().setListener(null);

		if(tattooGrid != null) {
			tattooGrid.setAdapter(null);
		}

		if(adapter != null) {
			adapter.releaseImages();
			adapter = null;
		}

		// The view drops its reference before the bitmap is recycled below.
		if(searchField != null && searchField instanceof ClearableAutoCompleteTextView) {
			((ClearableAutoCompleteTextView)searchField).setClearBitmap(null);
		}

		if(clearBitmap != null) {
			clearBitmap.recycle();
			clearBitmap = null;
		}

		// Also clears the shared bitmap cache.
		Consts.bitmapCache.evictAll();

		if(dialog != null) {
			// Any error from dismissing is swallowed, and the static field is cleared either way.
			try { dialog.dismiss(); } catch (Throwable e) {};
			dialog = null;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		chooserDialog = super.onCreateDialog(savedInstanceState);
		// The dialog window gets no title area.
		chooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return chooserDialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private Point getScreenSize() {
		// Screen size in pixels from the display metrics. Only the width is used, for cell sizes.
		int width = (int)(getResources().getDisplayMetrics().widthPixels * 1f);
		int height = (int)(getResources().getDisplayMetrics().heightPixels * 1f);
		
		return new Point(width, height);
	}

	/**
	 * Stores the host activity as the listener. Attaching fails with a ClassCastException if the
	 * host does not implement TattooChooserListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.listener = (TattooChooserListener)activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTattooChooserActionSelected");
		}
	}
}
