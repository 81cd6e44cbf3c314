/*
 * Checks the lists of bundled sounds the service sends to the core in its setThis call at start.
 * part() cuts out the span from the first opening tag to the last closing tag, and fails the test
 * if there is none. count() counts plain occurrences. Together they show that ring resources are
 * listed only as tunes and tone resources only as tones, with titles derived from the resource
 * names.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class ServiceStartTest extends AppTestBase {
	private static final String RAW = "android.resource://com.pridebex.myapps/raw/";

	private static String part(String call, String tag) {
		// The greedy .* spans from the first opening tag to the last closing one; it does not
		// cross line breaks.
		Matcher m = Pattern.compile("<" + tag + ">.*</" + tag + ">").matcher(call);
		assertTrue(call, m.find());
		return m.group();
	}

	private static int count(String s, String what) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one is the match count even
		// at the end: "a,b," split on "," gives 3 pieces, so 2 matches.
		return s.split(Pattern.quote(what), -1).length - 1;
	}

	@Test
	public void bundledRingtonesAndTonesListedToCore() {
		startService();
		String call = coreCall("setThis(");
		String tunes = part(call, "tunes");
		String tones = part(call, "tones");
		// Titles follow the resource names: myapps_ring_02_piano_melody is expected as MyApps 02
		// Piano Melody.
		assertTrue(tunes, tunes.contains("<tune tag='" + RAW + "myapps_ring_02_piano_melody' title='MyApps 02 Piano Melody'/>"));
		assertTrue(tunes, tunes.contains("<tune tag='" + RAW + "myapps_ring_ringer' title='MyApps Ringer'/>"));
		assertTrue(tunes, tunes.contains("<tune tag='" + RAW + "myapps_ring_1tone1' title='MyApps 1tone1'/>"));
		assertEquals(29, count(tunes, "<tune tag='" + RAW + "myapps_ring_"));
		assertEquals(0, count(tunes, "myapps_tone_"));
		assertTrue(tones, tones.contains("<tone tag='" + RAW + "myapps_tone_pickup' title='MyApps Pickup'/>"));
		assertTrue(tones, tones.contains("<tone tag='" + RAW + "myapps_tone_notification' title='MyApps Notification'/>"));
		assertEquals(3, count(tones, "<tone tag='" + RAW + "myapps_tone_"));
		assertEquals(0, count(tones, "myapps_ring_"));
	}
}
