/*
 * Runs the single screen of a wheel try-on configurator. The user picks a vehicle, loads either a
 * stock overlay or a photo, crops the photo and places two wheel markers, then previews wheels and
 * colours drawn on a UserCanvas. Click listeners held in fields rebind the shared leftButton and
 * rightButton at each step, and hidePanels clears open panels before a new one is shown. Server
 * calls go through HttpTask with form maps, and their callbacks fill the shared params map that
 * later requests read back. Footer changes are debounced through scheduleFooterMode, and most
 * actions return early while hasBlockers reports true.
 */
package com.mireno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.JsonSelectController;
import app.config.PagedJsonSource;
import loading.LoadingDialog;
import app.fenlaza.WheelPicker;
import app.panels.BasePanel;
import app.panels.CameraPanel;
import app.panels.ColorPickerPanel;
import app.panels.PhotoPanel;
import app.panels.RadiusPanel;
import app.panels.SharePanel;
import app.panels.VehicleSelectorPanel;
import app.panels.WheelNavigationPanel;
import app.panels.WheelsGridPanel;
import app.utils.FloatingMessage;
import app.utils.ImageUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import com.mireno.Utils.HttpTask;
import com.mireno.Views.UserCanvas;
import com.nineoldandroids.animation.Animator;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * MODE_NONE and MODE_PICK_COLOR are the two values stored in mode. The REQUEST_ codes are
     * matched in onActivityResult and onRequestPermissionsResult, so each must differ from the
     * others in its group; as written all six values are distinct.
     */
    public static int MODE_NONE = 0, MODE_PICK_COLOR = 5,
            REQUEST_STORAGE_PERMISSION = 2, REQUEST_CAMERA_PERMISSION = 3, REQUEST_PICK_IMAGE = 1,
            REQUEST_PHOTO_PERMISSION = 4;
    /**
     * In animateFooter, WHEELS shows the wheel strip at footer_wheels_height. TRIPLE_BTNS shows
     * autoBtnsWrapper and DOUBLE_BTNS shows bottomBtsWrapper, both at footer_btn_height.
     */
    public enum FooterMode { WHEELS, DOUBLE_BTNS, TRIPLE_BTNS }

    /**
     * HttpTask POSTs to these endpoints. DATA_URL serves overlays, overlay routes and wheel
     * images, IMAGE_URL serves the tinted overlay preview, and WHEELS_ADMIN_URL serves the first
     * wheel placement after a crop.
     */
    public static String DATA_URL = "https://configurator.example/resources/getData.php";
    public static String IMAGE_URL = "https://configurator.example/resources/image.cgi";
    public static String WHEELS_ADMIN_URL = "https://configurator.example/resources/wheels_admin.php";
    public static String CARFIT_DATA_URL = "https://carfit.example/resources/getData.php";
    public static String WHEEL_IMG_URL = "https://rimpreview.example/resources/getData.php?action=getWheelImg&isFull&id=";
    /**
     * loadOverlayForSubmodel sets this back to MODE_NONE, and onTryOnClick sets it to
     * MODE_PICK_COLOR once wheel markers on a photo are confirmed. loadWheels and onWheelLoaded
     * use it to choose the width they send and the x offset they apply.
     */
    private int mode = MODE_NONE;
    /**
     * State shared between server calls. onOverlayLoaded replaces it wholesale with the overlay
     * data. onCropDone adds the width keys, and onTryOnClick adds the wheel coordinates and the
     * default add_px values. requestPreview, loadWheels and onWheelLoaded read keys such as id,
     * left_x, left_y, width_px and height_a back out of it.
     */
    private Map<String, String> params = new HashMap<>();
    private FrameLayout bodyWrapper, headerWrapper, imageWrapper;
    private View autoSelectWrapper, loadPhotoWrapper, saveResultWrapper, wheelInfoWrapper, wheelsCollectionWrapper,
            wheelsSelectWrapper, wheelsRadiusWrapper, stepInfoWrapper, hBtnsWrapper,
            colorPickerWrapper, footerWrapper, autoBtnsWrapper, bottomBtsWrapper, autoBorder1, autoBorder2;
    private TextView stepInfoText, radiusButton;
    private TextView headerAutoNameText;
    private ImageButton autoButton, shareAutoButton, wheelsButton, loadAutoButton, pipetButton;
    private Button trySketchButton, uploadPhotoButton, takePhotoButton;
    private RadiusPanel radiusPanel;
    private SharePanel saveResultPanel;
    private VehicleSelectorPanel autoSelector;
    private WheelPicker fenlaZaList;
    private PhotoPanel photoPanel;
    private WheelNavigationPanel wheelInfoPanel;
    private WheelsGridPanel wheelsCollection;
    private ColorPickerPanel colorPicker;
    private CameraPanel cameraPanel;
    private MainActivity mainActivity;
    private LoadingDialog loadingDialog;
    private UserCanvas canvas;
    private FrameLayout canvasWrapper;
    /**
     * Display density read in onCreate. Offsets written as dp, such as 20, 25, 40, 55, 85 and 115,
     * are multiplied by it to get pixels; at density 2, 40 dp is 80 px.
     */
    private float density = 1;
    /**
     * requestPreview only ever raises this value, so the height cap passed to the canvas never
     * shrinks once a taller wrapper has been measured.
     */
    private int maxHeight = 0;
    /**
     * Original-to-displayed size ratios of the photo. showBitmap sets them, and onCropDone
     * multiplies the on-screen crop rectangle by them to cut the same area from sourceBitmap.
     */
    private double scaleX = 0, scaleY = 0;
    /**
     * Holds the full-size photo so the crop can be taken from it at full resolution. It is cleared
     * before a new picked image is shown and after wheel positions are confirmed in onTryOnClick.
     */
    public Bitmap sourceBitmap = null;
    /**
     * Created during construction with the no-argument constructor, so it posts to the thread that
     * builds the activity. It carries every delay in this class: image loading, the default
     * cropper, camera restore and the footer debounce.
     */
    private Handler handler = new Handler();
    /**
     * Tasks whose isBlocking() result hasBlockers polls; addBlocker and removeBlocker maintain the
     * list.
     */
    private List<BlockingTask> blockers = new ArrayList<>();
    private Button rightButton, leftButton;

    /**
     * Registered through addBlocker. While any registered instance returns true, every handler
     * that checks hasBlockers returns without acting.
     */
    public interface BlockingTask {
        boolean isBlocking();
    }


    /**
     * Shared so that onWindowFocusChanged and onSystemUiVisibilityChanged run the same
     * immersive-mode call.
     */
    private Runnable hideSystemUiTask = () -> hideSystemUi();
    /**
     * Assigned to autoSelector.onChange in onCreate and also run by selectAutoClick, so the footer
     * buttons follow the vehicle selection. A null modification id or "0" counts as no selection
     * and disables everything. With a selection, the sketch button is enabled only when the
     * selected submodel row has is_overlay equal to "1". The take-photo button is enabled only
     * when the camera is ready, and upload is always enabled.
     */
    private Runnable refreshButtonsTask = new Runnable() {
        @Override
        public void run() {
            String modificationId = autoSelector.getModificationId();
            if (modificationId == null || modificationId.equals("0")) {
                disableCarButton();
                disableToolbar();
                trySketchButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
                // noopClick is null, so this call removes any click action the button had. The
                // grey colour alone only changes how it looks.
                trySketchButton.setOnClickListener(noopClick);

                takePhotoButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
                takePhotoButton.setOnClickListener(noopClick);

                uploadPhotoButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
                uploadPhotoButton.setOnClickListener(noopClick);

                autoBorder1.setVisibility(View.GONE);
                autoBorder2.setVisibility(View.GONE);
            } else {
                showCarButton();

                JsonSelectController submodelList = autoSelector.getSubmodelList();
                PagedJsonSource ds = submodelList.getDataSource();
                // Finds the data-source row of the currently selected submodel key so its
                // is_overlay column can decide whether the stock sketch is offered.
                int row = ds.findRowIndex(submodelList.getKeyField(), submodelList.getSelectedKey());
                String isOverlay = ds.getValue(row, "is_overlay");
                if (isOverlay != null && isOverlay.equals("1")) {
                    trySketchButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
                    trySketchButton.setOnClickListener(loadAutoClick);
                } else {
                    trySketchButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
                    trySketchButton.setOnClickListener(noopClick);
                }

                // The camera state is read at the moment this runs. animateFooter checks it again
                // when the TRIPLE_BTNS footer finishes appearing.
                takePhotoButton.setBackgroundColor(ContextCompat.getColor(mainActivity, cameraPanel.isCameraReady() ? R.color.button : R.color.buttonDisabled));
                takePhotoButton.setOnClickListener(cameraPanel.isCameraReady() ? takePhotoClick : noopClick);

                uploadPhotoButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
                uploadPhotoButton.setOnClickListener(uploadPhotoClick);

                autoBorder1.setVisibility(View.VISIBLE);
                autoBorder2.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Null is ignored. The same task can be added more than once, and each removeBlocker call then
     * removes only one occurrence, since List.remove(Object) drops the first match.
     */
    public void addBlocker(BlockingTask blockingTask) {
        if (blockingTask != null) {
            blockers.add(blockingTask);
        }
    }
    public void removeBlocker(BlockingTask blockingTask) {
        if (blockingTask != null) {
            blockers.remove(blockingTask);
        }
    }
    /**
     * isBlocking is evaluated first in the condition, so every registered task is queried even
     * after one has returned true. The result is true if any returned true. An empty list gives
     * false.
     */
    public boolean hasBlockers() {
        boolean locked = false;
        for (int i = 0; i < blockers.size(); i++) {
            if (blockers.get(i).isBlocking() || locked) {
                locked = true;
            }
        }

        return locked;
    }

    /**
     * Null, so handing it to setOnClickListener clears a button's action while keeping the same
     * call shape as the enabled branch.
     */
    View.OnClickListener noopClick = null;
    /**
     * Checks camera readiness again at click time. It first enters the photo step through
     * applyOverlayClick, which hides panels, sets the two-button footer and shows photoPanel, and
     * then fires the photo panel's capture listener.
     */
    View.OnClickListener takePhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraPanel.isCameraReady()) {
                applyOverlayClick.onClick(rightButton);
                photoPanel.createPhotoClickListener.onClick(takePhotoButton);
            }
        }
    };
    View.OnClickListener uploadPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoPanel.loadPhotoClickListener.onClick(uploadPhotoButton);
        }
    };
    /**
     * Opens the vehicle selector only when it is not already visible. It greys rightButton and
     * reruns onChange so the footer buttons match the selection the selector restores.
     */
    View.OnClickListener selectAutoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            showHButtons();
            if (autoSelectWrapper.getVisibility() != View.VISIBLE) {
                hideAllPanels();
                scheduleFooterMode(FooterMode.TRIPLE_BTNS);
                autoSelector.show();

                rightButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
                if (autoSelector.onChange != null) {
                    autoSelector.onChange.run();
                }
            }
        }
    };
    /**
     * Bound to the sketch button. It does nothing without a modification (null or "0"). Otherwise
     * it relabels rightButton, points it at the photo step, and calls showAutoInfo(true), which
     * requests the stock overlay for the selected submodel.
     */
    View.OnClickListener loadAutoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            if (autoSelector.getModificationId() == null || autoSelector.getModificationId().equals("0")) {
                return;
            }

            rightButton.setText(getString(R.string.load_auto));
            hideAllPanels();
            leftButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
            rightButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
            rightButton.setOnClickListener(applyOverlayClick);
            showAutoInfo(true);
        }
    };
    /**
     * Entry point of the photo step. It restores the header buttons if they are GONE, hides all
     * panels, schedules the two-button footer, marks rightButton as active and shows photoPanel.
     * takePhotoClick, loadPickedImage, loadPhotoClick and ConfiguratorParams.applyParams call it
     * directly with rightButton to reach this state.
     */
    View.OnClickListener applyOverlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            if (hBtnsWrapper.getVisibility() == View.GONE) {
                showHButtons();
            }
            hideAllPanels();
            scheduleFooterMode(FooterMode.DOUBLE_BTNS);

            leftButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
            rightButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonActive));
            photoPanel.show();
        }
    };
    /**
     * restoreSelection is called on fenlaZaList before the wheels grid closes, so the grid hides
     * with that selection already in place.
     */
    private void onTryClick(View v) {
        if (hasBlockers()) {
            return;
        }
        fenlaZaList.restoreSelection();
        wheelsCollection.hide();
    }
    /**
     * Toggle behind the car button. If the vehicle selector is hidden, any crop or wheel-move step
     * is abandoned, the canvas is reset and the selector opens. If the selector is visible, it
     * closes and the screen returns to the step that fits the state. With a modification and at
     * least one wheel, that is the crop step, the move step or the wheel strip. Otherwise it is
     * the auto-selection buttons.
     */
    View.OnClickListener wheelsPanelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            if (autoSelectWrapper.getVisibility() != View.VISIBLE) {
                scheduleFooterMode(FooterMode.TRIPLE_BTNS);
                // Both canvas modes are switched off before resetCanvas, so a half-finished crop
                // or wheel placement is not kept under the selector.
                if (canvas.isCropperActive() || canvas.isWheelsMoveActive()) {
                    canvas.setActiveCropper(false);
                    canvas.setActiveWheelsMove(false);
                    resetCanvas();
                }
                openAutoSelection();
                return;
            }
            hideAllPanels();
            scheduleFooterMode(FooterMode.DOUBLE_BTNS);

            // getTotalCount() of 0 means no wheels are loaded, so the user is sent back to the
            // auto-selection buttons instead of an empty wheel strip.
            if (autoSelector.getModificationId() != null && !autoSelector.getModificationId().equals("0")
                    && fenlaZaList.getTotalCount() != 0) {
                if (canvas.isCropperActive()) {
                    showCropStep();
                } else if (canvas.isWheelsMoveActive()) {
                    showMoveWheelsStep();
                } else {
                    showHButtons();
                    scheduleFooterMode(FooterMode.WHEELS);
                }
            } else {
                showHButtons();
                showAutoSelection();
            }
        }
    };
    /**
     * Toggles the share panel. Opening it hides the other panels, rebinds the bottom buttons
     * through showSaveResult and switches to the two-button footer. Closing it returns the footer
     * to the wheel strip.
     */
    View.OnClickListener saveResultClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            if (saveResultWrapper.getVisibility() != View.VISIBLE) {
                hideAllPanels();
                showSaveResult();
                scheduleFooterMode(FooterMode.DOUBLE_BTNS);
                saveResultPanel.show();
            } else {
                scheduleFooterMode(FooterMode.WHEELS);
                saveResultPanel.hide();
            }
        }
    };

    /**
     * Only hides the panel. The footer change back to WHEELS comes from the hide listener
     * registered in onCreate.
     */
    private void onSaveResultBackClick(View view) {
        saveResultPanel.hide();
    }

    /**
     * Bound to the toolbar photo button and also called from onCropBackClick. It resets the bottom
     * buttons to the auto-selection pair and then enters the photo step through applyOverlayClick,
     * unless the photo panel is already visible.
     */
    View.OnClickListener loadPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }

            if (loadPhotoWrapper.getVisibility() != View.VISIBLE) {
                hideAllPanels();
                showAutoSelection();
                scheduleFooterMode(FooterMode.DOUBLE_BTNS);
                applyOverlayClick.onClick(view);
            }
        }
    };
    /**
     * Toggles the radius panel, closing any other panel first when opening it.
     */
    View.OnClickListener radiusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasBlockers()) {
                return;
            }
            if (wheelsRadiusWrapper.getVisibility() != View.VISIBLE) {
                hideAllPanels();
                radiusPanel.show();
            } else {
                radiusPanel.hide();
            }
        }
    };

    /**
     * Applied when the window gains focus and again from the system UI visibility listener.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Enters the photo step, drops the previous sourceBitmap and decodes the picked image through
     * MediaStore. The image is shown scaled, the photo panel closes and the crop step starts. If
     * decoding throws, the failure is only logged and the panel-hide and crop steps are skipped.
     */
    private void loadPickedImage(Uri uri) {
        try {
            applyOverlayClick.onClick(rightButton);
            sourceBitmap = null;
            showBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri));
            photoPanel.hide();
            onImageReady();
        } catch (Exception e) {
            Log.e("AppDebug", "error load bitmap", e);
        }
    }

    /**
     * Posts the load 450 ms later on the main handler rather than running it inside
     * onActivityResult.
     */
    private void loadPickedImageDelayed(Uri uri) {
        handler.postDelayed(() -> loadPickedImage(uri), 450);
    }

    /**
     * Selection callback from fenlaZaList. It opens the wheel navigation panel with a title such
     * as "Model (Ø17)" and requests that wheel's images. It closes the colour picker. The radius
     * panel is hidden unless its extremeChecked flag is set; in that case the flag is cleared, so
     * the panel stays open for this one selection only.
     */
    private void onMiniWheelSelected(WheelPicker.WheelItem wheelItem) {
        if (wheelInfoWrapper.getVisibility() != View.VISIBLE) {
            wheelInfoPanel.show();
        }
        wheelInfoPanel.setTitle(wheelItem.getModelName() + " (Ø" + wheelItem.getDiameter() + ")");
        wheelInfoPanel.updateNavButtons();
        loadWheels(wheelItem.getId(), wheelItem.getImageId());
        if (colorPickerWrapper.getVisibility() != View.GONE) {
            colorPicker.hide();
        }
        if (wheelsRadiusWrapper.getVisibility() != View.GONE) {
            if (!radiusPanel.extremeChecked) {
                radiusPanel.hide();
            } else {
                radiusPanel.extremeChecked = false;
            }
        }
    }

    /**
     * Holds values parsed from a deep link. overlayId, modifyId and color come from the link;
     * brandId, modelId and seriesId are filled from the overlay route response before
     * autoSelector.restoreSelection receives the object.
     */
    public class ConfiguratorParams {
        public String overlayId = null;
        public String modifyId = null;
        public String color = null;
        public String brandId = null;
        public String modelId = null;
        public String seriesId = null;

        /**
         * Reads is_overlay for the selected submodel row. "1" loads the stock overlay through
         * showAutoInfo(true). Any other value shows the header info without an overlay and goes
         * straight to the photo step.
         */
        public void applyParams() {
            JsonSelectController submodelList = autoSelector.getSubmodelList();
            PagedJsonSource ds = submodelList.getDataSource();
            int row = ds.findRowIndex(submodelList.getKeyField(), submodelList.getSelectedKey());
            String isOverlay = ds.getValue(row, "is_overlay");
            if (isOverlay.equals("1")) {
                showAutoInfo(true);
            } else {
                showAutoInfo(false);
                applyOverlayClick.onClick(rightButton);
            }
        }

        /**
         * Only the three link values are required. The other three fields arrive later from the
         * server.
         */
        public boolean isIncomplete() {
            return overlayId == null || modifyId == null || color == null;
        }
    }

    /**
     * Trailing debounce. Each call cancels the pending run and reposts it 100 ms later, so colour
     * changes at 0, 50 and 120 ms produce a single run at 220 ms.
     */
    private static void postDebounced(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 100);
    }

    /**
     * Posted from onResume. It resumes the camera object if one exists, and restarts capture only
     * when onPause stopped an active capture. The flag is cleared first, so capture restarts once
     * per pause.
     */
    private void restoreCameraState() {
        if (cameraPanel.getCamera() != null) {
            cameraPanel.getCamera().resume();
        }
        if (resumePending) {
            resumePending = false;
            cameraPanel.startCapture();
        }
    }

    /**
     * The positive answer in the "wheels not found" dialog. It closes the dialog and calls
     * setAllChecked(TRUE) on fenlaZaList.
     */
    private void onNotFoundConfirm(DialogInterface dialog, int which) {
        dialog.cancel();
        fenlaZaList.setAllChecked(Boolean.TRUE);
    }

    /**
     * The negative answer. It closes the dialog and runs the car-button toggle as if the header
     * had been tapped.
     */
    private void onNotFoundDecline(DialogInterface dialog, int which) {
        dialog.cancel();
        wheelsPanelClick.onClick(headerWrapper);
    }

    /**
     * The runnable currently waiting on handler, kept so that scheduleFooterMode can cancel it
     * before posting a newer one.
     */
    private Runnable pendingFooterMode;

    /**
     * Runs when the 500 ms wait ends. The field is cleared so the next schedule call has nothing
     * to cancel.
     */
    private void applyFooterMode(FooterMode mode) {
        animateFooter(mode);
        pendingFooterMode = null;
    }

    /**
     * Handles a launch link containing configurator.php?. The text after the first '?' is split on
     * '&' and then on '='. For example, overlay_id=7&modify_id=12&color=3 fills all three fields.
     * Unknown keys are ignored, a repeated key keeps its last value, and a value that itself
     * contains '=' keeps only the part before the second '='.
     */
    private void handleDeepLink() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            if (url.contains("configurator.php?")) {
                String[] urlParts = url.split("\\?");
                if (urlParts.length > 1) {
                    String value = urlParts[1];
                    String[] params = value.split("&");
                    ConfiguratorParams configParams = new ConfiguratorParams();
                    for (String param : params) {
                        String[] keyValue = param.split("=");
                        // A pair like "color=" splits to a single element because split drops
                        // trailing empty strings. Empty values are therefore skipped, just like
                        // keys without '='.
                        if (keyValue.length > 1) {
                            switch (keyValue[0]) {
                                case "overlay_id":
                                    configParams.overlayId = keyValue[1];
                                    break;
                                case "modify_id":
                                    configParams.modifyId = keyValue[1];
                                    break;
                                case "color":
                                    configParams.color = keyValue[1];
                                    break;
                            }
                        }
                    }

                    // With all three values present, a progress dialog is shown while the route
                    // for the overlay is fetched, and onAutoRouteLoaded closes it. The colour is
                    // restored immediately, without waiting for the response.
                    if (!configParams.isIncomplete()) {
                        ProgressDialog pd = new ProgressDialog(this);
                        pd.setMessage(getString(R.string.initialization));
                        pd.show();
                        Map<String, String> overlayParams = new HashMap<>();
                        overlayParams.put("action", "m.getOverlayRoute");
                        overlayParams.put("overlay_id", configParams.overlayId);

                        new HttpTask(DATA_URL, overlayParams, "POST",
                                s -> onAutoRouteLoaded(configParams, pd, s)).execute();
                        colorPicker.restoreColor(configParams);
                    }
                }
            }
        }
    }

    /**
     * Passes the chosen modification to the wheel filter panel so the wheel list matches the
     * selected vehicle.
     */
    private void applyAutoSelection(String modificationId) {
        fenlaZaList.getFilterPanel().updateAutoInfo(modificationId);
    }

    /**
     * Shown when fenlaZaList reports a failed load. The dialog cannot be cancelled, so the user
     * must choose either the confirm action or the decline action.
     */
    private void showWheelsNotFoundDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.maybe_extreme_wheels)
                .setTitle(R.string.wheels_not_found)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dlg, dw) -> onNotFoundConfirm(dlg, dw))
                .setNegativeButton(R.string.no, (dlg, dw) -> onNotFoundDecline(dlg, dw));

        dialog.create().show();
    }

    /**
     * The footer animation currently running. It is stopped with reset before a new one starts, so
     * two end listeners cannot change the layout for different modes.
     */
    private YoYo.YoYoString footerAnimator = null;
    private boolean skipFooterAnimation = false;
    /**
     * Before building a new animator, the current footerAnimator is stopped with reset. When
     * skipFooterAnimation is true, the next end callback skips its layout changes once and resets
     * the flag.
     */
    private void animateFooter(FooterMode mode) {
        // WHEELS zooms out whichever button row is visible. When that ends, both rows are hidden,
        // the wheel strip slides in if it was hidden, and the footer takes footer_wheels_height.
        if (mode == FooterMode.WHEELS) {
            if (footerAnimator != null) {
                footerAnimator.stop(true);
            }
            footerAnimator = YoYo.with(Techniques.ZoomOutDown)
                    .duration(500)
                    .delay(0)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (skipFooterAnimation) {
                                skipFooterAnimation = false;
                                return;
                            }
                            bottomBtsWrapper.setVisibility(View.GONE);
                            autoBtnsWrapper.setVisibility(View.GONE);
                            if (fenlaZaList.getWheelStrip().getVisibility() != View.VISIBLE) {
                                fenlaZaList.getWheelStrip().setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(500)
                                        .delay(0)
                                        .playOn(fenlaZaList.getWheelStrip());
                            }

                            ViewGroup.LayoutParams params = footerWrapper.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.footer_wheels_height);
                            footerWrapper.setLayoutParams(params);
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(bottomBtsWrapper.getVisibility() == View.VISIBLE ? bottomBtsWrapper : autoBtnsWrapper);

        } else {
            // The button modes slide the wheel strip out. When that ends, TRIPLE_BTNS shows
            // autoBtnsWrapper and DOUBLE_BTNS shows bottomBtsWrapper. Each row slides in only if
            // it was not already visible, and the footer takes footer_btn_height.
            if (footerAnimator != null) {
                footerAnimator.stop(true);
            }
            footerAnimator = YoYo.with(Techniques.SlideOutDown)
                    .duration(500)
                    .delay(0)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (skipFooterAnimation) {
                                skipFooterAnimation = false;
                                return;
                            }

                            fenlaZaList.getWheelStrip().setVisibility(View.GONE);
                            if (mode == FooterMode.TRIPLE_BTNS) {
                                if (takePhotoButton != null) {
                                    // Checked again after the animation, because the camera or the
                                    // selection can change during the 500 ms wait plus the 500 ms
                                    // slide. The button needs both a ready camera and a
                                    // modification id that isValidId accepts.
                                    boolean enable = cameraPanel.isCameraReady() && autoSelector.isValidId(autoSelector.getModificationId());
                                    takePhotoButton.setBackgroundColor(ContextCompat.getColor(MainActivity.this, enable ? R.color.button : R.color.buttonDisabled));
                                    takePhotoButton.setOnClickListener(enable ? takePhotoClick : noopClick);
                                }

                                bottomBtsWrapper.setVisibility(View.GONE);
                                if (autoBtnsWrapper.getVisibility() != View.VISIBLE) {
                                    autoBtnsWrapper.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.SlideInUp)
                                            .duration(500)
                                            .delay(0)
                                            .playOn(autoBtnsWrapper);
                                }
                            } else {
                                autoBtnsWrapper.setVisibility(View.GONE);
                                if (bottomBtsWrapper.getVisibility() != View.VISIBLE) {
                                    bottomBtsWrapper.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.SlideInUp)
                                            .duration(500)
                                            .delay(0)
                                            .playOn(bottomBtsWrapper);
                                }
                            }

                            ViewGroup.LayoutParams params = footerWrapper.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.footer_btn_height);
                            footerWrapper.setLayoutParams(params);
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(fenlaZaList.getWheelStrip());
        }
    }

    /**
     * Fits the photo to imageWrapper. If either side is larger, the width is fitted first and the
     * height is then fitted if it is still too tall. A smaller photo is scaled up: a landscape one
     * to the wrapper height, and a portrait or square one to the wrapper width. For example, a
     * 4000x3000 photo in a 1000x800 wrapper gets width 1000 with its height from
     * ImageUtils.proportionalValue, and is refitted to height 800 only if that height exceeds 800.
     */
    private void showBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        int canvasWidth = imageWrapper.getWidth();
        int canvasHeight = imageWrapper.getHeight();

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        if (sourceWidth > canvasWidth || sourceHeight > canvasHeight) {
            if (sourceWidth > canvasWidth) {
                sourceHeight = ImageUtils.proportionalValue(sourceWidth, sourceHeight, canvasWidth);
                sourceWidth = canvasWidth;
            }
            if (sourceHeight > canvasHeight) {
                sourceWidth = ImageUtils.proportionalValue(sourceHeight, sourceWidth, canvasHeight);
                sourceHeight = canvasHeight;
            }
        } else {
            if (sourceWidth > sourceHeight) {
                sourceWidth = ImageUtils.proportionalValue(sourceHeight, sourceWidth, canvasHeight);
                sourceHeight = canvasHeight;
            } else {
                sourceHeight = ImageUtils.proportionalValue(sourceWidth, sourceHeight, canvasWidth);
                sourceWidth = canvasWidth;
            }
        }

        // These ratios map displayed pixels back to the original. A 4000 px wide photo shown 1000
        // wide gives scaleX 4.0.
        scaleX = (double) bitmap.getWidth() / sourceWidth;
        scaleY = (double) bitmap.getHeight() / sourceHeight;
        // extractThumbnail scales and centre-crops to exactly the computed size. The original
        // stays in sourceBitmap for the later crop.
        Bitmap userBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sourceWidth, sourceHeight);

        // Moving is turned off while the photo is only being shown for cropping.
        getCanvas().setDisableMove(true);
        getCanvas().setImageBitmap(userBitmap);
    }

    /**
     * Does nothing until params holds an id, which only onOverlayLoaded supplies. It requests the
     * overlay image at the wrapper width less 40 dp, tinted with the colour picker's RGB. At
     * density 2 with a 1080 px wrapper, the width sent is 1000. onPreviewLoaded places the result.
     */
    private void requestPreview() {
        if (params.get("id") != null) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("id", params.get("id"));
            requestParams.put("width", String.valueOf(canvasWrapper.getWidth() - (int) (density * 40)));
            requestParams.put("overlay_type", params.get("overlay_type"));
            requestParams.put("r", String.valueOf(colorPicker.red));
            requestParams.put("g", String.valueOf(colorPicker.green));
            requestParams.put("b", String.valueOf(colorPicker.blue));
            // The height cap is turned off and the cap value is raised to the wrapper height less
            // 20 dp, if that is higher than before.
            canvas.setCheckMaxHeight(false);
            int newCanvasHeight = canvasWrapper.getHeight() - (int) (density * 20);
            if (newCanvasHeight > maxHeight) {
                maxHeight = newCanvasHeight;
            }
            canvas.setMaxHeight(maxHeight);
            // With a wheel selected, the drawn wheels are cleared here, and onPreviewLoaded
            // reloads them on the new image.
            if (fenlaZaList.getSelectedWheel() != null) {
                canvas.clearWheels();
            }
            showLoading();
            new HttpTask(IMAGE_URL, requestParams, "POST", s -> onPreviewLoaded(s)).execute();
        }
    }

    /**
     * Stock-overlay path. It resets mode to MODE_NONE and locks the canvas wheels before asking
     * for the overlay of this submodel at the wrapper width less 40 dp. onOverlayLoaded then
     * replaces params and chains requestPreview.
     */
    private void loadOverlayForSubmodel(String submodel_id, String podbor_id) {
        showLoading();
        mode = MODE_NONE;
        canvas.lockWheels = true;
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("action", "getOverlay");
        requestParams.put("submodel_id", submodel_id);
        requestParams.put("podbor_id", podbor_id);
        requestParams.put("model_id", autoSelector.getModelId());
        requestParams.put("width", String.valueOf(canvasWrapper.getWidth() - (int) (density * 40)));

        new HttpTask(DATA_URL, requestParams, "POST", s -> onOverlayLoaded(s)).execute();
    }

    /**
     * Sets the bottom pair to select vehicle on the left and load on the right. The right button
     * is enabled only when a modification other than "0" is chosen.
     */
    public void showAutoSelection() {
        leftButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        leftButton.setText(getString(R.string.select_auto));
        leftButton.setOnClickListener(selectAutoClick);

        rightButton.setText(getString(R.string.load_auto));
        if (autoSelector.getModificationId() != null && !autoSelector.getModificationId().equals("0")) {
            rightButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
            rightButton.setOnClickListener(applyOverlayClick);
        } else {
            rightButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonDisabled));
            rightButton.setOnClickListener(noopClick);
        }
    }

    /**
     * Left goes back through onSaveResultBackClick. Right is greyed and blank but still bound to
     * saveResultClick, so tapping it toggles the share panel closed.
     */
    public void showSaveResult() {
        leftButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        leftButton.setText(R.string.back);
        leftButton.setOnClickListener((View v) -> onSaveResultBackClick(v));

        rightButton.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonDisabled));
        rightButton.setText("");
        rightButton.setOnClickListener(saveResultClick);
    }

    /**
     * Set in onPause when capture was running, and consumed in restoreCameraState to restart
     * capture once.
     */
    boolean resumePending = false;

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * never exits.
     */
    long lastBackPressTime = 0;

    /**
     * Back presses are handled in order. During crop or wheel moving, a press acts like the left
     * (back) button. Otherwise any open panel is closed. Otherwise a second press within 2000 ms
     * sends the task to the background without finishing the activity. Presses at 0 and 1500 ms
     * exit, while presses at 0 and 2500 ms show the toast twice.
     */
    @Override
    public void onBackPressed() {
        if (canvas.isWheelsMoveActive() || canvas.isCropperActive()) {
            leftButton.performClick();
            return;

        }
        if (hideAllPanels()) {
            return;
        }
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.press_once_to_exit), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }

    }

    /**
     * Called once a picked or captured photo is on the canvas. It unlocks the wheels, closes the
     * wheel info panel, disables the toolbar until wheels are placed, and enters the crop step.
     */
    public void onImageReady() {
        canvas.lockWheels = false;
        wheelInfoPanel.hide();
        disableToolbar();
        showCropStep();
        // The default crop rectangle is set 500 ms later and sized from the canvas dimensions at
        // that moment.
        handler.postDelayed(() -> setDefaultCropper(), 500);
    }

    /**
     * Left returns to the photo step through onCropBackClick. Right finishes the crop through
     * onCropDone.
     */
    public void showCropStep() {
        showStepInfo();
        stepInfoText.setText(R.string.info_select_crop);
        leftButton.setText(R.string.back);
        leftButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        leftButton.setOnClickListener(v -> onCropBackClick(v));
        rightButton.setText(getString(R.string.move_wheels));
        rightButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        rightButton.setOnClickListener((v) -> onCropNextClick(v));
    }

    /**
     * The enabled look of the car button. disableCarButton binds the same listener, so only the
     * icon differs between the two states.
     */
    public void showCarButton() {
        autoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.car_btn));
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), autoButton);
        autoButton.setOnClickListener(wheelsPanelClick);
    }

    /**
     * Insets the crop rectangle 25 dp on every side. At density 2 on a 1000x700 canvas it is (50,
     * 50, 950, 650).
     */
    private void setDefaultCropper() {
        Rect r = new Rect((int) (density * 25), (int) (density * 25), (int) (canvas.getWidth() - density * 25), (int) (canvas.getHeight() - density * 25));
        canvas.setCropperRect(r);
        canvas.setActiveCropper(true);
    }

    /**
     * The cropper is switched off before returning to the photo step, so no crop frame stays on
     * the canvas.
     */
    private void onCropBackClick(View v) {
        canvas.setActiveCropper(false);
        loadPhotoClick.onClick(loadAutoButton);
        showHButtons();
    }

    private void onCropNextClick(View v) {
        onCropDone();
    }

    /**
     * Finishes the crop and starts wheel placement. When the full photo is wider than the
     * displayed bitmap, the crop rectangle is mapped onto sourceBitmap and padded by 25 dp left
     * and top, 25 dp of width and 55 dp of height. It is then clamped inside the photo, cut out
     * and scaled to the wrapper height. The widths are stored in params, and WHEELS_ADMIN_URL is
     * asked for the initial wheel images, which onWheelsPreviewLoaded places.
     */
    public void onCropDone() {
        canvas.setActiveCropper(false);
        Rect rect = canvas.getCropperRect();

        Rect r = new Rect(rect.left, rect.top, rect.right, rect.bottom);
        Bitmap bitmap = canvas.getBitmap();
        int canvasWidth = bitmap.getWidth();

        // The crop width in displayed pixels. If the photo is re-cut below, it becomes the new
        // bitmap's width.
        float realWidth = r.right - r.left;

        if (sourceBitmap != null && sourceBitmap.getWidth() > canvasWidth) {
            // Rect fields are ints, so each compound multiply truncates. With scaleX 2.5, left 101
            // becomes 252.
            r.left *= scaleX;
            r.right *= scaleX;
            r.top *= scaleY;
            r.bottom *= scaleY;

            int left = (int) (r.left - density * 25);
            int top = (int) (r.top - density * 25);
            int width = (int) (r.right - r.left + density * 25);
            int height = (int) (r.bottom - r.top + density * 55);
            // Clamps keep createBitmap inside the photo. With left -30 and a requested width of
            // 4100 on a 4000-wide photo, left becomes 0 and width becomes 4000.
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (width > sourceBitmap.getWidth() - left) {
                width = sourceBitmap.getWidth() - left;
            }
            if (height > sourceBitmap.getHeight() - top) {
                height = sourceBitmap.getHeight() - top;
            }

            Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, left, top, width, height);
            int newCanvasHeight = canvasWrapper.getHeight();
            // The crop's aspect ratio sets the new width for a bitmap exactly newCanvasHeight
            // tall.
            canvasWidth = ImageUtils.proportionalValue(height, width, newCanvasHeight);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, canvasWidth, newCanvasHeight, true);
            canvas.setImageBitmap(scaledBitmap);
            canvasWidth = canvas.getBitmap().getWidth();
            realWidth = canvasWidth;
        }
        showMoveWheelsStep();

        // These keys are kept in params because loadWheels sends width_px, width_img, width_cm and
        // podbor_id with every later wheel request.
        params.put("width", String.valueOf(canvas.getBitmap().getWidth()));
        params.put("width_img", String.valueOf(canvasWidth));
        params.put("width_cm", String.valueOf(autoSelector.getWidthCm()));
        params.put("podbor_id", autoSelector.getModificationId());
        params.put("width_px", String.valueOf((int) realWidth));

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("width_cm", params.get("width_cm"));
        requestParams.put("width_px", params.get("width_px"));
        requestParams.put("width_img", params.get("width_img"));
        requestParams.put("width", params.get("width"));
        requestParams.put("brand", autoSelector.getBrandId());
        requestParams.put("model", autoSelector.getModelId());
        requestParams.put("series", autoSelector.getSubmodelId());
        requestParams.put("modify", autoSelector.getModificationId());
        requestParams.put("isConfigurator", "1");

        showLoading();

        // While this request runs, the loading dialog is up; onWheelsPreviewLoaded dismisses it or
        // shows its error state.
        new HttpTask(WHEELS_ADMIN_URL, requestParams, "POST", s -> onWheelsPreviewLoaded(s)).execute();

    }

    /**
     * Turns on the share, wheels, photo and radius toolbar buttons. The pipette button is handled
     * separately by showAutoInfo and onTryOnClick.
     */
    public void enableToolbar() {
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), shareAutoButton);
        shareAutoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_icon));
        shareAutoButton.setOnClickListener(saveResultClick);

        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), wheelsButton);
        wheelsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wheels));
        wheelsButton.setOnClickListener(v -> onWheelsButtonClick(v));

        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), loadAutoButton);
        loadAutoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.load_photo));
        loadAutoButton.setOnClickListener(loadPhotoClick);

        radiusButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.enableText));
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), radiusButton);
        radiusButton.setOnClickListener(radiusClick);

    }

    /**
     * Unlocks the wheels so they can be dragged. Left goes back to cropping, and right confirms
     * the positions through onTryOnClick.
     */
    public void showMoveWheelsStep() {
        canvas.lockWheels = false;
        showStepInfo();
        stepInfoText.setText(R.string.info_move_wheels);
        leftButton.setText(R.string.back);
        leftButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        leftButton.setOnClickListener((View v) -> onMoveBackClick(v));
        rightButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        rightButton.setText(getString(R.string.try_on));
        rightButton.setOnClickListener((View v) -> onTryOnClick(v));
    }

    /**
     * Re-enters the crop step. The wheels are cleared and, if the full photo is still held, it is
     * shown again uncropped so the new crop can use scaleX and scaleY once more.
     */
    private void onMoveBackClick(View v) {
        canvas.setActiveCropper(true);
        canvas.setActiveWheelsMove(false);
        canvas.clearWheels();
        if (sourceBitmap != null) {
            showBitmap(sourceBitmap);
        }
        showCropStep();
    }

    /**
     * Needs at least one wheel marker. The first wheel in the set's iteration order fills left_x
     * and left_y, and each later wheel overwrites right_x and right_y. After that the flow
     * switches to MODE_PICK_COLOR, enables the toolbar with an inactive pipette, locks the wheels,
     * shows the wheel strip and loads the wheel sizes.
     */
    private void onTryOnClick(View v) {
        HashSet<UserCanvas.WheelPoint> wheels = canvas.getWheels();

        if (wheels.size() == 0) {
            return;
        }

        mode = MODE_PICK_COLOR;
        enableToolbar();
        pipetButton.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.pipet_icon_p));
        pipetButton.setOnClickListener(null);

        int i = 0;
        for (UserCanvas.WheelPoint w : wheels) {
            String id = (i == 0) ? "left" : "right";
            params.put(id + "_x", String.valueOf(w.getPosX()));
            params.put(id + "_y", String.valueOf(w.getPosY()));
            i++;
        }

        // set default add params
        params.put("tyres_add_px", "3");
        params.put("support_add_px", "-7");
        // height_a records the image height the coordinates belong to, so onPreviewLoaded can
        // rescale left_y if a later image has a different height.
        params.put("height_a", String.valueOf(canvas.getBitmap().getHeight()));
        canvas.setActiveWheelsMove(false);
        canvas.lockWheels = true;
        showAutoSelection();
        showHButtons();
        scheduleFooterMode(FooterMode.WHEELS);
        fenlaZaList.loadSizes();
        sourceBitmap = null; // reset bitmap cache
    }

    /**
     * Left toggles the wheel filter panel through onWheelParamsClick. Right restores the wheel
     * selection and closes the grid through onTryClick.
     */
    public void showWheelParamsStep() {
        leftButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));
        rightButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button));

        leftButton.setText(getString(R.string.wheel_params));
        rightButton.setText(getString(R.string.try_wheel));

        leftButton.setOnClickListener((v) -> onWheelParamsClick(v));
        rightButton.setOnClickListener((v) -> onTryClick(v));
    }

    /**
     * The left button stays highlighted while the filter panel is open, and returns to the normal
     * colour when the panel closes.
     */
    private void onWheelParamsClick(View v) {
        if (hasBlockers()) {
            return;
        }
        WheelPicker.FilterPanel filterPanel = fenlaZaList.getFilterPanel();
        if (filterPanel.getRootView().getVisibility() != View.VISIBLE) {
            leftButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.buttonActive));
            filterPanel.show();
        } else {
            leftButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.button));
            filterPanel.hide();
        }
    }

    /**
     * Enables the toolbar, then stops if submodel or modification is "0". It sets the pipette and
     * builds the header name: brand, model, then the modification label split at '(' with the last
     * piece on a new line. Brand A, model B and label "2.0 TDI (150 hp)" give "A B 2.0 TDI \n150
     * hp". A label without '(' is put entirely on the second line. With checkOverlays it also
     * requests the stock overlay and shows a hint under the wheels button.
     */
    public void showAutoInfo(boolean checkOverlays) {
        enableToolbar();

        String submodelId = autoSelector.getSubmodelId();
        String modificationId = autoSelector.getModificationId();
        if (submodelId.equals("0") || modificationId.equals("0")) {
            return;
        }

        if (checkOverlays) {
            pipetButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pipet_icon));
            ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), pipetButton);
            pipetButton.setOnClickListener(v -> onPipetClick(v));
        }



        StringBuilder autoFullName = new StringBuilder();
        autoFullName.append(autoSelector.getBrandList().getSelectedLabel()).append(" ").append(autoSelector.getModelList().getSelectedLabel()).append(" ");
        String[] subModelSplit = autoSelector.getModificationList().getSelectedLabel().split("\\(");
        for (int j = 0; j < subModelSplit.length; j++) {
            if (j == subModelSplit.length - 1) {
                autoFullName.append("\n");
            }
            autoFullName.append(subModelSplit[j].replaceAll("\\(|\\)", ""));
        }

        headerAutoNameText.setText(autoFullName.toString());

        if (checkOverlays) {
            loadOverlayForSubmodel(submodelId, modificationId);
        }
        applyAutoSelection(modificationId);

        // The hint is anchored horizontally at the centre of wheelsButton and vertically at the
        // bottom of the header.
        int[] location  = new int[2];
        wheelsButton.getLocationOnScreen(location);

        if (checkOverlays) {
            FloatingMessage.showMessage(mainActivity, getString(R.string.list_of_wheels),
                    location[0] + wheelsButton.getWidth() / 2, headerWrapper.getHeight());
        }
    }

    /**
     * Toggles the colour picker, closing any other panel first when opening it.
     */
    private void onPipetClick(View v) {
        if (hasBlockers()) {
            return;
        }
        if (colorPickerWrapper.getVisibility() != View.VISIBLE) {
            hideAllPanels();
            colorPicker.show();
        } else {
            colorPicker.hide();
        }
    }

    private void showToast(String message) {
        Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces every key in params with the string values of the response's data object. Photo
     * widths and wheel positions from earlier steps are therefore dropped. It then requests the
     * preview, schedules the wheel strip and loads sizes. Any parse error switches the loading
     * dialog to its error state.
     */
    private void onOverlayLoaded(String result) {
        try {
            JSONObject jObject = new JSONObject(result).getJSONObject("data");
            params.clear();

            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, jObject.getString(key));
            }
            requestPreview();
            scheduleFooterMode(FooterMode.WHEELS);
            fenlaZaList.loadSizes();
        } catch (Exception e) {
            finishLoading(true, false);
        }
    }

    /**
     * Shows the decoded preview and then aligns the stored wheel height with the image. The
     * rescale and the wheel reload run even when decoding failed, using whatever bitmap the canvas
     * already holds.
     */
    private void onPreviewLoaded(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            Bitmap bitmap = ImageUtils.decodeBase64Bitmap(jObject.getString("i"));
            canvas.setImageBitmap(bitmap);
            stopLoading(true);
        } catch (Exception e) {
            finishLoading(true, false);
        }

        // rescale the overlay wheel coordinates to the loaded image height
        if (Integer.parseInt(params.get("height_a")) != canvas.getBitmap().getHeight()) {
            // With height_a 600 and a loaded image 400 tall, corrFactor is 1.5 and left_y 300
            // becomes 200. right_y is set to the same value, so both wheels share one height.
            double corrFactor = Double.parseDouble(params.get("height_a")) / canvas.getBitmap().getHeight();
            int left = (int) (Double.parseDouble(params.get("left_y")) / corrFactor);
            params.put("left_y", String.valueOf(left));
            params.put("right_y", String.valueOf(left));

            params.put("height_a", String.valueOf(canvas.getBitmap().getHeight()));
        }

        // Wheels were cleared in requestPreview, so the selected one is requested again for the
        // new image.
        if (fenlaZaList.getSelectedWheel() != null) {
            loadWheels(fenlaZaList.getSelectedWheel().getId(), fenlaZaList.getSelectedWheel().getImageId());
        }
    }

    /**
     * A non-empty errorMessage is posted as a toast and ends the load. A response without that key
     * throws inside the inner try, which is ignored, and processing continues. Four images are
     * decoded, and the wheels are placed at the stored coordinates. Any other failure shows the
     * loading error and is logged.
     */
    private void onWheelLoaded(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            String resultMessage = "";
            try {
                resultMessage = jObject.getString("errorMessage");
                if (!resultMessage.equals("")) {
                    final String message = resultMessage;
                    handler.post(() -> showToast(message));
                    finishLoading(true, false);
                    return;
                }
            } catch (Exception e) {
            }

            JSONObject t = jObject.getJSONObject("t");
            JSONObject w = jObject.getJSONObject("w");
            Bitmap tyreBitmap = ImageUtils.decodeBase64Bitmap(t.getString("i"));
            Bitmap wheelBitmap = ImageUtils.decodeBase64Bitmap(w.getString("i"));
            Bitmap leftS = ImageUtils.decodeBase64Bitmap(jObject.getJSONObject("left_sg").getString("i"));
            Bitmap rightS = ImageUtils.decodeBase64Bitmap(jObject.getJSONObject("right_sg").getString("i"));
            int x = 0;
            // Outside photo mode the image is centred within the wrapper less 40 dp, so stored x
            // values are shifted by half the spare width. A 1080 px wrapper at density 2 with a
            // 900 px image gives x = (1080 - 80 - 900) / 2 = 50.
            if (mode != MODE_PICK_COLOR) {
                x = (canvasWrapper.getWidth() - (int) (density * 40) - canvas.getBitmap().getWidth()) / 2;
            }

            int l_y = Integer.parseInt(params.get("left_y"));
            int r_y = Integer.parseInt(params.get("right_y"));
            int l_x = Integer.parseInt(params.get("left_x")) - x;
            int r_x = Integer.parseInt(params.get("right_x")) - x;
            canvas.addWheels(tyreBitmap, wheelBitmap, l_x, l_y, r_x, r_y, leftS, rightS);
            finishLoading(true, true);
        } catch (Exception e) {
            finishLoading(true, false);
            Log.e("AppDebug", "error load wheel", e);
        }
    }

    /**
     * Copies the three route ids into the link parameters and lets the vehicle selector restore
     * that selection. A parse or restore failure is swallowed, and the progress dialog is
     * cancelled either way.
     */
    private void onAutoRouteLoaded(ConfiguratorParams params, ProgressDialog pd, String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            params.brandId = jObject.getString("brand_id");
            params.modelId = jObject.getString("model_id");
            params.seriesId = jObject.getString("series_id");
            autoSelector.restoreSelection(params);

        } catch (Exception e) {}
        pd.cancel();
    }

    /**
     * Toggles the wheels grid, closing any other panel first when opening it.
     */
    private void onWheelsButtonClick(View v) {
        if (hasBlockers()) {
            return;
        }
        if (wheelsCollectionWrapper.getVisibility() != View.VISIBLE) {
            hideAllPanels();
            wheelsCollection.show();
        } else {
            wheelsCollection.hide();
        }
    }

    /**
     * Greys all five toolbar buttons, including the pipette, and removes their click actions
     * through noopClick.
     */
    public void disableToolbar() {
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn_disabled), shareAutoButton);
        shareAutoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.download_icon_p));
        shareAutoButton.setOnClickListener(noopClick);

        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn_disabled), wheelsButton);
        wheelsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wheels_d));
        wheelsButton.setOnClickListener(noopClick);

        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn_disabled), loadAutoButton);
        loadAutoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.load_photo_p));
        loadAutoButton.setOnClickListener(noopClick);

        radiusButton.setTextColor(ContextCompat.getColor(mainActivity, R.color.disableText));
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn_disabled), radiusButton);
        radiusButton.setOnClickListener(noopClick);

        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn_disabled), pipetButton);
        pipetButton.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.pipet_icon_p));
        pipetButton.setOnClickListener(noopClick);
    }

    /**
     * Only the icon changes. The button keeps wheelsPanelClick, so the vehicle selector can still
     * be opened without a selection.
     */
    public void disableCarButton() {
        autoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.car_btn_disable));
        ImageUtils.setDrawableBackground(ContextCompat.getDrawable(this, R.drawable.z_shape_btn), autoButton);
        autoButton.setOnClickListener(wheelsPanelClick);
    }

    /**
     * Resets the bottom buttons and footer and then opens the selector through selectAutoClick. It
     * does nothing if the selector is already visible.
     */
    public void openAutoSelection() {
        if (autoSelectWrapper.getVisibility() != View.VISIBLE) {
            hideAllPanels();
            showAutoSelection();
            scheduleFooterMode(FooterMode.DOUBLE_BTNS);
            showHButtons();
            selectAutoClick.onClick(leftButton);
        }
    }

    /**
     * The loading calls meet in finishLoading. showLoading leads to finishLoading(false, true),
     * which shows the dialog. stopLoading(true) dismisses it normally.
     */
    public void showLoading() {
        stopLoading(false);
    }

    public void stopLoading(boolean success) {
        finishLoading(success, true);
    }

    /**
     * success false shows the dialog and ignores show. success true dismisses it, normally when
     * show is true and with the error state when show is false; the callbacks use
     * finishLoading(true, false) for failures.
     */
    public void finishLoading(boolean success, boolean show) {
        if (success) {
            if (show)
                loadingDialog.dismiss();
            else {
                loadingDialog.dismissWithError();
            }
        } else {
            loadingDialog.show();
        }
    }

    public void setupSystemUiListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibility -> onSystemUiVisibilityChanged(uiVisibility));
    }

    /**
     * The immersive flag is reapplied whenever the notified flags lack HIDE_NAVIGATION.
     */
    private void onSystemUiVisibilityChanged(int uiVisibility) {
        if ((uiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            hideSystemUiTask.run();
        }
    }

    /**
     * Places the first wheel pair after a crop at default spots: 85 dp above the bottom and 115 dp
     * in from each side. At density 2 on a 1000x700 bitmap, that is left (230, 530) and right
     * (770, 530). Moving is then enabled so the user can drag them.
     */
    private void onWheelsPreviewLoaded(String result) {
        try {
            canvas.setActiveCropper(false);
            Log.i("AppDebug", result);

            JSONObject jObject = new JSONObject(result);
            JSONObject t = jObject.getJSONObject("t");
            JSONObject w = jObject.getJSONObject("w");
            Bitmap tyreBitmap = ImageUtils.decodeBase64Bitmap(t.getString("i"));
            Bitmap wheelBitmap = ImageUtils.decodeBase64Bitmap(w.getString("i"));
            Bitmap leftS = ImageUtils.decodeBase64Bitmap(jObject.getJSONObject("left_sg").getString("i"));
            Bitmap rightS = ImageUtils.decodeBase64Bitmap(jObject.getJSONObject("right_sg").getString("i"));

            int l_y = canvas.getBitmap().getHeight() - (int) (density * 85);
            int l_x = (int) (density * 115);
            int r_y = l_y;
            int r_x = canvas.getBitmap().getWidth() - (int) (density * 115);
            canvas.addWheels(tyreBitmap, wheelBitmap, l_x, l_y, r_x, r_y, leftS, rightS);
            canvas.setActiveWheelsMove(true);
            finishLoading(true, true);
        } catch (Exception e) {
            finishLoading(true, false);
            Log.e("AppDebug", "bad loading wheels", e);
        }
    }

    /**
     * hBtnsWrapper and stepInfoWrapper are shown alternately with a 300 ms cross-fade. The wrapper
     * being faded out is set GONE both when the fade ends and when it is cancelled.
     */
    public void showHButtons() {
        // Any running cross-fade is stopped first, so an older fade-out cannot hide the header
        // buttons after they have been shown again.
        if (hBtnsWrapper.getVisibility() != View.VISIBLE) {
            cancelAnimations();
            hBtnsWrapper.setVisibility(View.VISIBLE);
            stepInfoFadeOut = YoYo.with(Techniques.FadeOut)
                    .delay(300)
                    .withListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            stepInfoWrapper.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            stepInfoWrapper.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(stepInfoWrapper);
            hBtnsFadeIn = YoYo.with(Techniques.FadeIn)
                    .duration(300)
                    .playOn(hBtnsWrapper);
        }
    }

    /**
     * Mirror of showHButtons: stepInfoWrapper fades in and hBtnsWrapper fades out after 300 ms,
     * then is set GONE when its fade ends or is cancelled.
     */
    public void showStepInfo() {
        if (stepInfoWrapper.getVisibility() != View.VISIBLE) {
            cancelAnimations();
            stepInfoWrapper.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeOut)
                    .delay(300)
                    .withListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            hBtnsWrapper.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            hBtnsWrapper.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(hBtnsWrapper);
            YoYo.with(Techniques.FadeIn)
                    .duration(300)
                    .playOn(stepInfoWrapper);
        }
    }

    /**
     * The two animators from the last showHButtons call, kept so cancelAnimations can stop them.
     */
    YoYo.YoYoString stepInfoFadeOut;
    YoYo.YoYoString hBtnsFadeIn;

    /**
     * Each animator is stopped only if one exists. stop(false) is passed rather than stop(true).
     */
    private void cancelAnimations() {
        if (stepInfoFadeOut != null) {
            stepInfoFadeOut.stop(false);
        }
        if (hBtnsFadeIn != null) {
            hBtnsFadeIn.stop(false);
        }
    }

    /**
     * The camera restore waits 500 ms after the metrics session resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        handler.postDelayed(() -> restoreCameraState(), 500);
    }

    /**
     * A running capture is stopped and marked for restart, and the camera object is paused, before
     * the superclass pause runs.
     */
    @Override
    protected void onPause() {
        YandexMetrica.pauseSession(this);
        if (cameraPanel.isCapturing()) {
            resumePending = true;
            cameraPanel.stopCamera();
        }
        if (cameraPanel.getCamera() != null) {
            cameraPanel.getCamera().pause();
        }
        super.onPause();
    }

    /**
     * Returns early when both the wheel id and the colour match lastWheelId and lastWheelColor.
     * Otherwise it clears the drawn wheels, sends the widths and add_px values held in params with
     * this wheel and colour, and shows the loading dialog until onWheelLoaded finishes.
     */
    public void loadWheels(String wheelId, String color) {
        if (lastWheelId.equals(wheelId) && color.equals(lastWheelColor)) {
            return;
        }
        canvas.clearWheels();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("action", "getWheels");
        // In photo mode the width is the bitmap's own width, since wheel x values are in image
        // pixels. For an overlay it is the wrapper width less 40 dp, matching the width used in
        // requestPreview.
        if (mode == MODE_PICK_COLOR) {
            requestParams.put("width", String.valueOf(canvas.getBitmap().getWidth()));
        } else {
            requestParams.put("width", String.valueOf((canvasWrapper.getWidth() - (int) (density * 40))));
        }

        requestParams.put("width_px", params.get("width_px"));
        requestParams.put("width_img", params.get("width_img"));
        requestParams.put("width_cm", params.get("width_cm"));
        requestParams.put("podbor_id", params.get("podbor_id"));

        requestParams.put("tyres_add_px", params.get("tyres_add_px"));
        requestParams.put("support_add_px", params.get("support_add_px"));
        requestParams.put("wheel_color", color);
        requestParams.put("wheel_id", wheelId);
        showLoading();

        // Only this request runs its map through ImageUtils.encodeParams before HttpTask sends it.
        new HttpTask(DATA_URL, ImageUtils.encodeParams(requestParams), "POST", s -> onWheelLoaded(s)).execute();
    }

    /**
     * The id and colour last requested, compared in loadWheels. Both start empty.
     */
    String lastWheelId = "", lastWheelColor = "";

    /**
     * Gaining focus reapplies immersive mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUiTask.run();
        }
    }

    public CameraPanel getCameraPanel() {
        return cameraPanel;
    }
    /**
     * Only a successful image pick is handled. Each URI that ImageUtils.handleSelectedUris passes
     * back is loaded after the 450 ms delay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == MainActivity.REQUEST_PICK_IMAGE) {
            ImageUtils.handleSelectedUris(data, uri -> loadPickedImageDelayed(uri));
        }
    }

    /**
     * Acts only when every requested permission is granted, and then continues the action that
     * asked for it. An empty request counts as fully granted, because 0 names equals 0 grants.
     */
    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissionNames, final int[] grantResults) {
        super.onRequestPermissionsResult(code, permissionNames, grantResults);
        int grantedCount = 0;
        for (int i = 0; i < permissionNames.length; i ++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }

        if (permissionNames.length == grantedCount) {
            if (code == REQUEST_STORAGE_PERMISSION) {
                ImageUtils.saveBitmapToFile(this);
            } else if (code == REQUEST_CAMERA_PERMISSION) {
                cameraPanel.startCapture();
            } else if (code == REQUEST_PHOTO_PERMISSION) {
                photoPanel.pickPhoto();
            }

        }
    }

    /**
     * Setup order matters. Views are found first, then panels are built on those views, the click
     * wiring is done, and all panels are hidden with the auto-selection buttons shown.
     * handleDeepLink runs last because it uses colorPicker and autoSelector.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.setContext(this);
        mainActivity = this;

        density = getResources().getDisplayMetrics().density;


        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading_));
        loadingDialog.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));
        loadingDialog.setAccentColor(ContextCompat.getColor(this, R.color.button));
        loadingDialog.setTextColor(ContextCompat.getColor(this, R.color.defaultText));


        bodyWrapper = findViewById(R.id.body);
        headerWrapper = findViewById(R.id.headerWrapper);
        headerAutoNameText = findViewById(R.id.headerAutoName);
        autoButton = findViewById(R.id.autoBtn);
        shareAutoButton = findViewById(R.id.shareAutoBtn);
        wheelsButton = findViewById(R.id.wheelsBtn);
        loadAutoButton = findViewById(R.id.loadAutoBtn);
        radiusButton = findViewById(R.id.RBtn);
        pipetButton = findViewById(R.id.pipetBtn);
        autoButton.setOnClickListener(wheelsPanelClick);
        shareAutoButton.setOnClickListener(noopClick);
        wheelsButton.setOnClickListener(noopClick);
        loadAutoButton.setOnClickListener(noopClick);
        radiusButton.setOnClickListener(noopClick);
        pipetButton.setOnClickListener(noopClick);
        stepInfoWrapper = findViewById(R.id.stepInfoWrapper);
        stepInfoText = findViewById(R.id.stepInfo);
        hBtnsWrapper = findViewById(R.id.hBtnsWrapper);
        imageWrapper = findViewById(R.id.imageWrapper);

        canvas = findViewById(R.id.canvas);
        canvasWrapper = findViewById(R.id.canvasWrapper);
        resetCanvas();

        wheelsRadiusWrapper = findViewById(R.id.wheelsRadiusWrapper);
        autoSelectWrapper = findViewById(R.id.autoSelectWrapper);
        loadPhotoWrapper = findViewById(R.id.loadPhotoWrapper);
        saveResultWrapper = findViewById(R.id.saveResultWrapper);
        wheelInfoWrapper = findViewById(R.id.wheelInfoWrapper);
        wheelsCollectionWrapper = findViewById(R.id.wheelsCollectionWrapper);
        wheelsSelectWrapper = findViewById(R.id.wheelsSelectWrapper);
        colorPickerWrapper = findViewById(R.id.colorPickerWrapper);
        footerWrapper = findViewById(R.id.footerWrapper);
        autoBtnsWrapper = findViewById(R.id.autoBtnsWrapper);
        trySketchButton = findViewById(R.id.fTrySketch);
        uploadPhotoButton = findViewById(R.id.fUploadPhoto);
        takePhotoButton = findViewById(R.id.fTakePhoto);
        autoBorder1 = findViewById(R.id.fAutoBorder1);
        autoBorder2 = findViewById(R.id.fAutoBorder2);

        bottomBtsWrapper = findViewById(R.id.bottomBtsWrapper);
        leftButton = findViewById(R.id.btnLeft);
        rightButton = findViewById(R.id.btnRight);

        wheelsCollection = new WheelsGridPanel(this, wheelsCollectionWrapper);
        // Selections from this list arrive in onMiniWheelSelected. A failed load opens the
        // wheels-not-found dialog through the callback set below.
        fenlaZaList = new WheelPicker(this, (RecyclerView) findViewById(R.id.listFenlaZa), wheelsCollection, wheelsSelectWrapper,
                (wheel) -> onMiniWheelSelected(wheel));

        fenlaZaList.setLoadFailedCallback(new Runnable() {
            @Override
            public void run() {
                showWheelsNotFoundDialog();
            }
        });

        autoSelector = new VehicleSelectorPanel(this, autoSelectWrapper);
        // Every selector change reruns refreshButtonsTask, so the footer buttons follow the
        // vehicle selection.
        autoSelector.onChange = refreshButtonsTask;

        photoPanel = new PhotoPanel(this, loadPhotoWrapper);
        wheelInfoPanel = new WheelNavigationPanel(this, wheelInfoWrapper);
        saveResultPanel = new SharePanel(this, saveResultWrapper);
        radiusPanel = new RadiusPanel(this, wheelsRadiusWrapper);
        cameraPanel = new CameraPanel(this, findViewById(R.id.cameraWrapper));
        Runnable previewRunnable = new Runnable() {
            @Override
            public void run() {
                requestPreview();
            }
        };
        // One handler and one runnable instance are shared, so removeCallbacks in postDebounced
        // matches the earlier post and cancels it.
        Handler debounceHandler = new Handler();
        colorPicker = new ColorPickerPanel(this, colorPickerWrapper,
                () -> postDebounced(debounceHandler, previewRunnable));

        saveResultPanel.addHideListener(new BasePanel.PanelListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                // When the share panel finishes hiding, the footer returns to the wheel strip.
                scheduleFooterMode(FooterMode.WHEELS);
            }

        });

        cameraPanel.addHideListener(new BasePanel.PanelListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                // A hide caused by taking a photo consumes the photoTaken flag and leaves the
                // buttons alone. Any other hide brings the header buttons back.
                if (!cameraPanel.photoTaken) {
                    showHButtons();
                } else {
                    cameraPanel.photoTaken = false;
                }
            }


        });
        hideAllPanels();
        showAutoSelection();

        setupSystemUiListener();
        handleDeepLink();
    }
    /**
     * Sets the height cap to the wrapper height less 10 dp with checking on, empties the image,
     * and unlocks the wheels. This undoes the cap change requestPreview makes.
     */
    public void resetCanvas() {
        canvas.setMaxHeight(canvasWrapper.getHeight() - (int) (density * 10));
        canvas.setCheckMaxHeight(true);
        canvas.setImageBitmap(null);
        canvas.lockWheels = false;
    }

    public FrameLayout getBodyWrapper() {
        return bodyWrapper;
    }

    public UserCanvas getCanvas() {
        return canvas;
    }

    public TextView getRadiusButton() {
        return radiusButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public float getDensity() {
        return density;
    }

    /**
     * With onlyFirst false, every panel is hidden, and the result tells whether any of
     * them was visible. With true, only the first visible panel is hidden, through its own hide()
     * where one exists. wheelInfoWrapper is always hidden and never counted.
     */
    private boolean hideAllPanels() {
        return hidePanels(false);
    }

    /**
     * Panels are checked in a fixed order: camera, photo, wheels grid, share, then the vehicle
     * selector, radius, wheel select and colour picker wrappers. Panels that have their own hide()
     * are closed through it only when onlyFirst is true; otherwise their view is set GONE
     * directly, without hide listeners.
     */
    private boolean hidePanels(boolean onlyFirst) {
        boolean result = false;
        List<View> views = new ArrayList<>();
        wheelInfoWrapper.setVisibility(View.GONE);
        views.add(autoSelectWrapper);
        views.add(wheelsRadiusWrapper);
        views.add(wheelsSelectWrapper);
        views.add(colorPickerWrapper);

        if (cameraPanel.getContentView().getVisibility() != View.GONE) {
            if (onlyFirst) {
                cameraPanel.hide();
                return true;
            } else {
                result = true;
                cameraPanel.getContentView().setVisibility(View.GONE);
            }
        }

        if (loadPhotoWrapper.getVisibility() != View.GONE) {
            // Closing the photo panel returns the footer to the wheel strip only when wheels are
            // already loaded.
            if (fenlaZaList.getTotalCount() > 0) {
                scheduleFooterMode(FooterMode.WHEELS);
            }

            if (onlyFirst) {
                photoPanel.hide();
                return true;
            } else {
                result = true;
                loadPhotoWrapper.setVisibility(View.GONE);
            }
        }

        if (wheelsCollectionWrapper.getVisibility() != View.GONE) {
            scheduleFooterMode(FooterMode.WHEELS);
            if (onlyFirst) {
                wheelsCollection.hide();
                return true;
            } else {
                result = true;
                wheelsCollectionWrapper.setVisibility(View.GONE);
            }
        }

        if (saveResultWrapper.getVisibility() != View.GONE) {
            scheduleFooterMode(FooterMode.WHEELS);
            if (onlyFirst) {
                saveResultPanel.hide();
                return true;
            } else {
                result = true;
                saveResultWrapper.setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() != View.GONE) {
                if (onlyFirst) {
                    view.setVisibility(View.GONE);
                    return true;
                }

                result = true;
                view.setVisibility(View.GONE);
            }
        }

        return result;
    }

    public VehicleSelectorPanel getAutoSelector() {
        return autoSelector;
    }

    public WheelPicker getFenlaZa() {
        return fenlaZaList;
    }

    public TextView getStepInfoText() {
        return stepInfoText;
    }

    /**
     * Only the latest request within a 500 ms window takes effect. DOUBLE_BTNS at 0 ms followed by
     * WHEELS at 100 ms cancels the first and animates WHEELS at 600 ms.
     */
    public void scheduleFooterMode(FooterMode footerMode) {
        if (pendingFooterMode != null) {
            handler.removeCallbacks(pendingFooterMode);
        }
        pendingFooterMode = () -> applyFooterMode(footerMode);
        handler.postDelayed(pendingFooterMode, 500);
    }


}
