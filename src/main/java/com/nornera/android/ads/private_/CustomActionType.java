package com.nornera.android.ads.private_;

/**
 * Enumerates the custom actions. The action name doubles as the host of a custom-action URL in
 * both directions: parsing through fromActionName and building through toString.
 */
public enum CustomActionType
{
    PLAY_VIDEO("playVideo"),
    STORE_PICTURE("storePicture"),
    CREATE_CALENDAR_EVENT("createCalendarEvent"),
    UNDEFINED("");

    private String actionName;

    CustomActionType(String actionName)
    {
        this.actionName = actionName;
    }

    /**
     * Matching is exact and case-sensitive, and unknown names give UNDEFINED. A null name throws
     * NullPointerException because this is a String switch.
     */
    public static CustomActionType fromActionName(String type)
    {
        switch(type)
        {
            case "playVideo":
                return CustomActionType.PLAY_VIDEO;
            case "storePicture":
                return CustomActionType.STORE_PICTURE;
            case "createCalendarEvent":
                return CustomActionType.CREATE_CALENDAR_EVENT;
            default:
                return CustomActionType.UNDEFINED;
        }
    }

    /**
     * CustomActionUrlBuilder relies on this returning the action name to form the URL host.
     */
    @Override
    public final String toString()
    {
        return actionName;
    }
}
