/*
 * Root linear layout that keeps its size stable across full-screen switches, takes over touches
 * while the proximity sensor is active, and pads itself by window insets. While not full screen,
 * onSizeChanged stores the view's top screen offset in the shared
 * PhoneAndroidActivity.fullScreenPadding and keeps its width and height. When isFullScreen is set,
 * onMeasure imposes exactly that width and that height plus the offset. On API 28+, a nonzero top
 * cutout inset zeroes the padding and leaves measuring to the parent. onInterceptTouchEvent and
 * onTouchEvent coordinate through the grabbing flag.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.pridebex.phoneandroid.PhoneAndroidActivity;

public class MainLinearLayout extends LinearLayout {

    /**
     * Receives getLocationOnScreen output; element 1 is the top edge in screen pixels.
     */
    int[] last_location = new int[2];
    /**
     * Dimensions from the most recent non-full-screen size change; both are 0 until one has
     * happened.
     */
    int last_width;
    int last_height;
    /**
     * True from an intercepted touch until the gesture's up or cancel event reaches onTouchEvent.
     */
    boolean grabbing;

	public MainLinearLayout( Context context) {
		super(context);
        // After each layout on API 28+, a nonzero top safe inset resets the shared padding to 0,
        // which also covers layouts that do not change the size.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        MainLinearLayout.this.getRootWindowInsets() != null && MainLinearLayout.this.getRootWindowInsets().getDisplayCutout() != null && MainLinearLayout.this.getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
                    PhoneAndroidActivity.fullScreenPadding = 0;
            }
        });

	}
	
	/**
	 * Constructor used when inflating from XML; adds the same cutout listener as the other
	 * constructor.
	 */
	public MainLinearLayout( Context context, AttributeSet attrs ) {
		super(context, attrs);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        MainLinearLayout.this.getRootWindowInsets() != null && MainLinearLayout.this.getRootWindowInsets().getDisplayCutout() != null && MainLinearLayout.this.getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
                    PhoneAndroidActivity.fullScreenPadding = 0;
            }
        });
    }
	
	/**
	 * Prevents touches from reaching the views behind us while a proximity dependent activity is shown and the proximity sensor is active.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		// Touches are taken only while this view's context is a proximity-dependent activity and
		// proximityTouch() is true; the flag is reset on every intercept.
		if( PhoneAndroidActivity.sProximityDependentActivities.contains( getContext() ) ) {
			grabbing = false;
            if( PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().proximityTouch() ) {
				grabbing = true;
			}
			return grabbing;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// The flag is cleared before the return, so the final up or cancel is answered by the
		// LinearLayout handler.
		if( grabbing ) {
			int action = ev.getAction();
			if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
				grabbing = false;
			}
		}
		return grabbing || super.onTouchEvent( ev );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    // With a top cutout on API 28+, the padding is forced to 0 and nothing is recorded.
	    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0))
            PhoneAndroidActivity.fullScreenPadding = 0;
	    else {
            // Recording happens only outside full screen. Example: top at y=48 with size 720x1400
            // stores a padding of 48, so the full-screen height becomes 1448.
            if (!PhoneAndroidActivity.isFullScreen) {
                getLocationOnScreen(last_location);
                PhoneAndroidActivity.fullScreenPadding = last_location[1];
                last_width = w;
                last_height = h;
            }
        }
	    super.onSizeChanged(w,h,oldw,oldh);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are used as given with a top cutout or outside full screen.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0))
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else if (PhoneAndroidActivity.isFullScreen)
            super.onMeasure(MeasureSpec.makeMeasureSpec(last_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(last_height + PhoneAndroidActivity.fullScreenPadding, MeasureSpec.EXACTLY));
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, system bar, cutout and IME insets combined become the padding, and
            // CONSUMED stops them from propagating to children; earlier versions fall back to
            // super.
            Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return WindowInsets.CONSUMED;
        }
        return super.onApplyWindowInsets(insets);
    }
}
