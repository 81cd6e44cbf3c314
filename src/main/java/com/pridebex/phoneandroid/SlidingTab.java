/*
 * Draws two fixed tab images, each with an optional icon, and turns a drag of one tab along the
 * view's axis into OnTriggerListener calls. onTouchEvent alone writes the touch state
 * (grabbedHandle, triggered, downPos, offset). onDraw reads that state to show either both tabs at
 * rest or one moving tab over the target image that takes the other tab's place. restPos and
 * tabBounds hold the geometry shared by the hit test, the trigger check and drawing, and all three
 * write into the one scratch Rect bounds. Positions come from getWidth and getHeight, so they only
 * make sense after layout.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-handle slider of the incoming call screen. The left handle rests at the start edge and the
 * right handle at the end edge, along x (horizontal) or y (vertical). A handle is grabbed by
 * touching it and follows the finger along the axis; once its centre passes two thirds of the way
 * towards the other edge it triggers, at most once per touch. Released earlier, it returns to its
 * edge.
 */
public class SlidingTab extends View {
    /**
     * Receives one grab change when a touch starts on a tab, another when it ends, and at most one
     * trigger in between; the handle arguments are the constants below.
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int LEFT_HANDLE = 1;
        int RIGHT_HANDLE = 2;

        /**
         * Called from ACTION_MOVE at the moment the grabbed handle's centre crosses its threshold;
         * the triggered flag keeps it from firing again in the same touch.
         */
        void onTrigger(View v, int whichHandle);

        /**
         * Gets LEFT_HANDLE or RIGHT_HANDLE on ACTION_DOWN and NO_HANDLE on ACTION_UP or
         * ACTION_CANCEL, whether or not the handle triggered.
         */
        void onGrabbedStateChange(View v, int grabbedState);
    }

    // values of the orientation attribute
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    // drawable states of a tab: at rest, grabbed, triggered
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] STATE_CONFIRM = { android.R.attr.state_activated };

    /**
     * Any value other than VERTICAL, including unknown ones, is measured and handled as
     * horizontal.
     */
    private final int orientation;
    // space between the view's edges and the tabs
    private final int padding;
    private final Drawable leftTab;
    private final Drawable rightTab;
    /**
     * leftTarget is drawn where the right tab rests while the left handle is held, and rightTarget
     * the other way round; neither is drawn while no handle is held.
     */
    private final Drawable leftTarget;
    private final Drawable rightTarget;
    /**
     * Null when the attribute is not set; both the size computation and drawTab then skip the
     * icon.
     */
    private final Drawable leftIcon;
    private final Drawable rightIcon;
    /**
     * One size shared by both tabs, at least 1 pixel each way; tabLength picks the side along the
     * axis.
     */
    private final int tabWidth;
    private final int tabHeight;

    private OnTriggerListener onTriggerListener;
    /**
     * NO_HANDLE while idle; onDraw uses it to choose between the rest layout and the dragging
     * layout.
     */
    private int grabbedHandle = OnTriggerListener.NO_HANDLE;
    /**
     * Set once the threshold is crossed; it freezes the handle in place and is cleared again on
     * the next down and on up or cancel.
     */
    private boolean triggered;
    // touch position along the axis when the handle was grabbed, and how far the handle has moved
    private float downPos;
    /**
     * Signed: from 0 to travel for the left handle and from -travel to 0 for the right one; onDraw
     * truncates it to whole pixels.
     */
    private float offset;
    /**
     * Scratch rectangle that every tabBounds call overwrites; drawTab reads it again after setting
     * the tab's bounds to centre the icon, so nothing may call tabBounds between those two steps.
     */
    private final Rect bounds = new Rect();

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTab);
        orientation = a.getInt(R.styleable.SlidingTab_orientation, HORIZONTAL);
        padding = a.getDimensionPixelSize(R.styleable.SlidingTab_padding, 0);
        leftIcon = a.getDrawable(R.styleable.SlidingTab_iconLeft);
        rightIcon = a.getDrawable(R.styleable.SlidingTab_iconRight);
        // The TypedArray goes back to the pool here, so every attribute has to be read above this
        // line.
        a.recycle();

        // Only the icons can be set from attributes; the tab and target images are always these
        // four drawables.
        leftTab = context.getDrawable(com.pridebex.myapps.R.drawable.jog_tab_left_selector);
        rightTab = context.getDrawable(com.pridebex.myapps.R.drawable.jog_tab_right_selector);
        leftTarget = context.getDrawable(com.pridebex.myapps.R.drawable.jog_tab_target_left);
        rightTarget = context.getDrawable(com.pridebex.myapps.R.drawable.jog_tab_target_right);
        // Starting in the empty state makes each selector show its rest image until a touch sets
        // another state.
        leftTab.setState(STATE_NORMAL);
        rightTab.setState(STATE_NORMAL);

        // both tabs get the same size, large enough for the tab images and the icons
        int w = Math.max(leftTab.getIntrinsicWidth(), rightTab.getIntrinsicWidth());
        int h = Math.max(leftTab.getIntrinsicHeight(), rightTab.getIntrinsicHeight());
        if (leftIcon != null) {
            w = Math.max(w, leftIcon.getIntrinsicWidth());
            h = Math.max(h, leftIcon.getIntrinsicHeight());
        }
        if (rightIcon != null) {
            w = Math.max(w, rightIcon.getIntrinsicWidth());
            h = Math.max(h, rightIcon.getIntrinsicHeight());
        }
        // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable without a natural
        // size; if all of them did, the tab would still be 1x1 rather than negative.
        tabWidth = Math.max(w, 1);
        tabHeight = Math.max(h, 1);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for two tabs along the axis and one across, plus padding on both sides; for example
        // an 80x60 tab with padding 10 in horizontal mode asks for 80+20+80 = 180 by 60+20 = 80.
        int w = tabWidth + 2 * padding;
        int h = tabHeight + 2 * padding;
        if (orientation == VERTICAL) h += tabHeight;
        else w += tabWidth;
        // resolveSize lets the parent's spec cap or replace the wanted size, so the tabs can end
        // up overlapping in a view that is too small.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private boolean vertical() {
        return orientation == VERTICAL;
    }

    private int axisLength() {
        return vertical() ? getHeight() : getWidth();
    }

    private int tabLength() {
        return vertical() ? tabHeight : tabWidth;
    }

    /** Position along the axis where a handle rests. */
    private int restPos(int handle) {
        // The right handle ends padding pixels before the far edge; for a width of 400, padding 10
        // and tab width 80 it rests at 400-10-80 = 310.
        if (handle == OnTriggerListener.LEFT_HANDLE) return padding;
        return axisLength() - padding - tabLength();
    }

    /** Bounds of a tab whose start along the axis is pos; centred across the axis. */
    private Rect tabBounds(int pos, Rect out) {
        if (vertical()) {
            // Integer division centres the tab across the axis and rounds an odd leftover space
            // down.
            final int left = (getWidth() - tabWidth) / 2;
            out.set(left, pos, left + tabWidth, pos + tabHeight);
        } else {
            final int top = (getHeight() - tabHeight) / 2;
            out.set(pos, top, pos + tabWidth, top + tabHeight);
        }
        return out;
    }

    private int handleAt(float x, float y) {
        // Only rest positions are tested, which is enough because this runs on ACTION_DOWN, when
        // no handle is displaced; the left tab is tested first, so it wins where the two tabs
        // overlap.
        if (tabBounds(restPos(OnTriggerListener.LEFT_HANDLE), bounds).contains((int) x, (int) y)) return OnTriggerListener.LEFT_HANDLE;
        if (tabBounds(restPos(OnTriggerListener.RIGHT_HANDLE), bounds).contains((int) x, (int) y)) return OnTriggerListener.RIGHT_HANDLE;
        return OnTriggerListener.NO_HANDLE;
    }

    private Drawable tab(int handle) {
        // Any value other than LEFT_HANDLE, NO_HANDLE included, gives the right tab.
        return handle == OnTriggerListener.LEFT_HANDLE ? leftTab : rightTab;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the coordinate along the axis matters after the grab; movement across the axis is
        // ignored.
        final float pos = vertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final int handle = handleAt(event.getX(), event.getY());
                // Returning false for a down outside both tabs means the view gets no further
                // events of that gesture.
                if (handle == OnTriggerListener.NO_HANDLE) return false;
                grabbedHandle = handle;
                // Fresh per-touch state, so a trigger or drag from an earlier touch cannot carry
                // over.
                triggered = false;
                downPos = pos;
                offset = 0;
                tab(handle).setState(STATE_PRESSED);
                if (onTriggerListener != null) onTriggerListener.onGrabbedStateChange(this, handle);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbedHandle == OnTriggerListener.NO_HANDLE) return false;
                // After triggering the handle stays where it was until the finger lifts, but the
                // events are still consumed.
                if (triggered) return true;
                // the handle moves only towards the other edge, up to where the other tab rests
                final int travel = restPos(OnTriggerListener.RIGHT_HANDLE) - restPos(OnTriggerListener.LEFT_HANDLE);
                // The left handle is clamped to [0, travel] and the right one to [-travel, 0], so
                // neither can be pulled back past its own edge or beyond the other tab's rest
                // place.
                if (grabbedHandle == OnTriggerListener.LEFT_HANDLE) offset = Math.max(0, Math.min(travel, pos - downPos));
                else offset = Math.min(0, Math.max(-travel, pos - downPos));
                // Centre of the moved tab; with left rest 10, tab 80 and width 400, a finger 220
                // px past its down position gives offset 220 and centre 10+220+40 = 270.
                final float centre = restPos(grabbedHandle) + offset + tabLength() / 2f;
                // That centre 270 reaches 400*2/3 ≈ 266.7 and triggers, while 210 px (centre 260)
                // does not; the right handle, resting at 310, must bring its centre down to 400/3
                // ≈ 133.3.
                if (grabbedHandle == OnTriggerListener.LEFT_HANDLE ? centre >= axisLength() * 2f / 3f : centre <= axisLength() / 3f) {
                    triggered = true;
                    tab(grabbedHandle).setState(STATE_CONFIRM);
                    if (onTriggerListener != null) onTriggerListener.onTrigger(this, grabbedHandle);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbedHandle == OnTriggerListener.NO_HANDLE) return false;
                // Resetting the drawable state before clearing grabbedHandle matters, because
                // tab() needs the handle to pick the drawable.
                tab(grabbedHandle).setState(STATE_NORMAL);
                grabbedHandle = OnTriggerListener.NO_HANDLE;
                triggered = false;
                offset = 0;
                if (onTriggerListener != null) onTriggerListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
                invalidate();
                return true;
        }
        // Other actions, such as a second pointer, are consumed only while a handle is held.
        return grabbedHandle != OnTriggerListener.NO_HANDLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While idle both tabs sit at rest; otherwise the target is drawn first, so the moving tab
        // is painted over it.
        if (grabbedHandle == OnTriggerListener.NO_HANDLE) {
            drawTab(canvas, leftTab, leftIcon, restPos(OnTriggerListener.LEFT_HANDLE));
            drawTab(canvas, rightTab, rightIcon, restPos(OnTriggerListener.RIGHT_HANDLE));
        } else if (grabbedHandle == OnTriggerListener.LEFT_HANDLE) {
            // the target takes the place of the other tab
            leftTarget.setBounds(tabBounds(restPos(OnTriggerListener.RIGHT_HANDLE), bounds));
            leftTarget.draw(canvas);
            drawTab(canvas, leftTab, leftIcon, restPos(OnTriggerListener.LEFT_HANDLE) + (int) offset);
        } else {
            rightTarget.setBounds(tabBounds(restPos(OnTriggerListener.LEFT_HANDLE), bounds));
            rightTarget.draw(canvas);
            drawTab(canvas, rightTab, rightIcon, restPos(OnTriggerListener.RIGHT_HANDLE) + (int) offset);
        }
    }

    private void drawTab(Canvas canvas, Drawable tab, Drawable icon, int pos) {
        tab.setBounds(tabBounds(pos, bounds));
        tab.draw(canvas);
        if (icon != null) {
            // An icon without a natural size fills the whole tab; a sized icon is centred on it,
            // so a 40x40 icon on tab bounds (10,0,90,60) gets left 50-20 = 30 and top 30-20 = 10.
            final int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : bounds.width();
            final int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : bounds.height();
            final int left = bounds.centerX() - w / 2;
            final int top = bounds.centerY() - h / 2;
            icon.setBounds(left, top, left + w, top + h);
            icon.draw(canvas);
        }
    }
}
