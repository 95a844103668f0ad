/*
 * Grid adapter that turns a list of user photo IDs into thumbnail cells. Each ID is resolved to a
 * photo through the activity, and the cell's child views are cached in a PhotoViewHolder stored as
 * the view tag. The thumbnail is loaded by Picasso under the given cache tag, with a progress bar
 * shown until the load succeeds or fails. Every thumbnail view this adapter inflates is kept in a
 * set, so releaseImages can clear their drawables when the owner tears down.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UsersContentPhotoAdapter extends ArrayAdapter<Integer> {

    /**
     * Grows by one entry per freshly inflated cell; recycled cells are already present, and the
     * set ignores repeats.
     */
    private Set<UsersContentThumbImageView> thumbViews = new HashSet<>();

    private Point thumbSize;
    private Bitmap placeholder;
    private Picasso picasso;
    private MainActivity activity;
    private LayoutInflater inflater;
    private String cacheTag;
    private BitmapDrawable loadingDrawable;

    public UsersContentPhotoAdapter(MainActivity activity, Point thumbSize, Bitmap placeholder, Picasso picasso, String cacheTag, List<Integer> photoIds) {
        super(activity, R.layout.users_content_item_layout, photoIds);

        this.activity = activity;
        this.thumbSize = thumbSize;
        this.placeholder = placeholder;
        this.picasso = picasso;
        this.cacheTag = cacheTag;
        this.inflater = LayoutInflater.from(activity);
        // Drawable form of the placeholder, shown by Picasso while a thumbnail downloads; the raw
        // bitmap is used directly when there is no URL.
        this.loadingDrawable = new BitmapDrawable(placeholder);
    }

    /**
     * Drops each tracked view's drawable so the thumbnails can be released; the views themselves
     * stay in the set.
     */
    public void releaseImages() {
        for(UsersContentThumbImageView thumbView : thumbViews) {
            thumbView.setImageDrawable(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // May be null when the ID has no matching photo; every use below checks for that and falls
        // back to empty text, 0, a hidden icon and the placeholder.
        final UsersContentPhoto photo = activity.getUsersContentPhotoById(this.getItem(position));

        UsersContentThumbImageView thumbView;
        TextView dateText;
        TextView likesText;
        ImageView importantIcon;
        ProgressBar loadingBar;

        // A view without a tag carries no holder, so it is treated like a missing view and
        // inflated anew.
        if(convertView == null || convertView.getTag() == null) {
            // Inflated with no parent, so the layout root gets no layout params of its own; they
            // are set explicitly further down.
            convertView = inflater.inflate(R.layout.users_content_item_layout, null);

            thumbView = (UsersContentThumbImageView)convertView.findViewById(R.id.usersContentItem_thumb);
            dateText = (TextView)convertView.findViewById(R.id.usersContentItem_date);
            likesText = (TextView)convertView.findViewById(R.id.usersContentItem_likes);
            importantIcon = (ImageView)convertView.findViewById(R.id.usersContentItem_important);
            loadingBar = (ProgressBar)convertView.findViewById(R.id.usersContentItem_loading);

            convertView.setTag(new PhotoViewHolder(thumbView, dateText, likesText, importantIcon, loadingBar));

            thumbViews.add(thumbView);
        } else {
            PhotoViewHolder photoViewTag = (PhotoViewHolder)convertView.getTag();

            thumbView = photoViewTag.thumbView;
            dateText = photoViewTag.dateText;
            likesText = photoViewTag.likesText;
            importantIcon = photoViewTag.importantIcon;
            loadingBar = photoViewTag.loadingBar;
        }

        // Fixes every cell, new or recycled, to thumbSize in pixels.
        convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));

        dateText.setText(photo != null ? photo.getAuthorFirstName() : "");
        likesText.setText(String.valueOf(photo != null ? photo.getHeight() : 0));

        importantIcon.setVisibility(photo != null && photo.isFeatured() ? View.VISIBLE : View.INVISIBLE);

        // Final copy so the Picasso callback can hide this cell's bar.
        final ProgressBar bar = loadingBar;

        String thumbUrl = photo!=null ? UsersContentDownloadingService.getThumbUrl((TattooLibraryApp)activity.getApplication(),photo.getId()) : null;

        // Shown before each load; both callbacks and the no-URL branch hide it again.
        loadingBar.setVisibility(View.VISIBLE);
        if(thumbUrl != null && thumbUrl.length() > 0) {

            com.squareup.picasso.Callback imgCallback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    bar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError() {
                    bar.setVisibility(View.INVISIBLE);
                }
            };

            // Tagging with cacheTag lets the owner cancel all pending loads from this adapter with
            // one cancelTag call.
            picasso.load(thumbUrl).tag(cacheTag).placeholder(loadingDrawable).into(thumbView, imgCallback);
        } else {
            thumbView.setImageBitmap(placeholder);

            loadingBar.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public static final class PhotoViewHolder {
        public final UsersContentThumbImageView thumbView;
        public final TextView dateText;
        public final TextView likesText;
        public final ImageView importantIcon;
        public final ProgressBar loadingBar;

        public PhotoViewHolder(UsersContentThumbImageView thumbView, TextView dateText, TextView likesText, ImageView importantIcon, ProgressBar loadingBar) {
            this.thumbView = thumbView;
            this.dateText = dateText;
            this.likesText = likesText;
            this.importantIcon = importantIcon;
            this.loadingBar = loadingBar;
        }
    }
}
