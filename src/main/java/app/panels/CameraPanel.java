/*
 * Runs a camera2 photo screen. At construction it opens the first camera that CameraManager lists
 * into the texture preview, or asks for the CAMERA permission if it is missing. A shot goes
 * through takePhotoListener, which hides the frame markers and asks for a picture 500 ms later.
 * The controller's callback posts back to the handler, shows the markers again, gives a thumbnail
 * to the activity canvas and hides the panel, and hiding also closes the camera. startCapture, run
 * from the show listener, either starts the preview or tries openCamera again.
 */
package app.panels;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.Camera2Controller;
import app.camera.CameraController;
import app.camera.PictureCallback;
import app.utils.ImageUtils;

import com.mireno.MainActivity;
import com.mireno.R;

/**
 * Панель камера
 */
public class CameraPanel extends BasePanel {

    private TextureView preview;
    private CameraController camera;
    private CameraManager cameraManager = null;
    private View cameraWrapper, leftMarker, rightMarker;
    /**
     * True only between a successful startCapture and the next stopCamera.
     */
    private boolean capturing = false;
    /**
     * Bound to the looper of the thread that builds the panel. The delayed capture and the photo
     * result both run through it, so their view changes happen on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by showPhoto once a shot reaches the canvas; nothing in this class sets it back to
     * false.
     */
    public boolean photoTaken = false;

    public CameraPanel(MainActivity activity, View view){
        super(activity, view);

        preview = view.findViewById(R.id.textureView);   // Смотровое окно камеры - текстура

        View surfaceView = view.findViewById(R.id.surfaceView);
        // Only the TextureView is used as the preview, so the other surface view is hidden.
        surfaceView.setVisibility(View.GONE);

        openCamera();

        cameraWrapper = view.findViewById(R.id.cameraBtnWrapper);
        leftMarker = view.findViewById(R.id.leftX);
        rightMarker = view.findViewById(R.id.rightX);

        View takePhotoBtn = view.findViewById(R.id.takePhotoBtn);
        takePhotoBtn.setOnClickListener(takePhotoListener);

        // The show listener's onStart calls startCapture, which starts the preview or tries to
        // open the camera again.
        addShowListener(new PanelListener(){
            @Override
            public void onStart() {
                startCapture();
            }

            @Override
            public void onEnd() {

            }
        });
    }

    View.OnClickListener takePhotoListener = new View.OnClickListener() {
        private void hideMarkers(){
            cameraWrapper.setVisibility(View.GONE);
            leftMarker.setVisibility(View.GONE);
            rightMarker.setVisibility(View.GONE);
        }
        private void takePicture(){
            if(camera != null) camera.takePicture();
        }
        @Override
        public void onClick(View v) {
            // The markers are hidden first and the capture is asked for 500 ms later, which gives
            // the UI time to redraw without them. takePicture does nothing while no controller
            // exists.
            handler.post(() -> hideMarkers());
            handler.postDelayed(() -> takePicture(), 500);
        }
    };

    @Override
    public void hide() {
        stopCamera();
        super.hide();
    }

    PictureCallback captureCallback = new PictureCallback() {
        private void showPhoto(Bitmap photo){
            photoTaken = true;
            cameraWrapper.setVisibility(View.VISIBLE);
            leftMarker.setVisibility(View.VISIBLE);
            rightMarker.setVisibility(View.VISIBLE);

            activity.getCanvas().setDisableMove(true);
            // extractThumbnail crops the photo around its centre and scales it to the panel's
            // current size. For example, a 4000x3000 shot on a 1080x1920 view keeps a centred
            // strip about 1688x3000, scaled to 1080x1920.
            activity.getCanvas().setImageBitmap(ThumbnailUtils.extractThumbnail(photo, view.getWidth(), view.getHeight()));
            activity.onImageReady();
            // The canvas now holds the camera image, so the activity's sourceBitmap is cleared
            // after onImageReady.
            activity.sourceBitmap = null;
            // hide() calls stopCamera before hiding, so the preview ends once the photo is on the
            // canvas.
            hide();
        }

        @Override
        public void onPictureTaken(final Bitmap photo) {
            // showPhoto changes views, so it is posted to the handler instead of running on
            // whatever thread delivers the callback.
            handler.post(() -> showPhoto(photo));
        }
    };

    @Override
    public void show() {
        super.show();

        Button button = activity.getRightButton();
        button.setText(R.string.create_photo);
        button.setBackgroundColor(ContextCompat.getColor(activity, R.color.button));
        // The same listener is used by the panel's own button, so both buttons follow the same
        // hide-then-capture path.
        button.setOnClickListener(takePhotoListener);
    }

    public void stopCamera(){
        capturing = false;
        if (camera != null)
            camera.close();
    }

    public CameraController getCamera(){
        return camera;
    }

    public View getContentView() { return view; }

    public boolean isCameraReady(){
        // With no controller yet this reports ready (true); otherwise the controller decides.
        if (this.camera != null)
            return this.camera.isCameraAvailable();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openCamera() {

        if(ImageUtils.hasPermission(activity,Manifest.permission.CAMERA)){
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                if(cameraIds.length > 0) {
                    // Only the first listed camera id is used; camera stays null when the list is
                    // empty or the access call throws.
                    camera = new Camera2Controller(activity, cameraManager, cameraIds[0], this.preview);
                    camera.setPictureCallback(captureCallback);
                }
            } catch (CameraAccessException e) {
                Log.e("AppDebug","",e);
                e.printStackTrace();
            }
        } else {
            // camera stays null here. startCapture calls openCamera again whenever it finds no
            // controller.
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},MainActivity.REQUEST_CAMERA_PERMISSION);
        }
    }


    public boolean isCapturing() {
        return capturing;
    }

    public void startCapture() {
        // Needs both a controller and the permission; otherwise openCamera runs. At best that
        // creates the controller without starting the preview, so another startCapture call is
        // needed.
        if(camera != null && ImageUtils.hasPermission(activity, Manifest.permission.CAMERA)){
            capturing = true;
            camera.startPreview();
        } else {
            openCamera();
        }
    }
}
