/*
 * Parses custom-action URLs of the form scheme "ubee", host = action name, query = parameters, and
 * routes them to a video player, picture storage or calendar insert. Each route checks its
 * preconditions (valid http URL, a resolvable activity, a granted permission or a valid event) and
 * launches only when asked to execute. It can therefore act as a dry run (handleAction) or
 * actually launch (executeAction). Every failure ends in false rather than an exception.
 */
package com.nornera.android.ads.private_;

import android.content.Context;
import android.content.Intent;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.IntentUtils;
import com.nornera.android.core.util.UrlUtils;
import com.nornera.android.core.util.Validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class CustomActionHandler
{
    /**
     * Needs no parameters, so it passes a null map. A malformed URL or one with the wrong scheme
     * gives UNDEFINED, the same as an unknown action.
     */
    public static CustomActionType resolveActionType(String url)
    {
        CustomActionType type;
        try
        {
            type = parseActionUrl(url, null);
        } catch(URISyntaxException ex)
        {
            type = CustomActionType.UNDEFINED;
        }
        return type;
    }

    /**
     * A check only: it reports whether the action could run, without starting any activity.
     */
    public static boolean handleAction(Context context, String url)
    {
        return dispatchAction(context, url, false);
    }

    public static boolean executeAction(Context context, String url)
    {
        return dispatchAction(context, url, true);
    }

    /**
     * Returns true when the action is supported and its checks pass. With execute set, the result
     * also reflects the launch for storePicture.
     */
    private static boolean dispatchAction(Context context, String url, boolean execute)
    {
        try
        {
            // parseActionUrl fills this map with the URL's query parameters. The cases read the
            // "url" parameter, or the whole map for a calendar event.
            Map<String, Object> params = new HashMap<>();
            CustomActionType type = parseActionUrl(url, params);
            switch(type)
            {
                case PLAY_VIDEO:
                    return openVideo(context, (String) params.get("url"), execute);
                case STORE_PICTURE:
                    return openStorePicture(context, (String) params.get("url"), execute);
                case CREATE_CALENDAR_EVENT:
                    return openCalendarEvent(context, CalendarEvent.fromParams(params), execute);
            }
        } catch(IllegalArgumentException | URISyntaxException ignored) {}
        return false;
    }

    private static boolean openVideo(Context context, String url, boolean execute)
    {
        if(Validator.isValidHttpUrl(url))
        {
            Intent intent = IntentUtils.getIntentForVideo(context, url);
            // Without an activity able to handle the intent, the action reports false instead of
            // letting startActivity fail.
            if(Device.canHandleIntent(context, intent))
            {
                if(execute)
                    context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private static boolean openStorePicture(Context context, String url, boolean execute)
    {
        // The conditions are evaluated left to right. In a dry run the last term is true, so the
        // result depends only on the URL and the permission. When executing, it also depends on
        // whether the activity was started.
        return Validator.isValidHttpUrl(url) && StoragePermissionChecker.isGranted(context) &&
                (!execute || AdActivity.startActivityToStorePicture(context, url));
    }

    private static boolean openCalendarEvent(Context context, CalendarEvent event, boolean execute)
    {
        boolean canExecute = false;
        // createCalendarIntent accepts null, so the intent is built before validity is checked,
        // and it is discarded when the event is invalid or permission is missing.
        Intent calendarIntent = CalendarIntentFactory.createCalendarIntent(event);
        if(event != null && event.isValid())
        {
            if(CalendarPermissionChecker.isGranted(context))
            {
                canExecute = true;
                if(execute)
                    context.startActivity(calendarIntent);
            }
        }
        return canExecute;
    }

    private static CustomActionType parseActionUrl(String url, Map<String, Object> params) throws URISyntaxException
    {
        if(url == null)
            throw new URISyntaxException("ubee", "The Custom Action url must not be null");
        URI uri = new URI(url);
        if(uri.getHost() == null || uri.getScheme() == null || !"ubee".equals(uri.getScheme()))
            throw new URISyntaxException(url, "The Custom Action url must to have host and protocol equals to ubee");
        if(params != null)
        {
            // Clearing first means the map holds only this URL's parameters, even if the caller
            // reused it.
            params.clear();
            params.putAll(UrlUtils.extractParamsFromURI(uri));
        }
        return CustomActionType.fromActionName(uri.getHost());
    }
}
