package com.pridebex.androidlib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A video transcoding session of the core (forms_video_transcode). Each piece of data is decoded
 * and encoded again with MediaCodec on the handler's thread; the core prepares the decoded image
 * (prepareDecoderImage) and the encoder input (prepareEncoderImage). Every encoded output goes back
 * as event 12 {sessionID, 0, 0, 0, 0, 0, data, 0, 0, 0, 0}, the shape of the service's own event 12.
 * The callers decide nothing else, so: MIME "video/avc", width = param1, height = param2,
 * bit rate = param3, frame rate = fps; the adjust values are not applied here.
 */
public class TranscodingSession {

    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    public int sessionID;

    private Handler handler;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private long frames;
    private boolean stopped;

    public void start(Handler handler) {
        this.handler = handler;
    }

    public void transcode(final int param1, final int param2, final int param3, byte[] data, int data_len, int restart, int adjust_U, int adjust_V, int adjust_Y_scale, int adjust_Y_floor, int adjust_Y_ceiling, final int fps) {
        final byte[] copy = Arrays.copyOf(data, data_len);
        handler.post(new Runnable() {
            public void run() {
                work(param1, param2, param3, copy, Math.max(fps, 1));
            }
        });
    }

    public synchronized void stop() {
        stopped = true;
        release();
    }

    private synchronized void work(int w, int h, int rate, byte[] data, int fps) {
        if (stopped)
            return;
        try {
            if (decoder == null || w != width || h != height || rate != bitrate || fps != frameRate) {
                release();
                width = w;
                height = h;
                bitrate = rate;
                frameRate = fps;
                frames = 0;
                decoder = MediaCodec.createDecoderByType(MIME);
                decoder.configure(MediaFormat.createVideoFormat(MIME, w, h), null, null, 0);
                decoder.start();
                MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MIME);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            }
            queue(decoder, data, frames++ * 1000000L / fps);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] out;
            while ((out = output(decoder, info)) != null) {
                if (out.length == 0)
                    continue;
                MediaFormat f = decoder.getOutputFormat();
                int fw = f.getInteger(MediaFormat.KEY_WIDTH);
                int fh = f.getInteger(MediaFormat.KEY_HEIGHT);
                byte[] image = new byte[width * height * 3 / 2];
                byte[] input = new byte[width * height * 3 / 2];
                // Results are taken as error codes: negative drops the frame.
                if (PhoneAndroidService.prepareDecoderImage(fw, fh, out, image,
                        value(f, MediaFormat.KEY_STRIDE, fw), value(f, MediaFormat.KEY_SLICE_HEIGHT, fh),
                        value(f, "crop-left", 0), value(f, "crop-top", 0), value(f, "crop-bottom", fh - 1)) < 0
                        || PhoneAndroidService.prepareEncoderImage(width, height, input, image, width * height) < 0)
                    continue;
                queue(encoder, input, info.presentationTimeUs);
            }
            while ((out = output(encoder, info)) != null) {
                if (out.length > 0)
                    PhoneAndroidService.enqueueEvent(12, new Object[]{sessionID, 0, 0, 0, 0, 0, out, 0, 0, 0, 0});
            }
        } catch (IOException | RuntimeException e) {
            // The codecs cannot work: the session ends as the service ends it for restart == 0.
            stop();
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().deleteTranscodingSession(this);
            PhoneAndroidService.enqueueEvent(12, new Object[]{sessionID, 0, 0, 0, 0, 0, null, 0, 0, 0, 0});
        }
    }

    private void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    // no free input buffer drops the data
    private static void queue(MediaCodec codec, byte[] data, long presentationTimeUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0)
            return;
        ByteBuffer buffer = codec.getInputBuffer(index);
        int len = Math.min(data.length, buffer.remaining());
        buffer.put(data, 0, len);
        codec.queueInputBuffer(index, 0, len, presentationTimeUs, 0);
    }

    // a copy of the next output of the codec, or null when none is ready
    private static byte[] output(MediaCodec codec, MediaCodec.BufferInfo info) {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, TIMEOUT_US)) < 0) {
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                return null;
        }
        ByteBuffer buffer = codec.getOutputBuffer(index);
        byte[] out = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(out);
        codec.releaseOutputBuffer(index, false);
        return out;
    }

    private static int value(MediaFormat format, String key, int otherwise) {
        return format.containsKey(key) ? format.getInteger(key) : otherwise;
    }
}
