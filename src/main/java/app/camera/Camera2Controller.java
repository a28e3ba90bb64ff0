/*
 * Drives one camera2 device behind the CameraController calls. The public methods only record
 * flags and post work to a single background HandlerThread, so the device, session and reader are
 * opened, configured and closed on that thread. startPreview creates the thread and posts
 * openCamera. The device callback's onOpened and the texture listener each try createSession,
 * which builds one session that feeds both the TextureView and a JPEG ImageReader, then starts a
 * repeating preview. takePicture posts a still capture to the reader, whose listener decodes and
 * rotates the image and hands the bitmap to the picture callback on the background thread.
 */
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
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CameraController on android.hardware.camera2: the preview goes to a TextureView, pictures are
 * JPEG stills decoded to upright bitmaps. Camera work runs on a background thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller implements CameraController {
    private final Context context;
    private final CameraManager cameraManager;
    private final String cameraId;
    private final TextureView textureView;
    private PictureCallback pictureCallback;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Size pictureSize;
    private int sensorOrientation;
    /**
     * previewStarted lets resume reopen only after a startPreview, and close clears it. available
     * starts true, is cleared by openCamera's failure and by the device callbacks, and is set
     * again by onOpened.
     */
    private boolean previewStarted, available = true;

    public Camera2Controller(Context context, CameraManager cameraManager, String cameraId, TextureView textureView) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.textureView = textureView;
        // The texture can be ready before or after the device opens, so createSession is also
        // posted from here for the case where the texture comes last. Its guard makes a second
        // call harmless. Before the first startPreview this post is dropped, and onOpened picks up
        // the texture instead.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                post(() -> createSession());
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    @Override
    public void setPictureCallback(PictureCallback callback) { pictureCallback = callback; }

    @Override
    public void startPreview() {
        previewStarted = true;
        // The thread is created once per start. A repeated startPreview reuses it and only posts
        // another openCamera, which returns early while a device is open.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        post(() -> openCamera());
    }

    @Override
    public void takePicture() { post(() -> captureStill()); }

    @Override
    public void pause() { post(() -> releaseCamera()); }

    @Override
    public void resume() {
        // After pause, releaseCamera has cleared cameraDevice, so the posted openCamera runs fully
        // again.
        if (previewStarted) post(() -> openCamera());
    }

    /**
     * Releases the camera on the background thread, then ends that thread; camera callbacks still
     * to come go to its handler and are dropped. A later startPreview starts a new thread.
     */
    @Override
    public void close() {
        previewStarted = false;
        if (backgroundThread != null) {
            post(() -> releaseCamera());
            // quitSafely still runs messages already queued, so the releaseCamera posted just
            // above executes before the looper stops.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    /** False after the device failed to open, reported an error or was disconnected. */
    @Override
    public boolean isCameraAvailable() { return available; }

    /** Nothing runs before the first startPreview, or after close. */
    private void post(Runnable task) {
        if (backgroundHandler != null) backgroundHandler.post(task);
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        if (cameraDevice != null) return;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // The sensor orientation is kept for the rotation in onImageAvailable. The picture
            // size is fixed here and later sizes the ImageReader in createSession.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a stream configuration map the picture size falls back to 640x480.
            pictureSize = map != null ? pickSize(map.getOutputSizes(ImageFormat.JPEG)) : new Size(640, 480);
            // Passing backgroundHandler delivers deviceCallback on the worker thread, so onOpened
            // and its createSession run there too.
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            available = false;
            Log.e("AppDebug", "Cannot open camera " + cameraId, e);
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // The device is stored before createSession, which refuses to run while cameraDevice
            // is null.
            cameraDevice = device;
            available = true;
            createSession();
        }
        @Override
        public void onDisconnected(CameraDevice device) {
            // Closing and clearing the device lets a later openCamera open it again. available
            // stays false until an onOpened succeeds.
            device.close();
            cameraDevice = null;
            available = false;
        }
        @Override
        public void onError(CameraDevice device, int error) { onDisconnected(device); }
    };

    /** Needs both the open device and the view's texture; whichever comes last calls this. */
    private void createSession() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The session check stops the second of the two callers (texture listener or onOpened)
        // from building another session.
        if (texture == null || cameraDevice == null || session != null) return;
        Surface previewSurface = new Surface(texture);
        // The reader holds up to two JPEG images at once; onImageAvailable closes each one after
        // copying its bytes.
        imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(reader -> onImageAvailable(reader), backgroundHandler);
        try {
            // Both surfaces must be listed when the session is created, because a request may only
            // target configured surfaces; this is what lets the still capture reach the reader
            // later.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            if (cameraDevice == null) return; // released (pause) while configuring
                            session = configured;
                            try {
                                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                // The repeating preview targets only the texture, so preview
                                // frames never fill the JPEG reader.
                                builder.addTarget(previewSurface);
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                Log.e("AppDebug", "Cannot start preview", e);
                            }
                        }
                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            Log.e("AppDebug", "Capture session configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("AppDebug", "Cannot create capture session", e);
        }
    }

    /** A tap before the preview session is configured takes no picture. */
    private void captureStill() {
        if (session == null) return;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still targets only the reader. Its result arrives through onImageAvailable, not
            // through a capture callback, which is why null is passed.
            builder.addTarget(imageReader.getSurface());
            session.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("AppDebug", "Cannot take picture", e);
        }
    }

    /**
     * The JPEG comes in sensor orientation; it is decoded and turned upright for the display,
     * whose rotation constants 0..3 stand for 0..270 degrees.
     */
    private void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        // The bytes are copied out before image.close, which frees the buffer for the reader's
        // next image.
        buffer.get(bytes);
        image.close();
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        Matrix matrix = new Matrix();
        // Example: with a sensor orientation of 90 and display rotation 1 (90 degrees), (90 - 90 +
        // 360) % 360 = 0, so no turn. With rotation 0 it gives 90, and with rotation 3 (270
        // degrees) it gives 180. Adding 360 keeps the value from going negative.
        matrix.postRotate((sensorOrientation - displayDegrees + 360) % 360);
        // createBitmap with filtering draws the rotated image into a new bitmap. The callback
        // receives it on the background thread.
        pictureCallback.onPictureTaken(Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true));
    }

    private void releaseCamera() {
        // The session closes first, then the device, then the reader. All three fields are then
        // cleared, so openCamera and createSession pass their null checks on the next open.
        if (session != null) session.close();
        if (cameraDevice != null) cameraDevice.close();
        if (imageReader != null) imageReader.close();
        session = null;
        cameraDevice = null;
        imageReader = null;
    }

    /** The widest size at most 1920 px wide, else the first offered. */
    private static Size pickSize(Size[] sizes) {
        Size best = sizes[0];
        for (Size size : sizes) {
            // A size wins if it is at most 1920 wide and either the current best is wider than
            // 1920 or the size is wider than the best. For 4000x3000, 1920x1080, 1280x720: 4000
            // stays until 1920 replaces it, and 1280 is narrower, so 1920x1080 is returned. sizes
            // must not be empty.
            if (size.getWidth() <= 1920 && (best.getWidth() > 1920 || size.getWidth() > best.getWidth())) best = size;
        }
        return best;
    }
}
