/*
 * Fragment that shows one photo out of an id list passed in its arguments, with its author, like,
 * delete, report and previous/next controls. onCreateView wires the views and listeners, then
 * showCurrentPhoto calls loadPhoto. loadPhoto wraps the index around the "photosIds" array, stores
 * it back as "photoIndex", enqueues an image load on a TaskManager and, when the author is shown
 * and not yet loaded, submits an author lookup to a single-thread executor. The TaskManager
 * callback either puts the decoded bitmap into the EffectView or reports failure or cancellation
 * to the host through ActionCallback. Like, report and delete state lives in the users-content
 * database keyed by photoId, and updateOptions re-reads it after each change.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.AdFragment;
import com.mobile.bizo.tattoolibrary.EffectView;
import com.mobile.bizo.tattoolibrary.LoadCallback;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.LoadTask;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.ReusableLoadImageTask;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto.ReportIssue;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UsersContentViewer extends AdFragment {
	/**
	 * Implemented by the host activity, which onAttach casts to it; refreshPhoto receives whether
	 * the load was cancelled, openPhoto the current photo's local file or remote URI.
	 */
	public interface ActionCallback {
		void refreshPhoto(final boolean cancelled);
		void openPhoto(final Uri uri);
		void openAuthorProfile(final UsersContentAuthor author);
	}

	/**
	 * Receives the issue picked in the dialog from createReportDialog; it is called only when a
	 * list item is checked.
	 */
	public interface ReportCallback {
		void onReportSelected(final ReportIssue issue);
	}
	
	public static final String LOG_TAG = "UsersContentViewer";
	
	private View optionsButton;
	protected EffectView imageView;
	protected PopupWindow optionsPopup;
	protected UsersContentAuthor author;
	protected ImageView authorPhoto;
	protected ProgressBar authorLoading;
	protected TextView authorName;
	protected ViewGroup authorContainer;
	protected String authorId;
	private ViewGroup deleteOption;
	private TextFitTextView reportOptionText;
	private TextFitTextView likeText;
	/**
	 * Set to MainActivity.getPhotoBitmap() before each load so a reusable task can decode into it;
	 * its nullness is passed as setBaseBitmap's second flag whenever the image is replaced or
	 * cleared.
	 */
	protected Bitmap currentBitmap;
	/**
	 * Set only by the TaskManager's cancel runnable and never reset here, so every later result is
	 * discarded instead of shown.
	 */
	protected boolean cancelled;
	protected ActionCallback actionListener;
	private LinearLayout optionsContainer;
	protected ViewGroup root;

	private TaskManager photoLoader;
	private ExecutorService executor;
	/**
	 * Pending author lookup; it is cancelled with interruption before a newer lookup is submitted.
	 */
	private Future<?> authorFuture;
	/**
	 * Id of the photo on screen; every database call and the file or URL lookup use it.
	 */
	private int photoId; 
	private TextFitTextView deleteText;
	private TextFitTextView tattooText;
	private TextFitTextView prevText;
	private TextFitTextView nextText;
	private View deleteButton;
	private View tattooButton;
	private View likeButton;
	private View prevButton;
	private View nextButton;
	private View likeLayout;
	private View prevLayout;
	private View nextLayout;
	
	/**
	 * Returns true only when a showing popup was actually closed, so a caller can tell whether the
	 * event was consumed.
	 */
	public final boolean dismissOptionsPopup() {
		if(optionsPopup != null && optionsPopup.isShowing()) {
			optionsPopup.dismiss();
			return true;
		}
		else //No popup to dismiss
			return false;
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.users_content_viewer, container, false);
		root = (ViewGroup) layout.findViewById(R.id.usersContentViewer_root);
		imageView = (EffectView) layout.findViewById(R.id.usersContentViewer_image);
		layout.findViewById(R.id.usersContentViewer_deleteLayout);
		deleteButton = layout.findViewById(R.id.usersContentViewer_delete);
		layout.findViewById(R.id.usersContentViewer_tattooLayout);
		tattooButton = layout.findViewById(R.id.usersContentViewer_tattoo);
		likeButton = layout.findViewById(R.id.usersContentViewer_like);
		prevButton = layout.findViewById(R.id.usersContentViewer_prevImage);
		nextButton = layout.findViewById(R.id.usersContentViewer_nextImage);
		layout.findViewById(R.id.usersContentViewer_deleteSeparator);
		layout.findViewById(R.id.usersContentViewer_tattooSeparator);
		likeLayout = layout.findViewById(R.id.usersContentViewer_likeLayout);
		prevLayout = layout.findViewById(R.id.usersContentViewer_prevLayout);
		nextLayout = layout.findViewById(R.id.usersContentViewer_nextLayout);

		deleteText = (TextFitTextView) layout.findViewById(R.id.usersContentViewer_delete_text);
		tattooText = (TextFitTextView) layout.findViewById(R.id.usersContentViewer_tattoo_text);
		likeText = (TextFitTextView) layout.findViewById(R.id.usersContentViewer_like_text);
		prevText = (TextFitTextView) layout.findViewById(R.id.usersContentViewer_prevImage_text);
		nextText = (TextFitTextView) layout.findViewById(R.id.usersContentViewer_nextImage_text);

		final TextFitHelper tfh = new TextFitHelper();
		tfh.addViews(deleteText, tattooText, likeText, prevText, nextText);
		
		// hideNavigation hides the previous and next buttons together; hideLike removes the like
		// button entirely.
		likeLayout.setVisibility(getBooleanArgument("hideLike") ? View.GONE : View.VISIBLE);
		prevLayout.setVisibility(getBooleanArgument("hideNavigation") ? View.GONE : View.VISIBLE);
		nextLayout.setVisibility(getBooleanArgument("hideNavigation") ? View.GONE : View.VISIBLE);
		
		authorContainer = (ViewGroup) layout.findViewById(R.id.usersContentViewer_authorContainer);
		authorPhoto = (ImageView) layout.findViewById(R.id.usersContentViewer_authorPhoto);
		authorName = (TextView) layout.findViewById(R.id.usersContentViewer_authorName);
		authorLoading = (ProgressBar) layout.findViewById(R.id.usersContentViewer_authorLoading);
		
		// One worker thread, so author lookups run one at a time off the UI thread; onDestroyView
		// shuts it down.
		executor = Executors.newSingleThreadExecutor();

		// INVISIBLE rather than GONE keeps the author area's space in the layout.
		authorContainer.setVisibility(getBooleanArgument("hideAuthor") ? View.INVISIBLE : View.VISIBLE);

		loadAd(getApp().getAdConfig(), (ViewGroup) layout.findViewById(R.id.linearLayout1));

		photoLoader = new TaskManager(getActivity(), new LoadCallback() {

            @Override
			public void onResult(final LoadTask task, final TaskResult result,
					final Object userData) {
		        // A null result or null data yields no bitmap, which is then handled as a failure
		        // below.
		        Bitmap tattoo;
                if (result != null && result.getData() != null)
                    tattoo = ((LoadImageTask.LoadResult) result.getData()).bitmap;
                else
                    tattoo = null;
				// The shared photo bitmap is read only while attached; comparing it with the
				// result tells whether the loader decoded into it.
				final Bitmap baseBmp;
				if (getActivity() != null)
					baseBmp = MainActivity.getPhotoBitmap();
				else
					baseBmp = null;
				// After a cancel the result is dropped, and it is recycled only when it is not the
				// shared bitmap from MainActivity.getPhotoBitmap().
				if (cancelled) {
				    if(tattoo != null && tattoo != baseBmp)
				        tattoo.recycle();
				}
				else if(result == null || !result.isSuccessful()){
					// Report a failed load to the host with cancelled set to false.
					notifyLoadState(false);
				}
				else{
				    // The flag uses currentBitmap as set before this load; afterwards
				    // currentBitmap stays non-null only if the result is the shared bitmap, while
				    // a freshly allocated result sets it to null.
				    imageView.setBaseBitmap(tattoo, currentBitmap == null, true);
				    currentBitmap = baseBmp == tattoo ? baseBmp : null;
				}
			}

			@Override
			public void onError(final String error) {
			}
		}, new Runnable(){

            @Override
            public void run() {
                // Mark cancellation first so any result arriving later is discarded, then tell the
                // host.
                cancelled = true;
                notifyLoadState(true);
            }
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showDeleteDialog();
			}
		});

		tattooButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Detach the shared photo bitmap from the EffectView before the photo is opened
				// elsewhere.
				if(currentBitmap != null)
					imageView.setBaseBitmap(null, false, false);
				actionListener.openPhoto(getPhotoUri());
			}
		});

		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				likePhoto();
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
			    showPreviousPhoto();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
			    showNextPhoto();
			}
		});

		optionsButton = layout.findViewById(R.id.usersContentViewer_options);

		// Inflated with root only for layout parameters; the view is hosted by the PopupWindow,
		// not attached to root.
		final View popupLayout = LayoutInflater.from(getActivity()).inflate(R.layout.users_content_viewer_options_popup, root, false);
		popupLayout.findViewById(R.id.usersContentViewer_optionsPopupRoot).setOnClickListener(new DismissPopupListener(this));
		
		optionsContainer = (LinearLayout) popupLayout.findViewById(R.id.usersContentViewer_optionsPopupContainer);
		
		// Full-screen, non-focusable popup whose root view acts as a tap-to-dismiss backdrop
		// around the option list.
		optionsPopup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		
		final TextFitHelper textFitHelper = new TextFitHelper();

		final View reportOption = popupLayout.findViewById(R.id.usersContentViewer_optionsPopupReport);
		final ImageView reportOptionIcon = (ImageView) reportOption.findViewById(R.id.usersContentViewer_optionIcon);
		reportOptionIcon.setImageResource(R.drawable.users_content_viewer_report_selector);
		reportOptionText = (TextFitTextView) reportOption.findViewById(R.id.usersContentViewer_optionText);
		reportOptionText.setMaxLines(1);
		textFitHelper.addViews(reportOptionText);
		reportOptionText.setText(R.string.users_content_viewer_report);
		reportOption.setOnClickListener(new ReportOptionListener(this));
		
		deleteOption = (ViewGroup) popupLayout.findViewById(R.id.usersContentViewer_optionsPopupDelete);
		final ImageView deleteOptionIcon = (ImageView) deleteOption.findViewById(R.id.usersContentViewer_optionIcon);
		deleteOptionIcon.setImageResource(R.drawable.users_content_viewer_delete_selector);
		final TextFitTextView deleteOptionText = (TextFitTextView) deleteOption.findViewById(R.id.usersContentViewer_optionText);
		deleteOptionText.setMaxLines(1);
		textFitHelper.addViews(deleteOptionText);
		deleteOptionText.setText(R.string.users_content_viewer_delete);
		resetTextView(deleteOptionText);
		deleteOption.setOnClickListener(new DeleteOptionListener(this));

		optionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Anchored at root's top-left corner; the MATCH_PARENT size makes it cover the
				// screen.
				optionsPopup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, 0, 0);
			}
		});

		// Create the local photo cache directory before any load downloads into it; an existing
		// directory is fine.
		getPhotosDirectory().mkdirs();

		// Fragment fields outlive the view, so an author kept from an earlier view is rebound at
		// once; with no author this does nothing.
		bindAuthor(((MainActivity) getActivity()).getPicasso());
		showCurrentPhoto();

		return layout;
	}
	
	/**
	 * A missing arguments bundle or a missing key counts as false, so every control is shown by
	 * default.
	 */
	private boolean getBooleanArgument(final String name) {
		return getArguments() != null && getArguments().getBoolean(name);
	}
	
	public final void showCurrentPhoto() {
		loadPhoto(getArguments().getInt("photoIndex"));
	}
	
	/**
	 * Out-of-range indices are allowed here because loadPhoto wraps them.
	 */
	protected final void showNextPhoto() {
		loadPhoto(getArguments().getInt("photoIndex") + 1);
	}
	
	protected final void showPreviousPhoto() {
		loadPhoto(getArguments().getInt("photoIndex") - 1);
	}
	
	private LoadImageTask loadPhoto(int index) {
		final int[] ids = getArguments().getIntArray("photosIds");
		// Wraps any int into 0..length-1, negatives included: with 5 ids, -1 gives ((-1 % 5) + 5)
		// % 5 = 4 and 5 gives 0; an empty array throws ArithmeticException.
		index = ((index % ids.length) + ids.length) % ids.length;
		photoId = ids[index];
		try {
			// A failed lookup leaves authorId null, which hides the author and makes isDeletable
			// return false.
			authorId = getApp().getUsersContentDb().getAuthorHash(photoId);
		}
		catch (Throwable e) {
			authorId = null;
		}
		// Store the wrapped index so next, previous and showCurrentPhoto continue from it.
		getArguments().putInt("photoIndex", index);
		// Detach the previous image when it is the shared bitmap, because the reusable task below
		// decodes into that same bitmap.
		if(currentBitmap != null)
			imageView.setBaseBitmap(null, false, false);
		final LoadImageTask loadTask;
		currentBitmap = MainActivity.getPhotoBitmap();
		// When a shared photo bitmap exists, load into it and the tattoo canvas bitmap instead of
		// allocating; otherwise use a plain LoadImageTask.
		if(currentBitmap != null) {
			final ReusableLoadImageTask reusableLoadTask = new ReusableLoadImageTask(getPhotoUri(), getActivity(), currentBitmap, MainActivity.getTattooCanvasBitmap());
			reusableLoadTask.disableTransform(false);
			loadTask = reusableLoadTask;
		}
		else {
			loadTask = new LoadImageTask(getPhotoUri(), getActivity(), false);
		}
		// A download is saved as usersPhotos/<id>.jpg, the path getPhotoUri checks first next
		// time.
		loadTask.setDownloadDir(getPhotoFile(photoId));
		photoLoader.enqueue(loadTask, null);
		// The author is fetched only when it is shown and the cached author belongs to another
		// photo; the id is copied into a final local for the loader.
		if(!getBooleanArgument("hideAuthor") && !isAuthorLoaded()) {
			final String userId = authorId;
			showAuthorLoading(true);
			if (executor != null) {
				if (authorFuture != null) {
					authorFuture.cancel(true);
				}
				authorFuture = executor.submit(new ViewerAuthorLoader(this, userId));
			}
		}
		// Refresh the like and report labels and the delete option for the new photoId.
		updateOptions();
		updateDeleteVisibility();
		return loadTask;
	}

	/**
	 * All view work is posted to the UI thread, so this can be called from any thread; once
	 * detached it returns without doing anything.
	 */
	protected final void showAuthorLoading(final boolean show) {
		final MainActivity activity = (MainActivity) getActivity();
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Clear the old author first, then rebind it if the cached author matches;
				// otherwise hide the container once loading ends (show is false).
				authorName.setText("");
				authorPhoto.setImageBitmap(null);
				authorContainer.setOnClickListener(null);
				authorLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				if(show)
					authorContainer.setVisibility(View.VISIBLE);
				if(authorId != null && isAuthorLoaded()) {
					final Picasso picasso = activity.getPicasso();
					bindAuthor(picasso);
				}
				else if(!show){
					authorContainer.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Cancels any pending Picasso request on authorPhoto so an earlier, slower load cannot
	 * overwrite this author's picture; a missing author does nothing.
	 */
	protected final void bindAuthor(final Picasso picasso) {
		if(author == null) return;
		authorName.setText(author.getName());
		picasso.cancelRequest(authorPhoto);
		picasso.load(author.getPhotoUri()).error(R.drawable.users_content_ranking_default_photo).placeholder(R.drawable.users_content_ranking_default_photo).fit().centerCrop().into(authorPhoto);
		authorContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				actionListener.openAuthorProfile(author);
			}
		});
		authorLoading.setVisibility(View.INVISIBLE);
		authorContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * True only when the cached author's hash equals the current photo's authorId; a null authorId
	 * gives false.
	 */
	protected final boolean isAuthorLoaded() {
		return author != null && author.getAuthorHash().equals(authorId);
	}
	
	/**
	 * Prefers the cached local file and falls back to the remote URL from
	 * UsersContentDownloadingService.
	 */
	protected final Uri getPhotoUri() {
		final File file = getPhotoFile(photoId);
		return file.exists() ? Uri.fromFile(file) : Uri.parse(UsersContentDownloadingService.getPhotoUrl(getApp(), photoId));
	}
	
	private File getPhotosDirectory() {
		return new File(getActivity().getFilesDir(), "usersPhotos");
	}
	
	/**
	 * For example, id 42 maps to usersPhotos/42.jpg inside the app's files directory.
	 */
	private File getPhotoFile(final int id) {
		return new File(getPhotosDirectory(), String.valueOf(id) + ".jpg");
	}
	
	/**
	 * Like and report labels come from the database for photoId; a failing lookup shows the
	 * not-liked or not-reported text.
	 */
	private void updateOptions() {
		if(reportOptionText != null) {
			reportOptionText.setText(isReported() ? R.string.users_content_viewer_reported : R.string.users_content_viewer_report);
			resetTextView(reportOptionText);
		}
		if(likeText != null) {
			likeText.setText(isLiked() ? R.string.users_content_viewer_liked : R.string.users_content_viewer_like);
			resetTextView(likeText);
		}
		if(deleteText != null) {
			deleteText.setText(R.string.users_content_viewer_delete);
			resetTextView(deleteText);
		}
		resetTextViews(tattooText, prevText, nextText);
	}
	
	/**
	 * Weight is 85 per visible entry: 170 with delete shown and 85 without.
	 */
	protected final void updateDeleteVisibility() {
		final boolean deletable = isDeletable();
		deleteOption.setVisibility(deletable ? View.VISIBLE : View.GONE);
		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
		layoutParams.weight = 85 * (deletable ? 2 : 1);
		optionsContainer.setLayoutParams(layoutParams);
	}
	
	/**
	 * Only while attached, since the host activity is the listener.
	 */
	protected final void notifyLoadState(final boolean cancelled) {
		if(getActivity() != null) {
			final ActionCallback listener = actionListener;
			getPhotoUri();
			listener.refreshPhoto(cancelled);
		}
	}
	
	/**
	 * An already liked photo only gets an info toast; otherwise it is marked liked, its stored
	 * count is incremented and the labels are refreshed. Database errors are only logged.
	 */
	protected final void likePhoto() {
		if(isLiked())
			Toast.makeText(getActivity(), R.string.users_content_viewer_like_info, Toast.LENGTH_LONG).show();
		else {
			try {
				final PhotoDatabaseHelper db = getApp().getUsersContentDb();
				if(!isLiked()) {
					db.setLiked(photoId, true);
					db.incrementLikes(photoId);
				}
				updateOptions();
			}
			catch (Throwable e) {
				Log.e(LOG_TAG, "like has failed", e);
			}
		}
	}
	
	private AlertDialog deleteDialog;

	/**
	 * Does nothing unless the photo is deletable; on confirmation it records the deletion, hides
	 * the option, shows a toast and leaves through the activity's back handling.
	 */
	protected final void showDeleteDialog() {
		if(isDeletable())
			deleteDialog = new AlertDialog.Builder(getActivity()).
			setTitle(R.string.users_content_viewer_delete_title).
			setMessage(R.string.users_content_viewer_delete_message).
			setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						    deletePhoto();
							updateDeleteVisibility();
							Toast.makeText(getActivity(), R.string.users_content_viewer_delete_confirmation, Toast.LENGTH_LONG).show();
							((MainActivity) getActivity()).onBackPressed();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();

	}
	
	private AlertDialog reportDialog;
	
	/**
	 * An already reported photo gets an info toast instead of a second report.
	 */
	protected final void showReportDialog() {
		if(isReported())
			Toast.makeText(getActivity(), R.string.users_content_viewer_report_info, Toast.LENGTH_LONG).show();
		else {
			reportDialog = createReportDialog(getActivity(), new ReportCallback() {
				@Override
				public void onReportSelected(final ReportIssue issue) {
					reportIssue(issue);
				}
			});
		}
	}

	/**
	 * Lists every ReportIssue as a single-choice row; the positive button's listener is replaced
	 * after show(), so tapping it with nothing selected keeps the dialog open and shows a hint.
	 */
	public static AlertDialog createReportDialog(final Context context, final ReportCallback callback) {
		final ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setAdapter(new ArrayAdapter<ReportIssue>(context, android.R.layout.simple_list_item_single_choice, ReportIssue.values()){
		    
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the default row but shows the issue's string resource instead of its
                // toString, in white 18sp text with a wrapped height.
                TextView view = (TextView) super.getView(position, convertView, parent);
                ReportIssue item = getItem(position);
                
                view.setTextColor(Color.WHITE);
                view.setTextSize(18);
                view.setText(item.nameResId);
                
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params != null) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);
                }
                
                return view;
            }
		});
		
		final AlertDialog dialog = new AlertDialog.Builder(context).
				setView(listView).
				setTitle(R.string.users_content_viewer_report_title).
				setMessage(R.string.users_content_viewer_report_message).
				setPositiveButton(android.R.string.yes, null).
				setNegativeButton(android.R.string.cancel, null).
				show();
		
		// getButton returns the button only after show(), which is why the listener is set here.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ReportIssue issue = null;
                final int position = listView.getCheckedItemPosition();
                
                if(position != ListView.INVALID_POSITION)
                    issue = (ReportIssue)listView.getItemAtPosition(position);
                
                if(issue != null){
                    callback.onReportSelected(issue);
                    Toast.makeText(context, R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show(); 
                    dialog.dismiss();
                }
                else {
                    Toast.makeText(context, R.string.users_content_viewer_report_select_issue, Toast.LENGTH_SHORT).show(); 
                }
            }
        });
		
		//Limit the list height to 55% of the screen height
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// For example, a screen 1920 pixels high gives a list 1056 pixels high.
		params.height = (int) ((context.getResources().getDisplayMetrics().heightPixels) * 0.55f);
		listView.setLayoutParams(params);
		return dialog;
	}

	/**
	 * Database failures count as not reported, so the report option stays available.
	 */
	private boolean isReported() {
		final boolean b;
		try {
			b = getApp().getUsersContentDb().isReported(photoId);
		}
		catch(Throwable e) {
			Log.e(LOG_TAG, "isReported has failed", e);
			return false;
		}
		return b;
	}
	
	/**
	 * Stores the issue id, then the reported flag; a failure in either is only logged, and labels
	 * refresh only when both succeed.
	 */
	protected final void reportIssue(final ReportIssue issue) {
		try {
			getApp().getUsersContentDb().setReportIssue(photoId, issue.issueId);
			getApp().getUsersContentDb().setReported(photoId, true);
			updateOptions();
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "report has failed", e);
		}
	}
	
	private boolean isLiked() {
		final boolean b;
		try {
			b = getApp().getUsersContentDb().isLiked(photoId);
		}
		catch(Throwable e) {
			Log.e(LOG_TAG, "isLiked has failed", e);
			return false;
		}
		return b;
	}
	
	/**
	 * Deletable only when the photo is neither blocked nor deleted and the SHA-256 of the local
	 * author matches authorId, ignoring case; a null authorId or any database error yields false.
	 */
	private boolean isDeletable() {
		try {
			final PhotoDatabaseHelper db = getApp().getUsersContentDb();
			if(db.isBlocked(photoId) || db.isDeleted(photoId))
				return false;
			final String id = db.getLocalAuthor();
			final String authorId = id != null ? HashHelper.calculateSHA256(id) : null;
			return this.authorId.equalsIgnoreCase(authorId);
		}
		catch(Throwable e) {
			Log.e(LOG_TAG, "isDeletable has failed", e);
			return false;
		}
	}

	/**
	 * Records a removal pairing photoId with the local author, then flags the photo deleted so
	 * isDeletable returns false afterwards.
	 */
	protected final void deletePhoto() {
		try {
			final PhotoDatabaseHelper db = getApp().getUsersContentDb();
			final String id = db.getLocalAuthor();
			final RemovedPhoto photo = new RemovedPhoto(photoId, id);
			db.addRemoval(photo);
			db.setDeleted(photo.getId(), true);
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "delete has failed", e);
		}
	}

	/**
	 * shutdownNow interrupts any running author lookup, and nulling executor stops loadPhoto from
	 * submitting new ones; the empty catches cover dialogs that were never created.
	 */
	@Override
	public final void onDestroyView() {
		if(executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if(optionsPopup != null)
			optionsPopup.dismiss();
		if(imageView != null)
		    imageView.setBaseBitmap(null, currentBitmap == null, false);
		if(photoLoader != null)
			photoLoader.dismissProgress();
		try {
			reportDialog.dismiss();
		}
		catch (Throwable e) {}
		try {
			deleteDialog.dismiss();
		}
		catch (Throwable e) {}
		super.onDestroyView();
	}
	
	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			actionListener = (ActionCallback) activity;
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnUsersContentViewerActionSelectedCallback");
		}
	}
}
