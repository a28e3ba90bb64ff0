package app.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CameraController on android.hardware.camera2: the preview goes to a TextureView, pictures are
 * JPEG stills decoded to upright bitmaps. All camera work runs on a background thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller implements CameraController {
    private static final String TAG = "Camera2Controller";
    /**
     * Preview and picture sizes are kept within this long and short side.
     */
    private static final int MAX_LONG_SIDE = 1920, MAX_SHORT_SIDE = 1080;

    private final Context context;
    private final CameraManager cameraManager;
    private final String cameraId;
    private final TextureView textureView;
    private volatile PictureCallback pictureCallback;

    // Guarded by this.
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    // Touched only on the background thread.
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Surface previewSurface;
    private Size previewSize, pictureSize;
    private int sensorOrientation;
    private volatile boolean opening;
    private boolean configuring;

    private volatile boolean previewStarted, paused;
    private volatile boolean available = true;
    private volatile int pictureRotation;

    public Camera2Controller(Context context, CameraManager cameraManager, String cameraId, TextureView textureView) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                post(() -> openOrStartSession());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                post(() -> closeSession());
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    @Override
    public void setPictureCallback(PictureCallback callback) {
        pictureCallback = callback;
    }

    @Override
    public void startPreview() {
        synchronized (this) {
            previewStarted = true;
            paused = false;
            if (backgroundThread == null) {
                backgroundThread = new HandlerThread("CameraBackground");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
        }
        post(() -> openOrStartSession());
    }

    @Override
    public void takePicture() {
        pictureRotation = pictureRotation();
        post(() -> captureStill());
    }

    @Override
    public void pause() {
        paused = true;
        post(() -> releaseCamera());
    }

    @Override
    public void resume() {
        paused = false;
        if (previewStarted) {
            post(() -> openOrStartSession());
        }
    }

    /**
     * The thread stops once the camera is released; while the camera is still opening it stops
     * when the open completes, so the device is never left open.
     */
    @Override
    public void close() {
        synchronized (this) {
            previewStarted = false;
            paused = false;
        }
        post(() -> {
            releaseCamera();
            stopThreadIfIdle();
        });
    }

    /**
     * False after the device reported an error or was disconnected, until it opens again.
     */
    @Override
    public boolean isCameraAvailable() {
        return available;
    }

    private synchronized void post(Runnable task) {
        if (backgroundHandler != null) {
            backgroundHandler.post(task);
        }
    }

    /**
     * Runs on the background thread; quit() drops what is still queued, which no longer matters
     * once the camera is released.
     */
    private synchronized void stopThreadIfIdle() {
        if (!opening && !previewStarted && backgroundThread != null) {
            backgroundThread.quit();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void openOrStartSession() {
        if (!previewStarted || paused) {
            return;
        }
        if (cameraDevice == null) {
            if (!opening) {
                openCamera();
            }
        } else if (session == null && !configuring) {
            createSession();
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                previewSize = pickSize(map.getOutputSizes(SurfaceTexture.class));
                pictureSize = pickSize(map.getOutputSizes(ImageFormat.JPEG));
            }
            opening = true;
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            opening = false;
            available = false;
            Log.e(TAG, "Cannot open camera " + cameraId, e);
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            opening = false;
            available = true;
            cameraDevice = device;
            if (!previewStarted || paused) {
                releaseCamera();
                stopThreadIfIdle();
            } else {
                createSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            lose(device);
        }

        @Override
        public void onError(CameraDevice device, int error) {
            Log.e(TAG, "Camera error " + error);
            lose(device);
        }

        private void lose(CameraDevice device) {
            opening = false;
            available = false;
            device.close();
            if (cameraDevice == device) {
                cameraDevice = null;
                releaseCamera();
            }
            stopThreadIfIdle();
        }
    };

    /**
     * Needs both the open device and the view's texture; whichever comes last calls this.
     */
    @SuppressWarnings("deprecation")
    private void createSession() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null || cameraDevice == null) {
            return;
        }
        if (previewSize != null) {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }
        if (previewSurface != null) {
            previewSurface.release();
        }
        previewSurface = new Surface(texture);
        if (imageReader == null) {
            int width = pictureSize != null ? pictureSize.getWidth() : 640;
            int height = pictureSize != null ? pictureSize.getHeight() : 480;
            imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(reader -> onImageAvailable(reader), backgroundHandler);
        }
        try {
            configuring = true;
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    sessionCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            configuring = false;
            Log.e(TAG, "Cannot create capture session", e);
        }
    }

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
            if (configured.getDevice() != cameraDevice || !previewStarted || paused) {
                // A session of a device released meanwhile.
                configured.close();
                return;
            }
            configuring = false;
            session = configured;
            try {
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(previewSurface);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e(TAG, "Cannot start preview", e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
            if (failed.getDevice() == cameraDevice) {
                configuring = false;
            }
            failed.close();
            Log.e(TAG, "Capture session configuration failed");
        }
    };

    private void captureStill() {
        if (session == null || cameraDevice == null || imageReader == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            session.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot take picture", e);
        }
    }

    /**
     * The JPEG comes in sensor orientation; it is decoded and turned upright for the display.
     */
    private void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        byte[] bytes;
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        } finally {
            image.close();
        }
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        PictureCallback callback = pictureCallback;
        if (photo == null || callback == null) {
            return;
        }
        if (pictureRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(pictureRotation);
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }
        callback.onPictureTaken(photo);
    }

    @SuppressWarnings("deprecation")
    private int pictureRotation() {
        Display display = textureView.getDisplay();
        if (display == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        }
        int degrees = 0;
        if (display != null) {
            switch (display.getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: break;
            }
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private void releaseCamera() {
        closeSession();
        configuring = false;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * The largest size within MAX_LONG_SIDE x MAX_SHORT_SIDE, else the smallest offered.
     */
    private static Size pickSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        Size best = null, smallest = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            if (longSide <= MAX_LONG_SIDE && shortSide <= MAX_SHORT_SIDE
                    && (best == null || area > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }
}
