package com.pridebex.phoneandroid;

public class R {
    public static class string {
        public static final int app_name = com.pridebex.myapps.R.string.app_name;
        public static final int gcm_defaultSenderId = com.pridebex.myapps.R.string.gcm_defaultSenderId;
        public static final int hms_appId = com.pridebex.myapps.R.string.hms_appId;
    }
    public static class drawable {
        public static final int mypbx_logo = com.pridebex.myapps.R.drawable.mypbx_logo;
        public static final int splash = com.pridebex.myapps.R.drawable.splash;
        public static final int background_selector = com.pridebex.myapps.R.drawable.background_selector;
        public static final int icon = com.pridebex.myapps.R.drawable.icon;
        public static final int ic_photo_unknown_person = com.pridebex.myapps.R.drawable.ic_photo_unknown_person;
    }
    public static class layout {
        public static final int launcher = com.pridebex.myapps.R.layout.launcher;
    }
    public static class id {
        public static final int image_view_logo = com.pridebex.myapps.R.id.image_view_logo;
        public static final int image_view_fish = com.pridebex.myapps.R.id.image_view_fish;
    }
    public static class style {
        public static final int TextAppearance_SlidingTabNormal = com.pridebex.myapps.R.style.TextAppearance_SlidingTabNormal;
        public static final int TextAppearance_SlidingTabActive = com.pridebex.myapps.R.style.TextAppearance_SlidingTabActive;
    }
    public static class styleable {
        public static final int[] SlidingTab = com.pridebex.myapps.R.styleable.SlidingTab;
        public static final int SlidingTab_orientation = com.pridebex.myapps.R.styleable.SlidingTab_orientation;
        public static final int SlidingTab_iconLeft = com.pridebex.myapps.R.styleable.SlidingTab_iconLeft;
        public static final int SlidingTab_iconRight = com.pridebex.myapps.R.styleable.SlidingTab_iconRight;
        public static final int SlidingTab_padding = com.pridebex.myapps.R.styleable.SlidingTab_padding;
    }
}
