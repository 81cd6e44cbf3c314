/*
 * Drives a SlidingTab inflated from the incoming-call layout with synthetic touches and records
 * the listener callbacks as strings. inflate() measures and lays the root out at 320 by 480 so the
 * tab has a real size, then registers a listener that logs grab and trigger events. touch() sends
 * one event at the tab's vertical middle. The tests check that a short drag only grabs and
 * releases, that a handle triggers once per touch however often it crosses, and that a touch
 * between the handles is refused.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class SlidingTabTest extends AppTestBase {
	private SlidingTab tab;
	private final List<String> events = new ArrayList<>();

	@Before
	public void inflate() {
		// Inflated with no parent, so it has to be measured and laid out by hand before the tab
		// has a size.
		View root = LayoutInflater.from(app).inflate(com.pridebex.myapps.R.layout.incomingcall, null);
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		tab = (SlidingTab) root.findViewById(com.pridebex.myapps.R.id.incoming_call_accept_reject);
		tab.setOnTriggerListener(new SlidingTab.OnTriggerListener() {
			@Override
			public void onTrigger(View v, int whichHandle) {
				events.add("trigger " + whichHandle);
			}

			@Override
			public void onGrabbedStateChange(View v, int grabbedState) {
				events.add("grab " + grabbedState);
			}
		});
	}

	private boolean touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Each event is a new MotionEvent at the tab's vertical centre with no meta state; the
		// return value tells whether the tab took it.
		return tab.onTouchEvent(MotionEvent.obtain(now, now, action, x, tab.getHeight() / 2f, 0));
	}

	private float leftRest() {
		// The x the tests touch to grab the left handle: half the tab height from the left edge.
		return tab.getHeight() / 2f;
	}

	@Test
	public void aHandleReleasedBeforeTheThresholdDoesNotTrigger() {
		touch(MotionEvent.ACTION_DOWN, leftRest());
		// Half the width falls short of the trigger point, so releasing there must give grab 1
		// then grab 0 and no trigger.
		touch(MotionEvent.ACTION_MOVE, tab.getWidth() / 2f);
		touch(MotionEvent.ACTION_UP, tab.getWidth() / 2f);
		assertEquals("[grab 1, grab 0]", events.toString());
	}

	@Test
	public void aHandleTriggersOncePerTouch() {
		touch(MotionEvent.ACTION_DOWN, leftRest());
		touch(MotionEvent.ACTION_MOVE, tab.getWidth());
		// Moving back and across to the far edge again must not trigger a second time within the
		// same touch.
		touch(MotionEvent.ACTION_MOVE, leftRest());
		touch(MotionEvent.ACTION_MOVE, tab.getWidth());
		touch(MotionEvent.ACTION_UP, tab.getWidth());
		assertEquals("[grab 1, trigger 1, grab 0]", events.toString());
	}

	@Test
	public void aTouchBetweenTheHandlesIsNotTaken() {
		// Midway between the handles the down is refused, the following move is refused too, and
		// no event is logged.
		assertFalse(touch(MotionEvent.ACTION_DOWN, tab.getWidth() / 2f));
		assertFalse(touch(MotionEvent.ACTION_MOVE, tab.getWidth()));
		assertEquals("[]", events.toString());
	}
}
