/*
 * Checks ringtone playback and the sound lists the service offers the core, using Robolectric's
 * media player shadow. Before each test, ringerOn() records every created player, gives every
 * source a one-second length and sets the ring volume. playing() then returns the data source of
 * the recorded player in the STARTED state. The Media provider serves one internal sound whose
 * title holds XML special characters, to check the escaping in the lists sent to the core.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingtoneTest extends AppTestBase {
	private static final String RING = "android.resource://com.pridebex.myapps/raw/myapps_ring_11_classic_phone";
	/**
	 * Every player created during the test, in creation order; the create listener fills it.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private AudioManager audioManager;

	@Before
	public void ringerOn() {
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		// MediaInfo(1000, 0): each source lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/** The data source of the player that is playing, or null. */
	private DataSource playing() {
		for (MediaPlayer p : players)
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return shadowOf(p).getDataSource();
		return null;
	}

	@Test
	public void ringtoneChosenByTheCoreIsPlayedUntilStopped() throws Exception {
		PhoneAndroidService s = startForms();
		// The core must have been offered this tune in a setThis call before choosing it.
		assertNotNull("offered to the core", coreCall("setThis", "<tune tag='" + RING + "'"));
		s.forms_cx_use(1, true, RING, false, 0, 0);
		s.cxSetRingtone(RING);
		// Half a second of main looper time lets the player prepare and start.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(DataSource.toDataSource(app, Uri.parse(RING)), playing());
		// While the ringtone plays, the audio mode must be MODE_RINGTONE.
		assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(RING))) {
			// Reads the bundled resource itself: its first four bytes must be OggS, the capture
			// pattern of an Ogg stream.
			assertArrayEquals("the bundled sound is an Ogg stream", "OggS".getBytes(), in.readNBytes(4));
		}

		s.cxStopRingtone();
		idle();
		assertEquals(null, playing());
	}

	@Test
	public void ringtoneThatEndsIsStartedAgainWhileTheCallRings() {
		// A 1500 ms sound is still playing at the 500 ms check and has finished within the later
		// two-second advance.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		PhoneAndroidService s = startForms();
		s.forms_cx_use(1, true, RING, false, 0, 0);
		s.cxSetRingtone(RING);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		MediaPlayer first = players.get(players.size() - 1);
		// the sound ends by itself after the first check, the call still rings
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(first).getState());
		// Another player must be playing the same sound after the first one completed.
		assertEquals(DataSource.toDataSource(app, Uri.parse(RING)), playing());
	}

	@Test
	public void withoutAChoiceThePhonesDefaultRingtoneIsPlayed() {
		String ringer = "android.resource://com.pridebex.myapps/raw/myapps_ring_ringer";
		// Sets the phone's default ringtone; an empty choice from the core must fall back to it.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(ringer));
		PhoneAndroidService s = startForms();
		s.cxSetRingtone("");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(DataSource.toDataSource(app, Uri.parse(ringer)), playing());
	}

	/** The phone's media store with one sound, which the ringtone and notification lists both show. */
	public static class Media extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor has exactly the requested columns, in their requested order.
			MatrixCursor c = new MatrixCursor(projection);
			// Only the internal volume has the sound; every other volume gets an empty cursor.
			if (uri.getPathSegments().get(0).equals("internal")) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = projection[i].equals("_id") ? "1" : "Rock 'n' Roll & <Blues>";
				c.addRow(row);
			}
			return c;
		}
	}

	@Test
	public void phoneSoundTitlesReachTheCoreAsWellFormedXml() throws Exception {
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		startForms();
		// Escaped title: apostrophes become &apos; because the attribute is single-quoted, &
		// becomes &amp;, and the angle brackets become &lt; and &gt;.
		String title = "title='Rock &apos;n&apos; Roll &amp; &lt;Blues&gt;'/>";
		// The same sound must appear both as a tune and as a tone, with a content URI built from
		// the internal volume and id 1.
		assertNotNull(String.valueOf(core()), coreCall("setThis", "<tune tag='content://media/internal/audio/media/1' " + title,
				"<tone tag='content://media/internal/audio/media/1' " + title));
	}
}
