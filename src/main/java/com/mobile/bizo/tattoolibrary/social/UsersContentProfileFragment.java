/*
 * Profile screen for one ranked author, read from the "author" argument. It shows the author's
 * photo, name, photo count and total likes, plus a grid of that author's photos ordered by likes
 * from the app database. The grid uses UsersContentPhotoAdapter with a shared placeholder bitmap
 * and Picasso. A tap reports the full ID list and the tapped position to the host activity, which
 * onAttach requires to implement OnPhotoSelectedListener. The first visible grid position survives
 * recreation, and onDestroyView frees the placeholder, clears the thumbnails and cancels loads
 * under the adapter's cache tag.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.AdFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class UsersContentProfileFragment extends AdFragment {

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(List<Integer> photoIds, int position);
    }

    private ImageView photoView;
    private TextFitTextView nameText;
    private TextFitTextView photosText;
    private TextFitTextView likesText;
    private GridView gallery;

    protected List<Integer> photoIds;
    protected OnPhotoSelectedListener listener;

    private UsersContentPhotoAdapter photoAdapter;
    private Picasso picasso;
    private int scrollPosition;

    private Bitmap placeholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users_content_ranking_profile, container, false);

        // restore scroll position
        if(savedInstanceState != null) {
            // Saved by onSaveInstanceState as the grid's first visible position; stays 0 when
            // there is no saved state.
            scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
        }

        UsersContentAuthor author = (UsersContentAuthor)getArguments().getSerializable("author");

        photoView = (ImageView)v.findViewById(R.id.usersContentRankingProfile_photo);
        nameText = (TextFitTextView)v.findViewById(R.id.usersContentRankingProfile_name);

        photosText = (TextFitTextView)v.findViewById(R.id.usersContentRankingProfile_photos);
        likesText = (TextFitTextView)v.findViewById(R.id.usersContentRankingProfile_likes);

        gallery = (GridView) v.findViewById(R.id.usersContentRankingProfile_gallery);
        // The gap between grid rows is 1% of the display height, e.g. 1920 pixels gives 19.
        gallery.setVerticalSpacing((int)(getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));

        final UsersContentProfileFragment fragment = this;
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the whole ID list together with the tapped index, rather than a single
                // photo ID.
                fragment.listener.onPhotoSelected(fragment.photoIds, position);
            }
        });

        // placeholder
        placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);

        picasso = ((MainActivity)getActivity()).getPicasso();

        // obtain photos for author
        try {
            // On any failure the list becomes empty, so the grid shows nothing and the photo count
            // reads 0.
            photoIds = getApp().getUsersContentDb().getPhotoIdsByLikes(false, false, null, author.getAuthorHash(), null, null, null);
        } catch (Throwable t) {
            Log.e("UsersContentRankingProfileFragment", "Error while getting photos", t);

            photoIds = new ArrayList<Integer>();
        }

        // Cells are 45% of the screen width wide and 85% of that tall, e.g. 1080 pixels wide gives
        // 486 by 413.
        int thumbWidth = (int)(0.45f * getResources().getDisplayMetrics().widthPixels);
        int thumbHeight = (int)(0.85f * thumbWidth);

        Point thumbSize = new Point(thumbWidth, thumbHeight);
        photoAdapter = new UsersContentPhotoAdapter((MainActivity) getActivity(), thumbSize, placeholder, picasso, "UsersContentRankingProfile", photoIds);

        gallery.setAdapter(photoAdapter);

        // restore scroll position
        if(scrollPosition < photoAdapter.getCount()) {
            // Only restores when the saved position still exists in the freshly loaded list.
            gallery.setSelection(scrollPosition);
        }

        // The default profile drawable covers both loading and failure of the author photo.
        picasso.load(author.getPhotoUri()).placeholder(R.drawable.users_content_ranking_default_photo).error(R.drawable.users_content_ranking_default_photo).into(photoView);

        nameText.setText(author.getName());
        nameText.setMaxLines(2);
        nameText.setFitOnlyHeight(true);

        photosText.setText(getString(R.string.users_content_ranking_profile_photos) + ": " + photoIds.size());
        likesText.setText(getString(R.string.users_content_ranking_profile_likes) + ": " + author.getAllLikesCount());

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The placeholder is decoded anew in each onCreateView, so it is recycled here with the
        // view.
        if(placeholder != null) {
            placeholder.recycle();
            placeholder = null;
        }

        if(photoAdapter != null) {
            photoAdapter.releaseImages();
        }

        if(gallery != null) {
            gallery.setAdapter(null);
        }

        if(picasso != null) {
            // Must match the cache tag passed to the adapter, or pending thumbnail loads keep
            // running.
            picasso.cancelTag((Object) "UsersContentRankingProfile");
            picasso = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gallery != null) {
            outState.putInt("listScrollPosition", gallery != null ? gallery.getFirstVisiblePosition() : 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a descriptive ClassCastException when the host activity lacks the
            // listener that the grid's click handler calls.
            this.listener = (OnPhotoSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingProfileActionSelectedCallback");
        }
    }
}
