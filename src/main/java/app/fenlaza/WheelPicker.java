/*
 * Lets the user browse wheels in a horizontal strip and a grid. Both views render one shared list
 * that is fetched from the server page by page and filtered by vehicle modification, diameter,
 * brand and an extreme flag. loadSizes starts a full reload: its response fills the per-diameter
 * counts and the diameter list, picks the smallest diameter, reloads brands and requests page 1.
 * Each page response appends to the list and refreshes both adapters, and the adapters request the
 * next page when they bind rows near the end. Strip taps and moveSelection commit a selection and
 * notify the listener at once, while grid taps only move pendingIndex until restoreSelection
 * commits it. Enlarged-image overlays register as activity blockers, so item taps are ignored
 * while one is open.
 */
package app.fenlaza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mireno.App;
import com.mireno.MainActivity;
import com.mireno.R;
import com.mireno.Utils.HttpTask;

import app.config.DataObserver;
import app.config.JsonSelectController;
import app.config.PagedJsonSource;
import app.panels.AutoInfoPanel;
import app.panels.BasePanel;
import app.panels.VehicleSelectorPanel;
import app.panels.WheelsGridPanel;
import app.utils.ImageUtils;

import app.adapters.AdapterWrapperBase;
import app.wrappers.ArrayAdapterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter, paging and selection state lives in plain fields. The nested adapters and FilterPanel
 * read and write these fields directly through their owner reference.
 */
public class WheelPicker {
    protected MainActivity activity;

    protected WheelsGridPanel wheelPanel;
    protected RecyclerView wheelStrip;
    /**
     * The strip and grid adapters both read this one list. Each page response appends to it, and
     * it is emptied only by a page-1 load or a failed sizes response.
     */
    protected List<WheelItem> wheels = new ArrayList<>();
    protected WheelAdapter wheelAdapter;

    /**
     * Sets the page count together with totalCount: 70 wheels give 2 pages and 71 give 3.
     */
    protected int pageSize = 35;
    /**
     * Count for the current diameter filter, taken from countsByDiameter. getPageCount reads it,
     * and so do loadPage's clamp and loadNextPage.
     */
    protected int totalCount = 0;
    /**
     * Wheel counts keyed by the diameter strings of the last sizes response. They are cleared and
     * refilled on each successful response.
     */
    protected Map<String, Integer> countsByDiameter = new HashMap<>();

    /**
     * Set while a page request is in flight and cleared once its response has been handled.
     * loadPage ignores calls meanwhile, so a second request is dropped, not queued.
     */
    protected boolean loading = false;
    protected int page = 1;
    /**
     * Set when a page response fails to parse. It blocks further pages until a page-1 load resets
     * it.
     */
    private boolean loadFailed = false;
    /**
     * Zero-based position of the page's first wheel in the server's list, sent as "start".
     */
    protected int offset = 0;

    protected boolean extreme = false;
    /**
     * "0" means all diameters in requests and labels. brandId uses "0" for all brands in the same
     * way.
     */
    protected String diameter = "0";
    protected String brandId = "0";
    /**
     * selectedId and selectedImage together pick the strip item drawn with a border. The pair is
     * compared, not the index.
     */
    protected String selectedId = "0";
    protected String selectedImage = "0";

    protected WheelItem selectedWheel;
    /**
     * selectedIndex is the committed selection used by the strip and moveSelection. pendingIndex
     * is the grid's mark, which selectItem can move ahead of it until restoreSelection commits it.
     */
    protected int selectedIndex = 0;
    protected int pendingIndex = 0;

    /**
     * Brand list source seeded with a first row whose id "0" means all brands. loadBrands sets its
     * request parameters and reloads it.
     */
    protected PagedJsonSource brandSpinnerModel = new PagedJsonSource(MainActivity.DATA_URL, "POST", 0, true)
            .addRow(new String[]{"id", "name"}, new String[]{"0", App.getContext().getString(R.string.all_brands)});

    /**
     * Diameter list source that onSizesLoaded fills and SpinnerAdapter observes.
     */
    protected PagedJsonSource diameterSpinnerModel = new PagedJsonSource();

    /**
     * Every checkbox passed to bindExtremeCheckBox. setAllChecked keeps them all in one state.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Runs when a sizes response carries "data" as an array instead of an object, as handled in
     * onSizesLoaded.
     */
    private Runnable onSizesFailed;
    protected FilterPanel filterPanel;

    protected WheelSelectionListener selectionListener;

    /**
     * The FilterPanel is built last. It reads brandId, diameter and both list sources, which the
     * field initializers have already set by then.
     */
    public WheelPicker(MainActivity activity, RecyclerView wheelStrip,
                       WheelsGridPanel wheelPanel, View panelRoot,
                       WheelSelectionListener selectionListener) {
        this.activity = activity;
        this.wheelPanel = wheelPanel;
        this.wheelStrip = wheelStrip;
        this.selectionListener = selectionListener;

        initWheelStrip();
        initWheelList();

        filterPanel = new FilterPanel(activity, panelRoot, this);
    }

    /**
     * The strip scrolls horizontally, and its MiniAdapter reads the owner's wheels list directly.
     */
    private void initWheelStrip() {
        wheelStrip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        wheelStrip.setAdapter(new MiniAdapter(this));
        wheelStrip.setHorizontalScrollBarEnabled(true);
    }

    /**
     * The grid gets the WheelAdapter through an ArrayAdapterWrapper, which is attached to the grid
     * and then set as its adapter.
     */
    private void initWheelList() {
        wheelAdapter = new WheelAdapter(activity, R.layout.view_wheel_item, this);
        final AdapterWrapperBase adapterBase = new ArrayAdapterWrapper(wheelAdapter);
        adapterBase.attachTo(wheelPanel.getWheelsGrid());
        wheelPanel.getWheelsGrid().setAdapter(adapterBase);
    }

    /**
     * Same as clearSelection with the listener notified.
     */
    public void resetSelection() {
        clearSelection(true);
    }

    /**
     * Moves the selection and the grid mark back to the first wheel. When index 0 is already
     * selected, only the mark is reset, so the listener is not called again then. With no wheels,
     * the id and image are emptied to "" and selectedWheel to null.
     */
    public void clearSelection(boolean notifyListener) {
        // The grid mark goes back to the first item even when the early return below skips the
        // rest.
        pendingIndex = 0;
        if (selectedIndex == 0) {
            return;
        }

        selectedIndex = 0;

        if (wheels.size() == 0) {
            selectedId = "";
            selectedImage = "";
            selectedWheel = null;
            wheelStrip.scrollTo(0, 0);
        } else {
            WheelItem item = wheels.get(selectedIndex);
            selectedId = item.getId();
            selectedImage = item.getImageId();
            selectedWheel = item;

            if (notifyListener) {
                selectionListener.onWheelSelected(item);
            }

            // The strip reads selectedId and selectedImage when it binds each row to decide the
            // border. A full rebind is needed to move the border.
            scrollToPosition(selectedIndex);
            wheelStrip.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Commits the grid's pendingIndex as the selection, clamped to the last loaded wheel: with 35
     * wheels, a pendingIndex of 40 selects index 34. With no wheels, it only sets selectedIndex to
     * 0. The selected id, image and wheel and the listener are left untouched in that case.
     */
    public void restoreSelection() {
        selectedIndex = pendingIndex;
        int count = wheels.size();

        if (count == 0) {
            selectedIndex = 0;
            return;
        }

        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }

        WheelItem item = wheels.get(selectedIndex);
        selectedId = item.getId();
        selectedImage = item.getImageId();
        selectedWheel = item;
        selectionListener.onWheelSelected(item);
        scrollToPosition(selectedIndex);
        wheelStrip.getAdapter().notifyDataSetChanged();
    }

    public void setLoadFailedCallback(Runnable callback) {
        onSizesFailed = callback;
    }

    /**
     * Runs the box's own callback, then copies this box's state to the other boxes through
     * setAllChecked. It runs once for each box that changes, including boxes changed by that
     * syncing.
     */
    private void onCheckChanged(Runnable callback, CheckBox checkBox, CompoundButton button, boolean checked) {
        if (callback != null) {
            callback.run();
        }
        setAllChecked(checkBox.isChecked());
    }

    /**
     * Registers a checkbox to be kept in step with the others. The callback may be null.
     */
    public void bindExtremeCheckBox(CheckBox checkBox, Runnable callback) {
        checkBoxes.add(checkBox);
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                onCheckChanged(callback, checkBox, compoundButton, isChecked));
    }

    /**
     * Moves the strip selection by step, which is 1 or -1 from selectNext and selectPrevious.
     * Returns true only when the move passes the loaded wheels and a next page is requested. Moves
     * inside the list, moves before index 0 and moves past the last page return false. Example: at
     * index 34 of 35 loaded, step 1 gives target 35, so the next page is requested and the
     * selection stays at 34.
     */
    public boolean moveSelection(int step) {
        int target = selectedIndex + step;

        if (target < 0) {
            return false;
        }

        if (target < wheels.size()) {
            // Borders of on-screen holders are switched directly. Holders bound later take the
            // border from selectedId and selectedImage.
            RecyclerView.ViewHolder current = wheelStrip.findViewHolderForAdapterPosition(selectedIndex);
            if (current != null) {
                ((MiniHolder) current).border.setVisibility(View.GONE);
            }

            selectedIndex += step;
            // Keeps the grid mark in step with the strip.
            pendingIndex = selectedIndex;

            WheelItem item = wheels.get(selectedIndex);
            selectedWheel = item;
            selectedId = item.getId();
            selectedImage = item.getImageId();

            scrollToPosition(selectedIndex);
            selectionListener.onWheelSelected(item);

            RecyclerView.ViewHolder next = wheelStrip.findViewHolderForAdapterPosition(selectedIndex);
            if (next != null) {
                ((MiniHolder) next).border.setVisibility(View.VISIBLE);
            }
            return false;
        }

        // past the loaded items: fetch the next page instead
        return loadNextPage();
    }

    /**
     * Example with boxes A and B: the user checks A, whose listener calls this with true. B
     * differs, so B gets checked and this call returns. B's listener then calls this again with
     * true. Now every box matches, so the selection is cleared, extreme is set and sizes are
     * reloaded, once in all.
     */
    public void setAllChecked(Boolean checked) {
        // syncing one box fires its listener again, which finishes the work
        for (int i = 0; i < checkBoxes.size(); i++) {
            CheckBox cb = checkBoxes.get(i);
            if (cb.isChecked() != checked) {
                cb.setChecked(checked);
                return;
            }
        }

        clearSelection(false);
        extreme = checked;
        loadSizes();
    }

    public RecyclerView getWheelStrip() {
        return wheelStrip;
    }

    /**
     * Rounds up: 70 wheels at 35 per page give 2 pages and 71 give 3. A totalCount of 0 still
     * gives one page, so page 1 can always be requested.
     */
    public int getPageCount() {
        if (totalCount == 0) {
            return 1;
        }
        int pages = (int) Math.ceil(totalCount / (double) pageSize);
        return pages != 0 ? pages : 1;
    }

    /**
     * The count the last sizes response gave this diameter; for "0" (all diameters) their sum.
     */
    private int countFor(String diameter) {
        int count = 0;
        for (Map.Entry<String, Integer> entry : countsByDiameter.entrySet()) {
            // An entry keyed "0" is counted only when all diameters are asked for.
            if (diameter.equals("0") || entry.getKey().equals(diameter)) {
                count += entry.getValue();
            }
        }
        return count;
    }

    public WheelItem getSelectedWheel() {
        return selectedWheel;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    public boolean isFirstSelected() {
        return selectedIndex == 0;
    }

    /**
     * With no wheels, wheels.size() - 1 is -1, so this returns true.
     */
    public boolean isLastSelected() {
        return selectedIndex >= wheels.size() - 1;
    }

    /**
     * Requests one page of wheels for the current filters. targetPage is clamped into
     * 1..getPageCount(), so 5 becomes 2 when there are 2 pages. Page 1 starts a fresh list by
     * clearing wheels and refreshing both views.
     */
    public void loadPage(int targetPage) {
        if (loading) {
            return;
        }

        if (targetPage < 1) {
            targetPage = 1;
        } else if (targetPage > getPageCount()) {
            targetPage = getPageCount();
        }

        page = targetPage;
        if (page == 1) {
            wheels.clear();
            refreshAdapters();
            // Only a page-1 load gets past an earlier failure, because later pages stop at the
            // check below while loadFailed is set.
            loadFailed = false;
        }

        // Normalized before the request so "r" is never sent empty.
        if (diameter == null || diameter.equals("")) {
            diameter = "0";
        }

        if (loadFailed) {
            return;
        }

        // Page 3 with 35 per page gives a start of 70.
        offset = (page - 1) * pageSize;

        Map<String, String> params = new HashMap<>();
        params.put("action", "getWheelsList");
        params.put("podbor_id", activity.getAutoSelector().getModificationId());
        params.put("brand_id", brandId);
        params.put("extreme", extreme ? "1" : "0");
        params.put("r", diameter);
        params.put("is_eng", App.getLanguage().equals("ru") ? "0" : "1");
        params.put("start", String.valueOf(offset));
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));

        // Captured now, because the callback runs later, when page may already hold another value.
        boolean firstPage = (page == 1);
        loading = true;
        activity.showLoading();

        // onWheelsLoaded handles the response and clears loading. Until then, loadPage returns at
        // once.
        new HttpTask(MainActivity.DATA_URL, params, "POST",
                response -> onWheelsLoaded(firstPage, response)).execute();
    }

    /**
     * Reads "data" as an object keyed by diameter, where each value is an array of wheels, and
     * appends the wheels in that order. Each wheel's diameter is the key it was listed under.
     * After the loop, loading is finished and the listener gets selectedWheel, which can still be
     * null if nothing was ever selected.
     */
    private void onWheelsLoaded(boolean firstPage, String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject dataByDiameter = root.getJSONObject("data");

            Iterator<String> keys = dataByDiameter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray list = dataByDiameter.getJSONArray(key);

                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    wheels.add(new WheelItem(
                            item.getString("id"),
                            item.getString("name"),
                            key,
                            item.getString("model_name"),
                            item.getString("img_id")
                    ));

                    // the first wheel of a fresh list becomes the selection
                    if (firstPage && wheels.size() == 1) {
                        // wheels was cleared for page 1, so the wheel just added sits at index 0.
                        // resetSelection moves both indexes to 0 and calls the listener only if
                        // selectedIndex was not 0 already. The fields are then set here directly,
                        // since clearSelection returns early when index 0 is already selected.
                        resetSelection();
                        WheelItem selected = wheels.get(i);
                        selectedWheel = selected;
                        selectedId = selected.getId();
                        selectedImage = selected.getImageId();

                        scrollToPosition(0);
                        wheelPanel.getWheelsGrid().scrollTo(0, 0);
                        // Clearing the flag limits this block to the first wheel of the response.
                        firstPage = false;
                    }
                }
            }

            activity.finishLoading(true, true);
            selectionListener.onWheelSelected(selectedWheel);
        } catch (Exception ex) {
            // If "data" is an array, the response counts as a valid empty result and loading
            // finishes as a success. Anything else is logged and finishes as a failure. Either way
            // loadFailed stops further pages, and wheels added before the error stay in the list.
            try {
                new JSONObject(response).getJSONArray("data");
                activity.finishLoading(true, true);
            } catch (Exception inner) {
                Log.e("AcmeDebug", "bad load wheels", ex);
                activity.finishLoading(true, false);
            }
            loadFailed = true;
        }

        // Runs after both success and failure, so both views show what was appended and new
        // requests are allowed again.
        refreshAdapters();
        loading = false;

        // nothing found for this brand: fall back to all brands, unless they were asked for already
        if (wheels.size() == 0 && !brandId.equals("0")) {
            // loading is already false here, so loadPage(1) goes through. brandId is now "0", so a
            // second empty result does not repeat this fallback.
            brandId = "0";
            getFilterPanel().brandSpinner.selectValue(brandId);
            getFilterPanel().updateLabels();
            loadPage(1);
        }
    }

    /**
     * Reselects the current brandId in the brand list first. The brand source then reloads for
     * this diameter, the extreme flag, the language and the vehicle modification.
     */
    public void loadBrands(String diameter) {
        filterPanel.getBrandSpinner().selectValue(brandId);

        Map<String, String> params = new HashMap<>();
        params.put("action", "loadWheelBrands");
        params.put("r", diameter);
        params.put("extreme", extreme ? "1" : "0");
        params.put("is_eng", App.getLanguage().equals("ru") ? "0" : "1");
        params.put("podbor_id", activity.getAutoSelector().getModificationId());

        brandSpinnerModel.setParams(params);
        brandSpinnerModel.reload();
    }

    /**
     * Returns true whenever a further page exists and loadPage was called. This holds even if
     * loadPage returns early because a request is in flight or a load failed.
     */
    public boolean loadNextPage() {
        if (page < getPageCount()) {
            loadPage(page + 1);
            return true;
        }
        return false;
    }

    /**
     * Asks for the wheel sizes available for the selected vehicle and the extreme flag.
     * onSizesLoaded then sets the diameters and brands and loads page 1.
     */
    public void loadSizes() {
        VehicleSelectorPanel vehicle = activity.getAutoSelector();
        Map<String, String> params = new HashMap<>();

        params.put("action", "getWheelsSizes");
        params.put("extreme", extreme ? "1" : "0");
        params.put("brand_id", vehicle.getBrandId());
        params.put("model_id", vehicle.getModelId());
        params.put("submodel_id", vehicle.getSubmodelId());
        params.put("podbor_id", vehicle.getModificationId());

        new HttpTask(MainActivity.DATA_URL, params, "POST",
                response -> onSizesLoaded(response)).execute();
    }

    /**
     * Expects "data" as an object keyed by diameter, where each value carries a "totalCount".
     */
    private void onSizesLoaded(String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject sizes = root.getJSONObject("data");
            JSONArray diameters = new JSONArray();
            Iterator<String> keys = sizes.keys();

            // Tracks the smallest key that parses to a non-zero int: keys "17", "0" and "15" give
            // 15.
            int minDiameter = Integer.MAX_VALUE;
            int value = 0;

            JSONObject allItem = new JSONObject();
            allItem.put("id", "0");
            allItem.put("name", activity.getString(R.string.all_diameters));
            diameters.put(allItem);
            // Refilled below, so counts from an earlier filter never mix with this response.
            countsByDiameter.clear();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sizeData = sizes.getJSONObject(key);

                countsByDiameter.put(key, sizeData.getInt("totalCount"));

                try {
                    value = Integer.parseInt(key);
                    if (value != 0 && value < minDiameter) {
                        minDiameter = value;
                    }
                } catch (Exception ignored) {
                }

                // The all-diameters row with id "0" is added by hand above. A "0" key from the
                // server is counted but not listed a second time.
                if (!key.equals("0")) {
                    JSONObject item = new JSONObject();
                    item.put("id", key);
                    item.put("name", (value == 0 ? "" : "Ø") + key);
                    diameters.put(item);
                }
            }

            // start with the smallest non-zero diameter
            totalCount = countsByDiameter.get(String.valueOf(minDiameter));

            // A new sizes result restarts from all brands at the smallest diameter.
            brandId = "0";
            diameter = String.valueOf(minDiameter);

            activity.getRadiusButton().setText(diameter.equals("0")
                    ? activity.getString(R.string.all)
                    : "Ø" + diameter);

            diameterSpinnerModel.setRows(diameters);
            diameterSpinnerModel.sortBy("id");

            // Brands are reloaded for the chosen diameter before page 1 is requested.
            loadBrands(diameter);

            filterPanel.getBrandSpinner().selectValue(brandId);
            filterPanel.getDiameterSpinner().selectValue(diameter);
            filterPanel.updateLabels();

            // If a page request is still in flight, loadPage returns at once and this page-1 load
            // does not happen.
            loadPage(1);
        } catch (Exception ex) {
            // On any failure, the list is emptied and both views scroll back to the top.
            wheels.clear();
            refreshAdapters();
            scrollToPosition(0);
            wheelPanel.getWheelsGrid().scrollTo(0, 0);

            try {
                // A "data" array means no sizes, so the failure callback runs. Any other error is
                // only logged.
                new JSONObject(response).getJSONArray("data");
                if (onSizesFailed != null) {
                    onSizesFailed.run();
                }
            } catch (Exception inner) {
                Log.e("AcmeDebug", "bad load wheels sizes", inner);
            }
        }
    }

    public boolean selectNext() {
        return moveSelection(1);
    }

    public boolean selectPrevious() {
        return moveSelection(-1);
    }

    /**
     * Both adapters read wheels, so both are told after each change to it.
     */
    public void refreshAdapters() {
        wheelStrip.getAdapter().notifyDataSetChanged();
        wheelAdapter.notifyDataSetChanged();
    }

    /**
     * Clamped into the adapter's range: with 10 items, position 12 becomes 9. With none, the clamp
     * gives -1, which then becomes 0.
     */
    public void scrollToPosition(int position) {
        int count = wheelStrip.getAdapter().getItemCount();
        if (position >= count) {
            position = count - 1;
        }
        if (position < 0) {
            position = 0;
        }
        wheelStrip.scrollToPosition(position);
    }

    /**
     * Grid adapter. getCount and getItem read owner.wheels, so the ArrayAdapter's own item list is
     * not used. Each row's mark follows owner.pendingIndex.
     */
    protected static class WheelAdapter extends ArrayAdapter<WheelItem> {

        /**
         * Each adapter keeps at most one enlarged-image overlay: opening a new one removes the
         * previous one from the body wrapper.
         */
        private FrameLayout overlayContainer;
        private MainActivity.BlockingTask overlayDismissListener;
        private WheelPicker owner;
        /**
         * Screen density used to turn the overlay's dp sizes into pixels.
         */
        private float density;

        public WheelAdapter(Context context, int resource, WheelPicker owner) {
            super(context, resource);
            this.owner = owner;
            this.density = owner.activity.getResources().getDisplayMetrics().density;
        }

        @Override
        public int getCount() {
            return owner.wheels.size();
        }

        @Override
        public WheelItem getItem(int position) {
            return owner.wheels.get(position);
        }

        /**
         * Recycled rows keep their holder in the view tag. holder.position is rewritten on every
         * bind, so the click handler reads the row's current position. Prefetch fires when row
         * getCount()-5 is bound, e.g. row 30 of 35. With fewer than 5 rows, no row matches.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WheelHolder holder;
            View view = convertView;

            if (view == null) {
                view = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.view_wheel_item, parent, false);

                holder = new WheelHolder();
                holder.title = view.findViewById(R.id.title);
                holder.image = view.findViewById(R.id.img);
                holder.showButton = view.findViewById(R.id.showImageBtn);
                holder.selectedMark = view.findViewById(R.id.selected);
                holder.position = position;

                view.setTag(holder);
            } else {
                holder = (WheelHolder) view.getTag();
                holder.position = position;
            }

            WheelItem item = getItem(position);
            // The thumbnail is fetched by image id from the data endpoint, with a bundled default
            // image as fallback.
            ImageUtils.loadImageWithDefault(
                    holder.image,
                    MainActivity.DATA_URL + "?action=getWheelImg&id=" + item.imageId,
                    R.drawable.wheels_d
            );

            String caption = item.getName() + " (R" + item.getDiameter() + ")";
            holder.title.setText(caption);

            if (position == owner.pendingIndex) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            // prefetch the next page shortly before the end of the list
            if (position == getCount() - 5) {
                owner.loadNextPage();
            }

            holder.showButton.setOnClickListener(v -> showEnlargedImage(holder, item, v));
            view.setOnClickListener(this::selectItem);

            return view;
        }

        /**
         * Only moves the grid mark. The selection itself changes when restoreSelection commits
         * pendingIndex. Taps are ignored while the activity has blockers, such as an open overlay.
         */
        private void selectItem(View view) {
            if (owner.activity.hasBlockers()) {
                return;
            }

            WheelHolder holder = (WheelHolder) view.getTag();
            if (owner.pendingIndex != holder.position) {
                owner.pendingIndex = holder.position;
                notifyDataSetChanged();
            }
        }

        /**
         * Opens an overlay over the body with the large image and a caption. It animates over 1000
         * ms from the thumbnail's size and screen position to its final size and place. The
         * overlay is registered as an activity blocker, so item taps and further enlargements are
         * ignored until it is dismissed.
         */
        private void showEnlargedImage(WheelHolder holder, WheelItem item, View view) {
            if (owner.activity.hasBlockers()) {
                return;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            owner.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int heightPx = metrics.heightPixels;
            int widthPx = metrics.widthPixels;
            int bodyHeight = heightPx - (int) (50.0f * density);

            // Start scales are the thumbnail size divided by the overlay size (heightPx wide,
            // bodyHeight tall). The overlay therefore starts at the thumbnail's size and grows
            // around its centre.
            float photoScale = (float) holder.image.getHeight() / bodyHeight;

            Animation scaleAnimation = new ScaleAnimation(
                    (float) holder.image.getWidth() / heightPx, 1.0f,
                    photoScale, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation.setDuration(1000);

            int viewHeight = heightPx - (int) (50.0f * density);
            int startX = widthPx / 2 - holder.image.getMeasuredWidth() / 2;
            int startY = heightPx / 2 - holder.image.getMeasuredHeight() / 2 - viewHeight;

            // The translation starts at an offset taken from the thumbnail's on-screen location
            // and ends at 0, the overlay's laid-out place.
            int[] location = new int[2];
            holder.image.getLocationOnScreen(location);

            Animation translateAnimation = new TranslateAnimation(
                    (float) (-startX) + location[0], 0.0f,
                    (float) (startY) + location[1], 0.0f
            );
            translateAnimation.setDuration(1000);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setFillEnabled(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);

            if (overlayContainer != null) {
                owner.activity.getBodyWrapper().removeView(overlayContainer);
            }

            overlayContainer = new FrameLayout(owner.activity);
            overlayContainer.setLayoutParams(new FrameLayout.LayoutParams(heightPx, viewHeight, Gravity.CENTER));
            overlayContainer.setBackgroundColor(ContextCompat.getColor(owner.activity, R.color.windowBackground));
            owner.activity.getBodyWrapper().addView(overlayContainer);

            // The BlockingTask is built from dismissOverlay, so calling its isBlocking() closes
            // the overlay. The same object is added as the blocker here and removed again on
            // dismissal.
            overlayDismissListener = this::dismissOverlay;
            // A touch going down anywhere on the body wrapper dismisses the overlay too.
            // dismissOverlay clears this listener again.
            owner.activity.getBodyWrapper().setOnTouchListener(this::onOverlayTouch);
            overlayContainer.setOnClickListener(this::onOverlayClick);
            owner.activity.addBlocker(overlayDismissListener);

            ImageView imageView = new ImageView(owner.activity);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    heightPx - (int) (20.0f * density),
                    viewHeight - (int) (20.0f * density),
                    Gravity.CENTER
            ));
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The thumbnail's drawable shows at once while the full image loads.
            imageView.setImageDrawable(holder.image.getDrawable());

            String fullImageUrl = MainActivity.WHEEL_IMG_URL
                    + item.imageId;

            // If the view has no drawable when the callback runs, loadPlaceholder puts the
            // thumbnail back.
            ImageUtils.loadImageWithCallback(imageView, fullImageUrl, () -> loadPlaceholder(imageView, holder));
            overlayContainer.addView(imageView);

            TextView label = new TextView(owner.activity);
            String labelText = item.getName() + " (Ø" + item.getDiameter() + ")";

            FrameLayout.LayoutParams labelParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (density * 25.0f), Gravity.TOP);
            labelParams.setMargins(
                    (int) (density * 10.0f),
                    (int) (density * 10.0f),
                    (int) (density * 10.0f),
                    0
            );

            label.setLayoutParams(labelParams);
            label.setBackgroundColor(0x95FFFFFF);
            label.setText(labelText);
            label.setTextColor(ContextCompat.getColor(owner.activity, R.color.label));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            label.setGravity(Gravity.CENTER);
            overlayContainer.addView(label);

            overlayContainer.startAnimation(animationSet);
        }

        private void onOverlayClick(View view) {
            overlayDismissListener.isBlocking();
        }

        /**
         * Returns false so the touch still reaches the views below.
         */
        private boolean onOverlayTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                overlayDismissListener.isBlocking();
            }
            return false;
        }

        /**
         * Undoes the three registrations made by showEnlargedImage: the overlay view, the body
         * touch listener and the blocker.
         */
        private boolean dismissOverlay() {
            owner.activity.getBodyWrapper().removeView(overlayContainer);
            owner.activity.getBodyWrapper().setOnTouchListener(null);
            owner.activity.removeBlocker(overlayDismissListener);
            return true;
        }

        /**
         * Cached views of one grid row plus the row's current position, stored as the row view's
         * tag.
         */
        public static class WheelHolder {
            protected TextView title;
            protected ImageView image;
            protected View selectedMark;
            protected View showButton;
            protected int position;
        }

        private static void loadPlaceholder(ImageView imageView, WheelHolder holder) {
            if (imageView.getDrawable() == null) {
                imageView.setImageDrawable(holder.image.getDrawable());
            }
        }
    }

    /**
     * Strip adapter over owner.wheels. The border follows the selectedId/selectedImage pair, not
     * an index. Tapping an image commits the selection at once, unlike the grid.
     */
    public static class MiniAdapter extends RecyclerView.Adapter<MiniHolder> {

        private FrameLayout overlayContainer;
        private MainActivity.BlockingTask overlayDismissListener;
        private WheelPicker owner;
        private float density;

        public MiniAdapter(WheelPicker owner) {
            this.owner = owner;
            this.density = owner.activity.getResources().getDisplayMetrics().density;
        }

        /**
         * Prefetch fires when position getItemCount()-3 is bound, e.g. 32 of 35.
         */
        @Override
        public void onBindViewHolder(MiniHolder holder, int position) {
            WheelItem item = owner.wheels.get(position);
            String imageId = item.imageId;

            ImageUtils.loadImageWithDefault(
                    holder.image,
                    MainActivity.DATA_URL + "?action=getWheelImg&id=" + imageId,
                    R.drawable.wheels_d
            );

            if (item.id.equals(owner.selectedId) && imageId.equals(owner.selectedImage)) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.GONE);
            }

            holder.showButton.setOnClickListener(v -> showEnlargedImage(holder, item, v));
            holder.image.setOnClickListener(v -> selectWheel(item, holder, v));

            // prefetch the next page shortly before the end of the list
            if (position == getItemCount() - 3) {
                owner.loadNextPage();
            }
        }

        /**
         * Acts only when the tapped wheel is not already selected by both id and image. The old
         * border is hidden only if its holder is on screen. selectedWheel and the listener call
         * are skipped when no listener was given.
         */
        private void selectWheel(WheelItem item, MiniHolder holder, View view) {
            if (owner.activity.hasBlockers()) {
                return;
            }

            if (!owner.selectedId.equals(item.id) || !owner.selectedImage.equals(item.imageId)) {
                RecyclerView.ViewHolder current = owner.wheelStrip.findViewHolderForAdapterPosition(owner.selectedIndex);
                if (current != null) {
                    ((MiniHolder) current).border.setVisibility(View.GONE);
                }

                holder.border.setVisibility(View.VISIBLE);
                // getAdapterPosition gives the holder's current position, not the one it had when
                // bound.
                owner.selectedIndex = holder.getAdapterPosition();
                owner.pendingIndex = owner.selectedIndex;

                owner.selectedId = item.id;
                owner.selectedImage = item.imageId;

                if (owner.selectionListener != null) {
                    owner.selectedWheel = item;
                    owner.selectionListener.onWheelSelected(item);
                }
            }
        }

        @Override
        public int getItemCount() {
            return owner.wheels.size();
        }

        @Override
        public MiniHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_wheel_mini_item, parent, false);
            return new MiniHolder(view);
        }

        /**
         * Works like WheelAdapter's showEnlargedImage with the same blocker rules. It has its own
         * overlay field, so grid and strip overlays are tracked apart.
         */
        private void showEnlargedImage(MiniHolder holder, WheelItem item, View view) {
            if (owner.activity.hasBlockers()) {
                return;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            owner.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int heightPx = metrics.heightPixels;
            int widthPx = metrics.widthPixels;
            int imageHeight = heightPx - (int) (50.0f * density);

            float photoScale = (float) holder.image.getHeight() / imageHeight;

            Animation scaleAnimation = new ScaleAnimation(
                    (float) holder.image.getWidth() / heightPx, 1.0f,
                    photoScale, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation.setDuration(1000);

            // The vertical start offset is measured against the space above the wheel strip:
            // screen height minus the strip's measured height.
            int topInset = heightPx - owner.getWheelStrip().getMeasuredHeight();
            int startX = widthPx / 2 - holder.image.getMeasuredWidth() / 2;
            int startY = heightPx / 2 - holder.image.getMeasuredHeight() / 2 - topInset;

            int[] location = new int[2];
            holder.image.getLocationOnScreen(location);

            Animation translateAnimation = new TranslateAnimation(
                    (float) (-startX) + location[0], 0.0f,
                    (float) (startY) + location[1], 0.0f
            );
            translateAnimation.setDuration(1000);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setFillEnabled(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);

            if (overlayContainer != null) {
                owner.activity.getBodyWrapper().removeView(overlayContainer);
            }

            overlayContainer = new FrameLayout(owner.activity);
            overlayContainer.setLayoutParams(new FrameLayout.LayoutParams(heightPx, imageHeight, Gravity.CENTER));
            overlayContainer.setBackgroundColor(ContextCompat.getColor(owner.activity, R.color.windowBackground));
            owner.activity.getBodyWrapper().addView(overlayContainer);

            overlayDismissListener = this::dismissOverlay;
            owner.activity.getBodyWrapper().setOnTouchListener(this::onOverlayTouch);
            overlayContainer.setOnClickListener(this::onOverlayClick);
            owner.activity.addBlocker(overlayDismissListener);

            ImageView imageView = new ImageView(owner.activity);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    heightPx - (int) (20.0f * density),
                    imageHeight - (int) (20.0f * density),
                    Gravity.CENTER
            ));
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(holder.image.getDrawable());

            String fullImageUrl = MainActivity.WHEEL_IMG_URL
                    + item.imageId;

            ImageUtils.loadImageWithCallback(imageView, fullImageUrl, () -> loadPlaceholder(imageView, holder));
            overlayContainer.addView(imageView);

            TextView label = new TextView(owner.activity);
            String labelText = item.getName() + " (Ø" + item.getDiameter() + ")";

            FrameLayout.LayoutParams labelParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (density * 25.0f), Gravity.TOP);
            labelParams.setMargins(
                    (int) (density * 10.0f),
                    (int) (density * 10.0f),
                    (int) (density * 10.0f),
                    0
            );

            label.setLayoutParams(labelParams);
            label.setBackgroundColor(0x95FFFFFF);
            label.setText(labelText);
            label.setTextColor(ContextCompat.getColor(owner.activity, R.color.label));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            label.setGravity(Gravity.CENTER);
            overlayContainer.addView(label);

            overlayContainer.startAnimation(animationSet);
        }

        private void onOverlayClick(View view) {
            overlayDismissListener.isBlocking();
        }

        private boolean onOverlayTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                overlayDismissListener.isBlocking();
            }
            return false;
        }

        private boolean dismissOverlay() {
            owner.activity.getBodyWrapper().removeView(overlayContainer);
            owner.activity.getBodyWrapper().setOnTouchListener(null);
            owner.activity.removeBlocker(overlayDismissListener);
            return true;
        }

        private static void loadPlaceholder(ImageView imageView, MiniHolder holder) {
            if (imageView.getDrawable() == null) {
                imageView.setImageDrawable(holder.image.getDrawable());
            }
        }
    }

    /**
     * Diameter list adapter. It observes diameterSpinnerModel and rebinds every row when the model
     * reports a change. onRefresh does nothing.
     */
    public static class SpinnerAdapter extends RecyclerView.Adapter<SpinnerHolder> implements DataObserver {

        private WheelPicker owner;
        private PagedJsonSource model;
        private Runnable onSelect;

        public SpinnerAdapter(WheelPicker owner, Runnable onSelect) {
            this.owner = owner;
            this.model = owner.diameterSpinnerModel;
            this.model.addObserver(this);
            this.onSelect = onSelect;
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onChanged(String json) {
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(SpinnerHolder holder, int position) {
            String name = model.getValue(position, "name");
            String id = model.getValue(position, "id");

            holder.text.setText(name);

            if (holder.image.getVisibility() != View.GONE) {
                holder.image.setVisibility(View.GONE);
            }

            holder.text.setTextColor(ContextCompat.getColor(owner.activity, R.color.defaultText));
            holder.wrapper.setOnClickListener(v -> onItemClicked(id, v));
        }

        /**
         * Applies a diameter pick: sets the filter and the radius button text, reloads brands, and
         * syncs the diameter controller and labels. It then resets the selection, takes this
         * diameter's count, loads page 1 and runs onSelect.
         */
        private void onItemClicked(String id, View view) {
            owner.diameter = id;
            owner.activity.getRadiusButton().setText(id.equals("0")
                    ? owner.activity.getString(R.string.all)
                    : "Ø" + id);

            owner.loadBrands(id);

            owner.getFilterPanel().diameterSpinner.selectValue(id);
            owner.getFilterPanel().updateLabels();

            owner.resetSelection();
            // Set here so paging after page 1 uses this diameter's count. For "0" it is the sum
            // over all diameters.
            owner.totalCount = owner.countFor(id);
            owner.loadPage(1);

            owner.filterPanel.updateLabels();
            onSelect.run();
        }

        @Override
        public SpinnerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.spinner_text_view, parent, false);
            return new SpinnerHolder(view);
        }

        @Override
        public int getItemCount() {
            return model.getRowCount();
        }
    }

    /**
     * Views of one diameter row: the text, an image this adapter hides, and the wrapper that takes
     * clicks.
     */
    public static class SpinnerHolder extends RecyclerView.ViewHolder {

        protected TextView text;
        protected ImageView image;
        protected View wrapper;

        public SpinnerHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.spinnerText);
            image = itemView.findViewById(R.id.spinnerImage);
            wrapper = itemView.findViewById(R.id.spinnerWrapper);
        }
    }

    /**
     * Views of one strip item: the thumbnail, the enlarge button and the selection border.
     */
    public static class MiniHolder extends RecyclerView.ViewHolder {

        protected ImageView image;
        protected ImageButton showButton;
        protected View border;

        public MiniHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.img);
            showButton = itemView.findViewById(R.id.showImageBtn);
            border = itemView.findViewById(R.id.border);
        }
    }

    /**
     * Filter controls: brand and diameter lists that share one container, an extreme checkbox, and
     * a vehicle info panel shown in place of the lists. A pick writes straight into owner's
     * brandId or diameter and starts a page-1 reload.
     */
    public static class FilterPanel extends BasePanel {
        private JsonSelectController brandSpinner;
        private JsonSelectController diameterSpinner;

        private TextView brandLabel;
        private TextView diameterLabel;

        private View brandButton;
        private View diameterButton;
        private View infoButton;
        private View extremeButton;

        private FrameLayout listContainer;
        private FrameLayout autoInfoWrapper;

        private CheckBox extremeCheckBox;
        private AutoInfoPanel autoInfo;
        private WheelPicker owner;

        public FilterPanel(MainActivity activity, View root, WheelPicker owner) {
            super(activity, root);
            this.owner = owner;

            brandButton = root.findViewById(R.id.brandWheelsBtn);
            diameterButton = root.findViewById(R.id.diameterWheelsBtn);
            listContainer = root.findViewById(R.id.wheelsListSelector);

            // Emptied so the diameter list added below is the only child, matching the diameter
            // button highlighted here.
            listContainer.removeAllViews();
            diameterButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));

            brandLabel = root.findViewById(R.id.brandWSelectedText);
            diameterLabel = root.findViewById(R.id.diameterWSelectText);

            infoButton = root.findViewById(R.id.infoWheelsBtn);
            extremeButton = root.findViewById(R.id.extremeBtn);
            extremeCheckBox = root.findViewById(R.id.extremeCheckBox);

            autoInfoWrapper = root.findViewById(R.id.autoInfoWrapper);
            autoInfo = new AutoInfoPanel(owner.activity, autoInfoWrapper);

            // Runs before either controller exists. owner's brandId and diameter are still "0"
            // from the field initializers, so updateLabels takes its default branches and never
            // reaches the controllers.
            updateLabels();

            ListView brandListView = new ListView(activity);
            brandListView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            brandSpinner = new JsonSelectController(
                    activity,
                    brandListView,
                    owner.brandSpinnerModel,
                    owner.brandId,
                    "id",
                    "name"
            );
            brandSpinner.setInteractive(true);
            // Loaded once here. loadBrands later reloads it with filter parameters.
            brandSpinner.getDataSource().reload();

            ListView diameterListView = new ListView(activity);
            diameterListView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            diameterSpinner = new JsonSelectController(
                    activity,
                    diameterListView,
                    owner.diameterSpinnerModel,
                    owner.diameter,
                    "id",
                    "name"
            );
            diameterSpinner.setInteractive(true);

            listContainer.addView(diameterSpinner.getListView());

            brandSpinner.setSelectionListener(this::onBrandPicked);
            diameterSpinner.setSelectionListener(this::onDiameterPicked);

            // Given no callback, a change only syncs the other boxes and reloads sizes through
            // setAllChecked.
            owner.bindExtremeCheckBox(extremeCheckBox, null);

            extremeButton.setOnClickListener(this::toggleExtreme);
            brandButton.setOnClickListener(v -> showBrandList(activity, v));
            diameterButton.setOnClickListener(v -> showDiameterList(activity, v));
            infoButton.setOnClickListener(v -> showInfoPanel(activity, v));
        }

        /**
         * The new brandId goes into owner, then the selection resets and the list reloads from
         * page 1.
         */
        private void onBrandPicked(String id, JsonSelectController controller) {
            owner.brandId = id;
            owner.resetSelection();
            owner.loadPage(1);

            updateLabels();
        }

        /**
         * Same steps as SpinnerAdapter.onItemClicked, except that the diameter controller is not
         * reselected and no onSelect runs.
         */
        private void onDiameterPicked(String id, JsonSelectController controller) {
            owner.diameter = id;
            owner.activity.getRadiusButton().setText(owner.diameter.equals("0")
                    ? owner.activity.getString(R.string.all)
                    : "Ø" + owner.diameter);

            owner.loadBrands(owner.diameter);
            owner.resetSelection();
            owner.totalCount = owner.countFor(id);
            owner.loadPage(1);

            updateLabels();
        }

        /**
         * Flipping the box fires its listener, which syncs all boxes and reloads sizes.
         */
        private void toggleExtreme(View view) {
            extremeCheckBox.setChecked(!extremeCheckBox.isChecked());
        }

        /**
         * Both lists share listContainer, so showing one removes the other, and the info panel is
         * hidden.
         */
        private void showBrandList(MainActivity activity, View view) {
            resetButtonColors();
            brandButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));

            listContainer.removeAllViews();
            listContainer.addView(brandSpinner.getListView());

            autoInfoWrapper.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }

        private void showDiameterList(MainActivity activity, View view) {
            resetButtonColors();
            diameterButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));

            listContainer.removeAllViews();
            listContainer.addView(diameterSpinner.getListView());

            autoInfoWrapper.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the list container and shows the vehicle info panel in its place.
         */
        private void showInfoPanel(MainActivity activity, View view) {
            resetButtonColors();
            infoButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));

            listContainer.removeAllViews();
            listContainer.setVisibility(View.GONE);

            autoInfoWrapper.setVisibility(View.VISIBLE);
        }

        /**
         * Clears the highlight from the brand, diameter and info buttons. The extreme button is
         * not included.
         */
        public void resetButtonColors() {
            brandButton.setBackgroundColor(Color.TRANSPARENT);
            diameterButton.setBackgroundColor(Color.TRANSPARENT);
            infoButton.setBackgroundColor(Color.TRANSPARENT);
        }

        public JsonSelectController getBrandSpinner() {
            return brandSpinner;
        }

        public JsonSelectController getDiameterSpinner() {
            return diameterSpinner;
        }

        public View getRootView() {
            return view;
        }

        public void updateAutoInfo(String modificationId) {
            autoInfo.loadAutoInfo(modificationId);
        }

        /**
         * "" and "0" both show the all-brands or all-diameters text. Any other value shows the
         * controller's selected label.
         */
        public void updateLabels() {
            if (!owner.brandId.equals("") && !owner.brandId.equals("0")) {
                brandLabel.setText(brandSpinner.getSelectedLabel());
            } else {
                brandLabel.setText(R.string.all_brands);
            }

            if (!owner.diameter.equals("") && !owner.diameter.equals("0")) {
                diameterLabel.setText(diameterSpinner.getSelectedLabel());
            } else {
                diameterLabel.setText(R.string.all_diameters);
            }
        }
    }

    /**
     * Receives the newly selected wheel. After a page load the argument can be null when nothing
     * is selected.
     */
    public interface WheelSelectionListener {
        void onWheelSelected(WheelItem item);
    }

    /**
     * One wheel as parsed from a page response. diameter holds the response key the wheel was
     * listed under.
     */
    public static class WheelItem {

        String id;
        String name;
        String diameter;
        String modelName;
        String imageId;

        public WheelItem(String id, String name, String diameter, String modelName, String imageId) {
            this.id = id;
            this.name = name;
            this.diameter = diameter;
            this.modelName = modelName;
            this.imageId = imageId;
        }

        public String getId() {
            return id;
        }

        public String getImageId() {
            return imageId;
        }

        public String getModelName() {
            return modelName;
        }

        public String getName() {
            return name;
        }

        public String getDiameter() {
            return diameter;
        }
    }
}
