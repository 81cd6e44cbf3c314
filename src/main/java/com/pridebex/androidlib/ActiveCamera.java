package com.pridebex.androidlib;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;

import com.pridebex.phoneandroid.PhoneAndroidService;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A capturing camera (camera2). Each frame is converted by the core (prepareCamera2Image) into the
 * requested size and handed to the core as event 10.
 * The app's minSdk is 23 and the service sets cameraManager from API 21 on, so there is no
 * android.hardware.Camera path (prepareCameraImage).
 */
public class ActiveCamera {

    public String id;
    public CameraManager cameraManager;

    private Handler handler;
    private CameraDevice device;
    private ImageReader imageReader;
    private int width2;
    private int height2;
    private int rotation;
    private boolean mirror;
    private boolean blanked;
    private boolean stopped;

    // hdVideo and the last flag concern the core's encoding; the frames handed over here are raw.
    public boolean start(Handler handler, int width, int height, boolean hdVideo, boolean flag5) {
        if (cameraManager == null || stopped)
            return false;
        this.handler = handler;
        width2 = width;
        height2 = height;
        try {
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            rotation = orientation != null ? orientation : 0;
            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            mirror = facing == null || facing != CameraCharacteristics.LENS_FACING_BACK;
            Size size = closestSize(chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP), width, height);
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image != null)
                        onFrame(image);
                }
            }, handler);
            cameraManager.openCamera(id, stateCallback, handler);
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            // RuntimeException includes SecurityException (no permission) and IllegalArgumentException (unknown id)
            stop();
            return false;
        }
    }

    public void stop() {
        stopped = true;
        if (device != null) {
            device.close();
            device = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void blankOutVideo(boolean blank) {
        blanked = blank;
    }

    // The frames are handed over raw and the core encodes them, so there is no encoder to ask for a key frame.
    public void requestFullIntra() {
    }

    /**
     * One image of the camera, as the ImageReader listener hands it over: converted (or black
     * while blanked) and enqueued to the core. The image is closed.
     */
    public void onFrame(Image image) {
        try {
            if (stopped)
                return;
            byte[] buf = new byte[width2 * height2 * 3 / 2];
            if (blanked) {
                Arrays.fill(buf, 0, width2 * height2, (byte) 16);
                Arrays.fill(buf, width2 * height2, buf.length, (byte) 128);
            } else {
                Image.Plane[] planes = image.getPlanes();
                byte[] y = bytes(planes[0].getBuffer());
                byte[] u = bytes(planes[1].getBuffer());
                byte[] v = bytes(planes[2].getBuffer());
                // The core fills buf; its result is taken as an error code (negative drops the frame),
                // and the whole buf is delivered.
                if (PhoneAndroidService.prepareCamera2Image(image.getWidth(), image.getHeight(),
                        planes[0].getRowStride(), y, y.length,
                        planes[1].getRowStride(), u, u.length, planes[1].getPixelStride(),
                        v, v.length, planes[2].getPixelStride(),
                        rotation, buf, width2, height2, mirror) < 0)
                    return;
            }
            // Event 10 (camera frame), an unused number of the video block (6-9, 12).
            PhoneAndroidService.enqueueEvent(10, new Object[]{id, (int) (System.currentTimeMillis() * 90), buf.length, buf, width2, height2});
        } finally {
            image.close();
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice camera) {
            if (stopped) {
                camera.close();
                return;
            }
            device = camera;
            try {
                camera.createCaptureSession(Arrays.asList(imageReader.getSurface()), sessionCallback, handler);
            } catch (CameraAccessException | RuntimeException e) {
                stop();
            }
        }

        public void onDisconnected(CameraDevice camera) {
            camera.close();
            stop();
        }

        public void onError(CameraDevice camera, int error) {
            camera.close();
            stop();
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        public void onConfigured(CameraCaptureSession session) {
            if (stopped) {
                session.close();
                return;
            }
            try {
                CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                builder.addTarget(imageReader.getSurface());
                session.setRepeatingRequest(builder.build(), null, handler);
            } catch (CameraAccessException | RuntimeException e) {
                stop();
            }
        }

        public void onConfigureFailed(CameraCaptureSession session) {
            stop();
        }
    };

    // the supported YUV size nearest to width x height, or width x height when none is listed
    private static Size closestSize(StreamConfigurationMap map, int width, int height) {
        Size best = new Size(width, height);
        Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        if (sizes != null) {
            int bestDiff = Integer.MAX_VALUE;
            for (Size s : sizes) {
                int diff = Math.abs(s.getWidth() - width) + Math.abs(s.getHeight() - height);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = s;
                }
            }
        }
        return best;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] a = new byte[buffer.remaining()];
        buffer.get(a);
        return a;
    }
}
