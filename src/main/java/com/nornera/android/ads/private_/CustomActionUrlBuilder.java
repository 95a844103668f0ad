package com.nornera.android.ads.private_;

import com.nornera.android.core.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

public class CustomActionUrlBuilder
{
    /**
     * Builds the URL form that CustomActionHandler parses, using the action's toString as the
     * host.
     */
    public static String buildUrl(CustomActionType action, Map<String, Object> params) throws
            UnsupportedEncodingException, JSONException
    {
        return UrlUtils.appendParamsToUrl("ubee://" + action, params);
    }
}
