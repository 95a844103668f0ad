/*
 * Shows a paged grid of users' photo ids for a chosen category and sort order, plus an upload
 * entry point. onCreateView reads defaults from the arguments and overrides them from saved state.
 * It then builds the category spinner with an "All" entry and the grid, and calls updateData when
 * no ids are held; scrolling near the end and changing category call updateData again. updateData
 * asks the host MainActivity for the next 50 ids at the offset given by loadedIds, merges them
 * into that ordered set and copies it into photoIds, the list the grid adapter shares. Uploads go
 * either through the app gallery callback or through the system picker, whose result (request code
 * 528) goes to the activity's upload helper; the host activity must implement
 * GalleryActionCallback.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.AdFragment;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class UsersContentGalleryFragment extends AdFragment {
  
  /**
   * Sort choices for the gallery. onCreateView copies each constant's string resource text into
   * the enum constant through setName, so toString returns null until then.
   */
  enum SortOrder {
    MOST_POPULAR(R.string.users_content_sort_popular),
    MOST_RECENT(R.string.users_content_sort_recent),
    RANDOM_ORDER(R.string.users_content_sort_random);
    
    public final int nameStringRes;
    private String name;
    
    SortOrder(int nameStringRes) {
      this.nameStringRes = nameStringRes;
    }

    public void setName(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
  
  /**
   * Implemented by the host activity, which onAttach enforces. Item clicks pass the live photoIds
   * list with the tapped grid position, and the upload dialog's app gallery choice calls
   * onAppGalleryRequested.
   */
  public interface GalleryActionCallback {
    void onGalleryItemClick(UsersContentGalleryFragment galleryFragment, List<Integer> photoIds, int photoIndex);

    void onAppGalleryRequested();
  }

  /**
   * Ids shown by the grid. The adapter is built on this same list, so updateData changes it in
   * place with clear and addAll rather than replacing it.
   */
  protected ArrayList<Integer> photoIds = new ArrayList<Integer>();

  /**
   * Every id fetched for the current category, in arrival order and without duplicates. Its size
   * is the offset for the next page, and it is emptied when the category changes.
   */
  protected LinkedHashSet<Integer> loadedIds = new LinkedHashSet<Integer>();
  
  /**
   * Index into categories, where 0 is the inserted "All" entry.
   */
  protected int categoryPosition;
  private View uploadButton;
  protected GridView gridView;
  private SortOrder[] sortOrders;
  private int scrollPosition;
  
  private List<UsersContentCategory> categories;
  private Spinner categorySpinner;
  
  protected AlertDialog uploadDialog;
  private AlertDialog permissionDialog;
  /**
   * Checked option of the upload dialog: 0 is the system gallery, 1 the app gallery.
   */
  protected int uploadSource;
  
  protected GalleryActionCallback listener;
  
  /**
   * Set by updateData when a fetch adds no new id. It stops the scroll listener from fetching
   * again until a category change resets it.
   */
  protected boolean noMoreItems;
  private Bitmap defaultThumb;
  private Picasso picasso;
  /**
   * Index into sortOrders; updateData falls back to MOST_POPULAR when it is out of range.
   */
  private int sortOrderIndex;
  private boolean onlyMine;
  private UsersContentPhotoAdapter galleryAdapter;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 528 is the request code openSystemGallery passes to pickFromGallery, so only results from
    // that picker start an upload.
    if(requestCode == 528 && resultCode == Activity.RESULT_OK) {      
      Uri uri = data != null ? data.getData() : null;
      if(uri != null) {
        try {
          // A path resolved from the uri becomes a file uri, and the original uri is kept when no
          // path is found. Because uri is reassigned only after the lookup returns, a throw also
          // leaves the original uri for the upload.
          Uri newUri = null;
          String path = FileHelper.getPathFromUri(getContext(), uri);
          if(path != null) {
            newUri = Uri.fromFile(new File(path));
          } else {
            newUri = uri;
          }
          
          uri = newUri;
        } catch(Throwable e) {
          Log.e("UsersContentGalleryFragment", "Could not obtain path from uri", e);
        }
        
        if((MainActivity)getActivity() != null) {
          final UsersContentGalleryFragment fragment = this;
          
          ((MainActivity)getActivity()).getUsersContentHelper().startUpload(uri, false, new SocialUploader.UploadCallback() {
            @Override
            public void onSuccess() {
              Toast.makeText(fragment.getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(boolean success) {
              if(!success) {
                Toast.makeText(fragment.getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
              }
            }
          });
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.users_content_gallery, container, false);
    
    final UsersContentGalleryFragment fragment = this;
    
    rootView.findViewById(R.id.usersContent_mainLayout);
    
    // Default selection
    if(getArguments() != null) {
      // Arguments supply the defaults. Saved state read below takes precedence and falls back to
      // these values.
      sortOrderIndex = getArguments().getInt("defaultSortOrderIndex", 0);
      onlyMine = getArguments().getBoolean("defaultOnlyMine", false);
    }
    
    // Saved instance state
    if(savedInstanceState != null) {
      scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
      sortOrderIndex = savedInstanceState.getInt("sortOrderIndex", sortOrderIndex);
      onlyMine = savedInstanceState.getBoolean("onlyMine", onlyMine);
      
      if(savedInstanceState.containsKey("ids")) {
        // Restoring the ids list lets the grid reappear without a new query, because updateData
        // runs only when photoIds is empty. The loaded set follows it, so paging goes on after it.
        photoIds = savedInstanceState.getIntegerArrayList("ids");
        loadedIds.addAll(photoIds);
      }
            
      categoryPosition = savedInstanceState.getInt("categoryPosition", 0);
    }
    
    sortOrders = SortOrder.values();
    // The names are set on the enum constants themselves, which are shared across the process, so
    // each view creation overwrites them with strings from the current resources.
    for(SortOrder sortOrder : SortOrder.values()) {
      sortOrder.setName(getString(sortOrder.nameStringRes));
    }
    
    // Adjust grid view vertical spacing
    gridView = (GridView)rootView.findViewById(R.id.usersContent_gallery);

    // The spacing is 1% of the display height, e.g. 19 pixels on a 1920-pixel-tall screen.
    int gridVerticalSpacing = (int) (0.01f * getActivity().getWindowManager().getDefaultDisplay().getHeight());
 
    gridView.setVerticalSpacing(gridVerticalSpacing);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The grid position is used directly as the index into photoIds, which the adapter shows
        // in the same order.
        listener.onGalleryItemClick(fragment, photoIds, position);
      }
    });
    
    // Upload button
    uploadButton = rootView.findViewById(R.id.usersContent_upload);
    uploadButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        final String[] options = new String[]{fragment.getString(R.string.users_content_upload_system_gallery), fragment.getString(R.string.users_content_upload_app_gallery)};
        // Every opening of the dialog starts with the app gallery option checked.
        uploadSource = 1;
        uploadDialog = new AlertDialog.Builder(fragment.getActivity())
        .setTitle(R.string.users_content_upload_title)
        .setSingleChoiceItems(options, uploadSource, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            uploadSource = which;
          }
        })
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // 0 is the system gallery option, 1 the app gallery
            if(uploadSource == 0) {
              fragment.openSystemGallery();
            } else {
              listener.onAppGalleryRequested();
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
      }
    });
    
    // INVISIBLE rather than GONE keeps the button's space in the layout.
    final boolean hideUpload = getArguments() != null ? getArguments().getBoolean("hideUpload") : false;
    uploadButton.setVisibility(hideUpload ? View.INVISIBLE : View.VISIBLE);
    
    // Default thumb for item previews
    defaultThumb = ((MainActivity)getActivity()).getDefaultThumbBitmap();
    
    // Picasso instance for image downloads
    picasso = ((MainActivity)getActivity()).getPicasso();
    
    // Category spinner
    rootView.findViewById(R.id.usersContent_categoryLayout);
    
    categorySpinner = (Spinner)rootView.findViewById(R.id.usersContent_category);    
    // Categories
    try {
      categories = getApp().getUsersContentDb().getCategories();
    } catch (Throwable e) {
      Log.e("UsersContentGalleryFragment", "Error while getting categories", e);
      categories = new ArrayList<UsersContentCategory>();
    }
    // Insert "All" category
    categories.add(0, new UsersContentCategory(1024, "All"));
    
    // Spinner item adapter
    final CategorySpinnerAdapter categorySpinnerAdapter = new CategorySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, categories, categorySpinner, picasso);
    // The selection is set before the listener and adapter are attached. The listener compares
    // each selection with categoryPosition, so a report of the restored position does not trigger
    // a reload.
    categorySpinner.setSelection(categoryPosition);
    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if(position != categoryPosition) {
          categoryPosition = position;
          
          // Clearing the loaded set restarts paging at offset 0 for the new category, and
          // resetting noMoreItems lets scrolling fetch again.
          loadedIds.clear();
          
          noMoreItems = false;
          // Posted to the grid's message queue, so the jump to the top runs after this callback
          // returns.
          gridView.post(new Runnable() {
            
            @Override
            public void run() {
              gridView.requestFocusFromTouch();
              gridView.setSelection(0);          
            }
          });
          
          updateData();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
      
    categorySpinner.setAdapter(categorySpinnerAdapter);
    

    // Downloading photo List if necessary
    if ((photoIds.isEmpty())) {
      updateData();
    }
    
    // Gallery 
    if(galleryAdapter == null) {
      // Each item has a width of 45% of the screen width
      int galleryItemWidthPixels = (int) (0.45f * getResources().getDisplayMetrics().widthPixels);
      Point imageSize = new Point(galleryItemWidthPixels, (int)(galleryItemWidthPixels * 0.85f));
      
      // The adapter gets the photoIds list itself and the "UsersContentGallery" Picasso tag, which
      // onDestroyView cancels.
      galleryAdapter = new UsersContentPhotoAdapter((MainActivity)getActivity(), imageSize, defaultThumb, picasso, "UsersContentGallery", photoIds);
    }
    gridView.setAdapter(galleryAdapter);
    // The saved scroll position is applied only if the adapter holds that many items.
    if(scrollPosition < galleryAdapter.getCount()) {
      gridView.setSelection(scrollPosition);
    }
    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) { }
      
      @Override
      public void onScroll(
          AbsListView view, 
          int firstVisibleItem, 
          int visibleItemCount, 
          int totalItemCount) {
        
        // fire updateData() before the end of list to prevent "drop"
        if (!noMoreItems && firstVisibleItem + visibleItemCount + 25 > photoIds.size()) { 
          // Reached when fewer than 25 ids lie past the last visible item: with 50 ids, first
          // visible 20 and 6 visible, 20 + 6 + 25 = 51 > 50. onScroll fires repeatedly, so it
          // fetches on each call until noMoreItems is set.
          updateData();
        }
      }
    });
    
    return rootView;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    // Releases what the view held: the default thumbnail reference, the adapter's images, the
    // grid's adapter and every Picasso request tagged "UsersContentGallery", which covers both the
    // grid items and the category icons.
    if(defaultThumb != null) {
      defaultThumb = null;
    }

    if(galleryAdapter != null) {
      galleryAdapter.releaseImages();      
    }
    
    if(gridView != null) {
      gridView.setAdapter(null);
    }
    
    if(picasso != null) {
      picasso.cancelTag((Object) "UsersContentGallery");
      picasso = null;
    }
    
    // Either dialog is still null if it was never shown; the empty catch absorbs the exception
    // that dismiss then throws.
    try {
      uploadDialog.dismiss();
    } catch(Throwable t) {
      
    }
    
    try {
      permissionDialog.dismiss();
    } catch(Throwable t) {
      
    }
  }
  
  /**
   * Category adapter whose drop-down rows show a check mark on the selected category and an icon
   * loaded by Picasso. The closed spinner uses the standard simple_spinner_item view, which shows
   * the category's toString, its name.
   */
  public static final class CategorySpinnerAdapter extends ArrayAdapter<UsersContentCategory> {
    private LayoutInflater inflater;
    private Spinner spinner;
    private Picasso picasso;
    
    public CategorySpinnerAdapter(Context context,
        int resource,
        List<UsersContentCategory> objects,
        Spinner spinner,
        Picasso picasso) {
      super(context, android.R.layout.simple_spinner_item, objects);
      inflater = LayoutInflater.from(context);
      this.spinner = spinner;
      this.picasso = picasso;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused, and new ones are inflated without a parent.
      View view = convertView != null ? convertView : inflater.inflate(R.layout.users_content_category_dropdown_item, null);
      
      CheckedTextView categoryText = (CheckedTextView)view.findViewById(R.id.usersContentCategory_text);
      ImageView categoryImage = (ImageView)view.findViewById(R.id.usersContentCategory_image);
      UsersContentCategory category = getItem(position);
      
      categoryText.setText(category.getName());
      categoryText.setChecked(spinner.getSelectedItemPosition() == position);
      
      String imageUrl = UsersContentDownloadingService.getCategoryIconUrl((TattooLibraryApp)getContext().getApplicationContext(), category.getId());
      // Clearing the image first stops a recycled row from showing the previous category's icon
      // while the new one loads. The tag lets onDestroyView cancel the request.
      categoryImage.setImageBitmap(null);
      picasso.load(imageUrl).tag("UsersContentGallery").into(categoryImage);
      
      return view;
    }
  }
  
  /**
   * Requests the next page of up to 50 ids from MainActivity, using loadedIds.size() as the
   * offset, then rebuilds photoIds from loadedIds. Example: with 50 loaded, a page of 30 new ids
   * gives 80 and noMoreItems stays false. A page that is empty, or only repeats loaded ids, leaves
   * the size unchanged and sets noMoreItems.
   */
  protected void updateData() {
    photoIds.clear();
    
    List<Integer> ids = new ArrayList<Integer>();
    
    SortOrder sort = sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length ? sortOrders[sortOrderIndex] : SortOrder.MOST_POPULAR;
    
    // The "All" entry's id 1024 is replaced by null.
    Integer categoryId = categories.get(categoryPosition).getId();
    if(categoryId == 1024) {
      categoryId = null;
    }
    
    String localAuthor = null;
    // With onlyMine, the author filter is the SHA-256 hash of the stored local author, or an empty
    // string if none is stored; if reading it fails, the filter stays null.
    if(onlyMine) {
      try {
        String author = getApp().getUsersContentDb().getLocalAuthor();
        localAuthor = author != null ? HashHelper.calculateSHA256(author) : "";
      } catch(Throwable e) {
        Log.e("UsersContentGalleryFragment", "Error while getting local user hash", e);
      }
    }
    
    if(sort == SortOrder.MOST_POPULAR) {
      ids = ((MainActivity)getActivity()).getPopularPhotoIds(categoryId, localAuthor, loadedIds.size(), 50);
    } else if(sort == SortOrder.MOST_RECENT) {
      ids = ((MainActivity)getActivity()).getRecentPhotoIds(categoryId, localAuthor, loadedIds.size(), 50);
    } else {
      throw new RuntimeException("SortOrder=" + sort + " is not supported by updateData");
    }
    
    int prevSize = loadedIds.size();
    loadedIds.addAll(ids);
    
    // photoIds is rebuilt from the whole ordered set, so earlier pages stay first and an id
    // returned by overlapping pages appears only once.
    photoIds.addAll(loadedIds);
    
    noMoreItems = prevSize == loadedIds.size();
    
    if(galleryAdapter != null) {
      galleryAdapter.notifyDataSetChanged();
    }    
  }

  /**
   * Starts the system picker with request code 528, which onActivityResult watches for. The first
   * time, an info dialog comes first: OK records that it was shown and opens the picker, while
   * cancel records nothing, so the dialog appears again on the next attempt.
   */
  protected void openSystemGallery() {
      final UsersContentGalleryFragment fragment = this;
      final Runnable clickRunnable = new Runnable() {
          @Override
          public void run() {
              ((MainActivity) fragment.getActivity()).pickFromGallery(528, fragment);
          }
      };
      if (!ContentCounter.isUsersContentSystemGalleryDialogShowed(getActivity())) {
          permissionDialog = new AlertDialog.Builder(getActivity())
              .setMessage(R.string.users_content_upload_system_gallery_info)
              .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              ContentCounter.setUsersContentSystemGalleryDialogShowed(getActivity(), true);
                              clickRunnable.run();
                          }
                      })
              .setNegativeButton(android.R.string.cancel, null)
              .show();
      } else {
          clickRunnable.run();
      }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // State is saved only once the view exists. The first visible position becomes the restored
    // scroll position.
    if(gridView != null) {
      outState.putInt("listScrollPosition", gridView != null ? gridView.getFirstVisiblePosition() : 0);
      outState.putIntegerArrayList("ids", photoIds);
      
      outState.putInt("sortOrderIndex", sortOrderIndex);
      outState.putBoolean("onlyMine", onlyMine);
    }
    
    if(categorySpinner != null) {
      // The spinner's own selection is saved, which matches categoryPosition after the listener
      // has run.
      outState.putInt("categoryPosition", categorySpinner.getSelectedItemPosition());
    }
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach time with a ClassCastException if the host does not implement
    // GalleryActionCallback; listener is used without null checks elsewhere.
    try {
      listener = (GalleryActionCallback)activity;
    } catch(ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnUsersContentGalleryActionSelectedCallback");
    }
  }
}
