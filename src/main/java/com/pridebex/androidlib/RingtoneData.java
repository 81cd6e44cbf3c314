package com.pridebex.androidlib;

/**
 * One ring or notification tone, listed to the core as &lt;tune&gt; / &lt;tone&gt;.
 */
public class RingtoneData {
    public String title;
    public String uri_string;
}
