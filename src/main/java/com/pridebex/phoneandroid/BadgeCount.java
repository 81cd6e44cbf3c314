package com.pridebex.phoneandroid;

/**
 * One pending badge, summed into the status notification.
 */
class BadgeCount {
    String ref;
    int count;
    String text;
}
