/*
 * Tests of the video transcoding sessions of PhoneAndroidService, run with shadow video/avc
 * codecs. A forms_video_transcode call with restart 1 opens a session that prepares decoder and
 * encoder images and answers with event 12 carrying a byte array. A call with restart 0 ends the
 * session and is answered with an event 12 whose data is null. Data queued before the end yields
 * no events, and a codec that fails to configure ends its session with that null answer.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidService;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

public class TranscodingSessionTest extends AppTestBase {
	/**
	 * 100 zero bytes; their content does not matter, because the codecs only copy it.
	 */
	private static final byte[] DATA = new byte[100];

	/** Decoder and encoder of video/avc that copy their input to their output. */
	private static void addCodecs() {
		// Input and output buffers of 1024 bytes each, and a process step that copies each input
		// buffer into its output.
		ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in));
		ShadowMediaCodec.addDecoder("video/avc", copy);
		ShadowMediaCodec.addEncoder("video/avc", copy);
	}

	private static void feed(PhoneAndroidService s, int restart) {
		// Session 7, 16x16 at 100000, with restart as the only varying argument; 7 comes back as
		// the first field of every event 12.
		s.forms_video_transcode(0, 7, 16, 16, 100000, DATA, DATA.length, restart, 0, 0, 0, 0, 0, 15);
	}

	/** The core calls of transcoding: image preparations and event 12. */
	private static List<String> events12() {
		List<String> l = new ArrayList<>();
		for (String c : core()) if (c.startsWith("enqueueEvent(12,") || c.startsWith("prepare")) l.add(c);
		return l;
	}

	private static List<?> sessions(PhoneAndroidService s) {
		return ReflectionHelpers.getField(s, "transcodingSessions");
	}

	@Test
	public void sessionIsStartedFedAnsweredWithEvent12AndEndedByRestart0() {
		addCodecs();
		PhoneAndroidService s = startForms();
		// Clearing the log first lets core() list only the calls made after this point, which the
		// exact comparisons below rely on.
		ShadowLog.clear();
		feed(s, 1);
		idle();
		assertEquals(1, sessions(s).size());
		assertNotNull(String.valueOf(core()), coreCall("prepareDecoderImage(16, 16, 16, 16, 0, 0, 15)"));
		assertNotNull(coreCall("prepareEncoderImage(16, 16, 256)"));
		String answer = coreCall("enqueueEvent(12, [7, ");
		// The answer's data is a byte array, matched through its default toString of [B@ and a
		// hash.
		assertTrue(answer, answer.matches("enqueueEvent\\(12, \\[7, 0, 0, 0, 0, 0, \\[B@\\w+, 0, 0, 0, 0\\]\\)"));

		ShadowLog.clear();
		// Two ending calls give two null answers: the second is answered even though its session
		// is already gone.
		feed(s, 0);
		feed(s, 0);
		idle();
		assertEquals(0, sessions(s).size());
		assertEquals(List.of("enqueueEvent(12, [7, 0, 0, 0, 0, 0, null, 0, 0, 0, 0])",
				"enqueueEvent(12, [7, 0, 0, 0, 0, 0, null, 0, 0, 0, 0])"), events12());
	}

	@Test
	public void dataQueuedBeforeTheEndIsDropped() {
		addCodecs();
		PhoneAndroidService s = startForms();
		feed(s, 1);
		feed(s, 0);
		// The log is cleared after both calls but before the looper runs, so an empty list shows
		// that the queued data produced no answer at all.
		ShadowLog.clear();
		idle();
		assertEquals(List.of(), events12());
	}

	@Test
	public void sessionWhoseCodecFailsEndsAsTheServiceEndsIt() {
		// Decoder whose configure step throws, so the session fails as it starts.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override public void process(ByteBuffer in, ByteBuffer out) {}
			@Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				throw new IllegalArgumentException("size not supported");
			}
		}));
		PhoneAndroidService s = startForms();
		ShadowLog.clear();
		feed(s, 1);
		idle();
		assertEquals(0, sessions(s).size());
		assertEquals(List.of("enqueueEvent(12, [7, 0, 0, 0, 0, 0, null, 0, 0, 0, 0])"), events12());
	}
}
