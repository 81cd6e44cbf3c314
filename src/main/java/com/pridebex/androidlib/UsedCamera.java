package com.pridebex.androidlib;

/**
 * A camera the core asked for (forms_start_webcam), kept while it is paused, blanked or locked,
 * so that it can be started again with the same settings.
 */
public class UsedCamera {
    public String id;
    public String context;
    public int preferredWidth;
    public int preferredHeight;
    public boolean hdVideo;
}
