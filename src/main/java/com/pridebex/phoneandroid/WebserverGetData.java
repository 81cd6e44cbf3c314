package com.pridebex.phoneandroid;

/**
 * One queued request for a local web resource.
 */
class WebserverGetData {
    String context;
    String resourceName;
}
