/*
 * Opens a fixed URL in whatever app handles browsable VIEW intents, either on a view click or on a
 * direct openUrl call.
 */
package com.privito.sdk.b.click;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.privito.sdk.logger.Logger;

public class ClickUrlListener implements View.OnClickListener {

    private final Intent clickIntent;

    public ClickUrlListener(@NonNull String clickUrl) {
        this.clickIntent = new Intent();
        clickIntent.setAction(Intent.ACTION_VIEW);
        clickIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        clickIntent.setData(Uri.parse(clickUrl));
        // NEW_TASK lets the intent start from a non-Activity context, such as an application
        // context passed to openUrl.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onClick(View v) {
        openUrl(v.getContext());
    }

    public void openUrl(Context context) {
        try {
            context.startActivity(clickIntent);
        } catch (ActivityNotFoundException exception) {
            Logger.error("Cannot open " + clickIntent.toUri(0));
        }
    }
}
