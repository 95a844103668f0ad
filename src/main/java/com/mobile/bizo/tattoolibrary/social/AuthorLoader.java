/*
 * Runnable that fetches the author ranking for a signed-in account and hands the result back to
 * the ranking fragment on the UI thread. It writes the fetched list straight into the fragment's
 * rankingData field before posting showRanking, so the fragment's saved state holds it too. Any
 * failure posts showError instead.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

final class AuthorLoader implements Runnable {

    final UsersContentRankingFragment rankingFragment;

    private String email;
    private String displayName;
    private String photoUrl;

    AuthorLoader(UsersContentRankingFragment rankingFragment, String email, String displayName, String photoUrl) {
        this.rankingFragment = rankingFragment;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    @Override
    public void run() {
        try {
            Activity activity = rankingFragment.getActivity();

            // The fetch blocks the thread running this loader; the ranking fragment starts it on a
            // new Thread.
            rankingFragment.rankingData = UsersContentDownloadingService.fetchAuthorRanks((TattooLibraryApp) activity.getApplication(), email, displayName, photoUrl);

            // Skips the UI update when the fragment has been detached or is being removed.
            // showRanking repeats this check on the UI thread.
            if(activity != null && !rankingFragment.isRemoving()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rankingFragment.showRanking(rankingFragment.rankingData);
                    }
                });
            }
        } catch (Throwable t) {
            Log.e("UsersContentRanking", "Exception", t);

            Activity activity = rankingFragment.getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rankingFragment.showError();
                    }
                });
            }
        }
    }
}
