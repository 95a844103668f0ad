/*
 * Ranking screen that signs the user in through GoogleSignInApi, fetches the author ranking on a
 * background AuthorLoader thread, and lists each author's rank, photo, name and likes. getLogger
 * launches the sign-in intent once. onActivityResult then starts the loader, records the account
 * email as the local author and marks the fragment logged in; a failure shows an error toast
 * instead. The logged-in flag and the fetched list are saved with the instance state, so a
 * recreated view can show the ranking again without a new sign-in. Taps on an author go to the
 * host activity, which must implement OnAuthorSelectedListener.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.AdFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class UsersContentRankingFragment extends AdFragment {

    public interface OnAuthorSelectedListener {
        void onAuthorSelected(UsersContentAuthor author);
    }

    /**
     * List adapter that binds each author to a recycled row whose child views are cached in a
     * RankingItemHolder tag; every row is sized to the height given by showRanking.
     */
    public static final class RankingAdapter extends ArrayAdapter<UsersContentAuthor> {

        public static final class RankingItemHolder {
            protected final TextFitTextView rankText;
            protected final ImageView photoView;
            protected final TextFitTextView nameText;
            protected final TextFitTextView likesText;

            protected RankingItemHolder(TextFitTextView rankView, ImageView photoView, TextFitTextView nameView, TextFitTextView likesView) {
                this.rankText = rankView;
                this.photoView = photoView;
                this.nameText = nameView;
                this.likesText = likesView;
            }
        }

        private int itemHeight;
        private Picasso picasso;

        public RankingAdapter(Context context, int itemHeight, Picasso picasso, List<UsersContentAuthor> authors) {
            super(context, 0, authors);

            this.picasso = picasso;
            this.itemHeight = itemHeight;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UsersContentAuthor author = getItem(position);

            RankingItemHolder holder;
            // A recycled row is expected to carry the holder set when it was inflated below.
            if(convertView != null) {
                holder = (RankingItemHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.users_content_ranking_item, parent, false);

                holder = new RankingItemHolder(
                        (TextFitTextView) convertView.findViewById(R.id.usersContentRankingItem_rank),
                        (ImageView) convertView.findViewById(R.id.usersContentRankingItem_photo),
                        (TextFitTextView) convertView.findViewById(R.id.usersContentRankingItem_name),
                        (TextFitTextView) convertView.findViewById(R.id.usersContentRankingItem_likes)
                );
                convertView.setTag(holder);
            }

            // set height of item
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // The layout params come from inflating against the parent; the height is only forced
            // when they exist.
            if(params != null) {
                params.height = itemHeight;
                convertView.setLayoutParams(params);
            }

            // set background for item
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.users_content_ranking_item_bg0_selector : R.drawable.users_content_ranking_item_bg1_selector);

            // Even positions use the bg0 selector and odd ones bg1, giving alternating stripes
            // (e.g. position 3 gets bg1), and the signed-in user's own entry gets a distinct name
            // color.
            int color = getContext().getResources().getColor(author.isMe() ? R.color.users_content_ranking_item_me_text_color : R.color.users_content_ranking_item_text_color);

            holder.rankText.setText(String.valueOf(author.getRank()));
            holder.nameText.setText(author.getName());
            holder.nameText.setTextColor(color);

            holder.nameText.setMaxLines(1);
            holder.nameText.setFitOnlyHeight(true);

            holder.likesText.setText(String.valueOf(author.getAllLikesCount()));

            // Loads are tagged "UsersContentRanking" so onDestroyView can cancel every pending
            // author photo; fit and centerCrop scale it to the ImageView's measured size.
            picasso.load(author.getPhotoUri()).tag("UsersContentRanking").error(R.drawable.users_content_ranking_default_photo)
                    .placeholder(R.drawable.users_content_ranking_default_photo).fit().centerCrop().into(holder.photoView);

            return convertView;
        }
    }

    private static final int SIGN_IN_REQUEST = 132;

    protected OnAuthorSelectedListener listener;

    /**
     * Written by AuthorLoader from its worker thread before it posts showRanking, and saved in the
     * instance state.
     */
    protected ArrayList<UsersContentAuthor> rankingData;
    private RankingAdapter adapter;

    private Picasso picasso;
    private ProgressBar loadingBar;
    private ViewGroup labelsContainer;
    private ListView rankingList;

    /**
     * loginRequested guards against a second sign-in launch while one is pending; loggedIn is set
     * only after a successful sign-in or restored from saved state.
     */
    private boolean loginRequested;
    private boolean loggedIn;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGN_IN_REQUEST) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Success starts the ranking fetch on a new thread. A cancelled sign-in falls through
            // both branches and leaves loggedIn unchanged without an error, while any other
            // failure, or no result at all, shows the error toast.
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                String authorName = acct.getDisplayName();
                String authorEmail = acct.getEmail();
                Uri photoUri = acct.getPhotoUrl();
                // When the account has no photo, the literal text "null" is sent rather than a
                // null reference.
                String photoUrl = photoUri != null ? photoUri.toString() : "null";

                new Thread(new AuthorLoader(this, authorEmail, authorName, photoUrl)).start();

                // save local author
                try {
                    // Stored so getLogger passes it to createSignInIntent next time; a failure
                    // here is only logged and does not undo the login.
                    getApp().getUsersContentDb().setLocalAuthor(authorEmail);
                } catch(Throwable t) {
                    Log.e("UsersContentRanking", "setLocalAuthor has failed", t);
                }

                loggedIn = true;
            } else if (result == null || !result.getStatus().isCanceled()) {
                showError();

                loggedIn = false;
            }

            // Cleared for every outcome, cancel included, so getLogger may launch sign-in again.
            loginRequested = false;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users_content_ranking, container, false);

        picasso = ((MainActivity)getActivity()).getPicasso();

        // init labels container and hide it until the ranking is shown
        labelsContainer = (ViewGroup)v.findViewById(R.id.usersContentRanking_labelsContainer);

        // add each label to a shared text fit helper
        TextFitHelper t = new TextFitHelper();
        for(int i=0;i<labelsContainer.getChildCount();i++) {
            View labelView = labelsContainer.getChildAt(i);
            if(labelView instanceof TextFitTextView) {
                t.addTextView((TextFitTextView)labelView);
            }
        }

        labelsContainer.setVisibility(View.INVISIBLE);

        loadingBar = (ProgressBar)v.findViewById(R.id.usersContentRanking_loading);
        rankingList = (ListView)v.findViewById(R.id.usersContentRanking_ranking);

        final UsersContentRankingFragment fragment = this;
        rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UsersContentAuthor author = (UsersContentAuthor) parent.getItemAtPosition(position);
                fragment.listener.onAuthorSelected(author);
            }
        });

        // load ranking from saved state
        if(savedInstanceState != null && !loggedIn && !loginRequested) {
            // Saved state is read only when this instance has neither a login nor a pending
            // request, so values this instance already holds, e.g. when only its view is rebuilt,
            // win over the saved ones. The saved list is used only if the saved flag also says
            // logged in.
            loggedIn = savedInstanceState.getBoolean("logged", false);
            Serializable serializableRankingData = savedInstanceState.getSerializable("rankingData");

            if(serializableRankingData instanceof ArrayList && loggedIn) {
                rankingData = (ArrayList<UsersContentAuthor>) serializableRankingData;
            }
        }

        // Without both a login and data, sign-in starts here unless the arguments set
        // disableAutostartLogin, as the ranking tab does; getLogger then runs only when that page
        // is selected.
        if(loggedIn && rankingData != null) {
            showRanking(rankingData);
        } else {
            // start log-in automatically if not disabled in arguments
            if(getArguments() == null || !getArguments().getBoolean("disableAutostartLogin", false)) {
                getLogger();
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(picasso != null) {
            // Cancels author photo loads still pending for the rows of this view.
            picasso.cancelTag((Object) "UsersContentRanking");
            picasso = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // rankingData may still be null here; it is only restored when the saved logged flag is
        // true.
        outState.putSerializable("rankingData", rankingData);
        outState.putBoolean("logged", loggedIn);
    }

    protected void getLogger() {
        // Does nothing while a sign-in is pending or after login, so repeated page selections
        // launch only one sign-in.
        if (!loginRequested && !loggedIn) {
            // get local author if any
            String localAuthor = null;
            try {
                // A failure leaves localAuthor null, and that null is passed on to
                // createSignInIntent.
                localAuthor = getApp().getUsersContentDb().getLocalAuthor();
            } catch(Throwable t) {
                Log.e("UsersContentRanking", "Failed to obtain local author", t);
            }

            startActivityForResult(((MainActivity)getActivity()).createSignInIntent(localAuthor), SIGN_IN_REQUEST);
            loginRequested = true;
        }
    }

    protected void showRanking(ArrayList<UsersContentAuthor> rankingAuthors) {
        FragmentActivity activity = getActivity();
        // The loader may finish after the fragment is detached or while it is being removed, so
        // this returns early then.
        if(activity == null || isRemoving()) {
            return;
        }

        // Each row is an eighth of the screen height, e.g. 1920 pixels gives 240.
        int itemHeight = getResources().getDisplayMetrics().heightPixels / 8;

        adapter = new RankingAdapter(activity, itemHeight, picasso, rankingAuthors);

        if(rankingList != null) {
            rankingList.setAdapter(adapter);

            if(labelsContainer != null) {
                labelsContainer.setVisibility(View.VISIBLE);
            }
        }

        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void showError() {
        // Reports a failed sign-in or fetch with a short toast and stops the spinner.
        Toast.makeText(getContext(), R.string.users_content_ranking_error, Toast.LENGTH_SHORT).show();

        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (OnAuthorSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingActionSelectedCallback");
        }
    }
}
