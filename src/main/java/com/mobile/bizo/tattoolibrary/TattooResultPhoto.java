/*
 * A fragment that shows one photo from a list of file paths in its arguments and lets the user
 * swipe between photos, delete, share and, when the app has additional data, publish. loadPhoto
 * picks a path by wrapped index, writes the index back into the arguments and enqueues a load on
 * the TaskManager. onPhotoLoaded then puts the result on the EffectView. When the host
 * MainActivity provides a shared photo bitmap, the load decodes into it, and baseBitmap records
 * whether the view shows that shared bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.social.SocialUploader;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;

public class TattooResultPhoto extends AdFragment
{
    /**
     * Non-null only while the view shows the activity's shared photo bitmap. It is set in
     * loadPhoto and cleared in onPhotoLoaded when the result is a different bitmap.
     */
    private Bitmap baseBitmap;
    private EffectView photoView;
    private View deleteButton;
    private View shareButton;
    private TextFitHelper textStyler;
    private TextFitTextView deleteText;
    private TextFitTextView shareText;
    private TextFitTextView publishText;
    private ViewGroup middleLayout;
    private View publishButton;

    /**
     * The host activity, cast in onAttach; it receives delete, share and load-failure events.
     */
    protected PhotoActionListener listener;
    /**
     * The photo currently shown. Delete, share, publish and the upload-state check all use it.
     */
    protected File photoFile;
    
    private TaskManager photoLoader;

    public final Bitmap getBaseBitmap()
    {
        // Reads from the view instead of the field, so it returns whatever bitmap is displayed, or
        // null before the view exists.
        return photoView != null ? photoView.getBaseBitmap() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final TattooResultPhoto mThis = this;

        View view = inflater.inflate(R.layout.photo_activity, container, false);
        photoView = (EffectView) view.findViewById(R.id.photo_image);
        deleteButton = view.findViewById(R.id.photo_delete);
        shareButton = view.findViewById(R.id.photo_share);
        deleteText = (TextFitTextView) view.findViewById(R.id.photo_delete_text);
        shareText = (TextFitTextView) view.findViewById(R.id.photo_share_text);
        publishText = (TextFitTextView) view.findViewById(R.id.photo_middle_text);
        resetTextViews(deleteText, shareText);
        textStyler = new TextFitHelper();
        textStyler.addTextViews(deleteText, shareText, publishText);
        updatePublishButton();

        // The arguments bundle must be set before the view is created; it is read here and on
        // every load.
        if(getArguments().getBoolean("hideDelete"))
        {
            deleteButton.setVisibility(View.INVISIBLE);
            deleteText.setVisibility(View.INVISIBLE);
        }

        if(getArguments().getBoolean("hideShare"))
        {
            shareButton.setVisibility(View.INVISIBLE);
            shareText.setVisibility(View.INVISIBLE);
        }

        ViewGroup adView = (ViewGroup)view.findViewById(R.id.linearLayout1);
        loadAd(getApp().getShareUrl(), adView);

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each handler passes the file current at click time, since photoFile changes with
                // every swipe.
                listener.onDelete(photoFile);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onShare(mThis, photoFile);
            }
        });

        // A swipe must cover a quarter of the screen width at 2.5 times that many pixels per
        // second: on a 1080 px wide screen, 270 px at over 675 px/s.
        int minDistance = getResources().getDisplayMetrics().widthPixels / 4;
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeListener(minDistance, (int)(2.5f * minDistance)));

        photoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning the detector's result leaves touches it does not recognise unconsumed.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Errors passed to onError are dropped; every result, successful or not, goes to
        // onPhotoLoaded.
        photoLoader = new TaskManager(getActivity(), new LoadCallback()
        {
            @Override
            public void onError(String message)
            {
                // Ignore
            }

            @Override
            public void onResult(LoadTask task, TaskResult result, Object extras)
            {
                onPhotoLoaded(result);
            }
        });

        // Loads the photo at the index given in the arguments; loadPhoto wraps it into range.
        loadPhoto(getArguments().getInt("photoIndex"));

        middleLayout = (ViewGroup)view.findViewById(R.id.photo_middle_layout);
        publishButton = view.findViewById(R.id.photo_middle);

        final TattooResultPhoto fragment = this;

        // The publish controls are shown and wired only when the app has additional data.
        if(getApp().hasAdditionalData())
        {
            middleLayout.setVisibility(View.VISIBLE);
            publishButton.setBackgroundResource(R.drawable.users_content_publish_selector);
            publishButton.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // A photo already queued or uploaded by this author is not sent again; the
                    // user gets an information toast instead.
                    if (isUploading()) {
                        Toast.makeText(fragment.getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
                    } else {
                        Uri imageUri = Uri.fromFile(photoFile);
                        MainActivity mainActivity = (MainActivity)fragment.getActivity();
                        // The fragment may be detached by the time of the click, so the upload
                        // starts only when a MainActivity is present.
                        if (mainActivity != null) {
                            mainActivity.getUsersContentHelper().startUpload(imageUri, true, new SocialUploader.UploadCallback()
                            {
                                
                                @Override
                                public void onSuccess()
                                {
                                    updatePublishButton();
                                    Toast.makeText(fragment.getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();                                    
                                }
                                
                                @Override
                                public void onResult(boolean uploadResult)
                                {
                                    // Only failures show a toast here; success is handled in
                                    // onSuccess.
                                    if (!uploadResult) {
                                        Toast.makeText(fragment.getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });            
            updatePublishButton();
        }


        return view;
    }

    protected final void showNextPhoto()
    {
        // The index can run past the end; loadPhoto wraps it to the first photo.
        loadPhoto(getArguments().getInt("photoIndex") + 1);
    }

    protected final void showPreviousPhoto()
    {
        // The index can go below zero; loadPhoto wraps it to the last photo.
        loadPhoto(getArguments().getInt("photoIndex") - 1);
    }

    private LoadImageTask loadPhoto(int photoIndex)
    {
        // photosPaths must not be empty, because the remainder by zero below would throw
        // ArithmeticException.
        String[] photosPaths = getArguments().getStringArray("photosPaths");

        // Java's remainder keeps the sign, so a negative result is shifted up: with 5 paths, -1 %
        // 5 = -1 becomes 4, and 5 % 5 = 0.
        photoIndex %= photosPaths.length;

        if(photoIndex < 0)
        {
            photoIndex += photosPaths.length;
        }

        String path = photosPaths[photoIndex];

        photoFile = new File(path);
        // Stored back so showNextPhoto and showPreviousPhoto step from the photo now shown.
        getArguments().putInt("photoIndex", photoIndex);

        // The view still shows the shared bitmap that the new task will decode into, so the view
        // is detached from it first.
        if(baseBitmap != null)
        {
            photoView.setBaseBitmap(null, false, false);
        }

        LoadImageTask task;

        baseBitmap = ((MainActivity)getActivity()).getPhotoBitmap();

        if(baseBitmap != null)
        {
            // Decodes into the shared photo bitmap, using the tattoo canvas bitmap as scratch. The
            // disableTransform call below turns the transform pass off for this load.
            task = new ReusableLoadImageTask(
                    Uri.fromFile(photoFile),
                    getActivity(),
                    baseBitmap,
                    ((MainActivity)getActivity()).getTattooCanvasBitmap());

            ((ReusableLoadImageTask)task).disableTransform(false);
        }
        else
        {
            // Without a shared bitmap, the plain task allocates a new one.
            task = new LoadImageTask(Uri.fromFile(photoFile), getActivity(), false);
        }

        photoLoader.enqueue(task, null);

        return task;
    }

    protected final void onPhotoLoaded(TaskResult result)
    {
        // Failure is reported when isSuccessful() is false, and the bitmap is read otherwise.
        if(!result.isSuccessful())
        {
            listener.onLoadFailed();
        }
        else
        {
            Bitmap loaded = ((LoadImageTask.LoadResult)result.getData()).bitmap;

            // The second argument is true only when this load did not go through the shared
            // bitmap.
            photoView.setBaseBitmap(loaded, baseBitmap == null, true);

            Bitmap photo = getActivity() != null ? ((MainActivity)getActivity()).getPhotoBitmap() : null;

            // The reusing task may have fallen back to an allocating load, or the activity may be
            // gone. In either case the result is not the shared bitmap, and baseBitmap is cleared.
            if(loaded != photo)
            {
                photo = null;
            }

            baseBitmap = photo;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        updatePublishButton();
    }
    
    protected final void updatePublishButton()
    {
        // Does nothing until onCreateView has assigned the publish views.
        if (middleLayout != null && publishText != null)
        {
            final boolean isUploading = isUploading();
            // The label shows the published text while the file is queued or already uploaded.
            publishText.setText(isUploading ? R.string.photo_published : R.string.photo_publish);
            resetTextView(publishText);
        }
    }
    
    protected final boolean isUploading()
    {
        return TattooResultPhoto.isFileUploading(getApp(), photoFile);
    }
    
    /**
     * A file counts as uploading when its key is queued for upload or the database already holds
     * it under the local author's SHA-256 hash. With no local author, the lookup uses an empty
     * author hash. Any throwable is logged and the result is false.
     */
    public static boolean isFileUploading(TattooLibraryApp app, File f)
    {
        boolean isUploading = false;
        try
        {
            String authorId = app.getUsersContentDb().getLocalAuthor();
            String authorIdHash = "";
            if (authorId != null)
            {
                authorIdHash = HashHelper.calculateSHA256(authorId);
            }
            String keyHash = SocialUploader.calculateFileKey(Uri.fromFile(f));
            boolean isQueued = app.getUsersContentDb().isUploadNamed(keyHash);
            boolean isUploaded = app.getUsersContentDb().hasPhoto(keyHash, authorIdHash);
            isUploading = isQueued || isUploaded;
        }
        catch (Throwable thr)
        {
            Log.e("TattooResultPhoto", "isUploading has failed", thr);
        }
        return isUploading;
    }
    
    @Override
    public void onDestroyView()
    {
        if(photoView != null)
        {
            // Clears the view's bitmap on teardown; the second argument follows the same rule as
            // in onPhotoLoaded.
            photoView.setBaseBitmap(null, baseBitmap == null, false);
        }
        if (photoLoader != null)
        {
            photoLoader.dismissProgress();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception.
        try
        {
            listener = (PhotoActionListener)context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnResultPhotoActionSelectedCallback");
        }
    }

    /**
     * Turns horizontal flings into photo navigation: right to left goes to the next photo and left
     * to right to the previous. Each needs both the distance and the horizontal speed above their
     * thresholds.
     */
    final class SwipeListener extends GestureDetector.SimpleOnGestureListener
    {
        private int minDistance;
        private int minVelocity;

        public SwipeListener(int minDistance, int minVelocity)
        {
            this.minDistance = minDistance;
            this.minVelocity = minVelocity;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // ignore vertical swipes
            if(e1.getX() - e2.getX() > minDistance && Math.abs(velocityX) > minVelocity)
            {
                showNextPhoto();
            }
            else if(e2.getX() - e1.getX() > minDistance && Math.abs(velocityX) > minVelocity)
            {
                showPreviousPhoto();
            }
            else
            {
                // The fling is reported as not handled, so the detector does not consume it.
                return false;
            }

            return true;
        }
    }

    /**
     * Implemented by the host activity. The fragment only reports these events and leaves
     * load-failure handling, deletion and sharing to the activity.
     */
    public interface PhotoActionListener
    {
        void onLoadFailed();
        void onDelete(File photo);
        void onShare(TattooResultPhoto fragment, File photo);
    }
}
