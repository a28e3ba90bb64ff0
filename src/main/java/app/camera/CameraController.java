package app.camera;

/**
 * A camera that previews into a view and takes single pictures.
 */
public interface CameraController {

    void setPictureCallback(PictureCallback callback);

    /**
     * Opens the camera if needed and starts the preview.
     */
    void startPreview();

    /**
     * Takes one picture; the callback receives it.
     */
    void takePicture();

    /**
     * Releases the camera; resume brings the preview back if it was started.
     */
    void pause();

    void resume();

    /**
     * Releases everything; a later startPreview opens the camera again.
     */
    void close();

    boolean isCameraAvailable();
}
