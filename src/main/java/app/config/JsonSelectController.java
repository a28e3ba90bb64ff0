/*
 * Drives a single-choice ListView from a key-to-label map built out of the rows of a
 * PagedJsonSource, placed after any initial options. The controller registers as the source's
 * observer, so each change rebuilds the map and the labels list and binds a fresh
 * TextSpinnerAdapter, while refresh events go to an optional Refresher. A click turns the clicked
 * item's id into a key by walking the map in insertion order, highlights the row and reports the
 * key to the SelectionListener. selectValue does the reverse lookup from a key to a position.
 * labels and optionsMap are filled together by the same loading steps.
 */
package app.config;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapters.AdapterWrapperBase;
import app.wrappers.ArrayAdapterWrapper;

/**
 * Controller class which uses a PagedJsonSource to provide the data for
 * a listview
 */
public class JsonSelectController implements DataObserver{
    Context context;
    ListView listView;
    /**
     * Display labels in list order; the label at index i is the row shown at list position i.
     */
    ArrayList<String> labels = null;
    TextSpinnerAdapter adapter;
    /**
     * Maps each option key to its label; its insertion order defines the positions that
     * selectIndex and selectValue count through.
     */
    LinkedHashMap<String, String> optionsMap;
    Map<String, String> initialOptions;
    String selectedKey = null;
    /**
     * Position of the current selection, set by selectIndex and selectValue and read by
     * getSelectedLabel.
     */
    Long selectedIndex = null;
    String initialValue = null;
    PagedJsonSource dataSource;

    /**
     * Field names used to pull the key and the label out of each row; the constructors overwrite
     * these defaults.
     */
    String keyField = "value";
    String valueField = "value";
    ValueListener valueListener;
    SelectionListener selectionListener;
    Refresher refresher;

    TextSpinnerAdapter.ImageBinder imageBinder;

    public static interface ValueListener {
        public void onValueChanged(String newValue);
    }

    public static interface Refresher {
        public void run();
    }

    public static interface SelectionListener {
        public void onSelected(String selectedValue, JsonSelectController me);
    }

    public JsonSelectController(Context context, ListView lv,
                                PagedJsonSource source, String initialValue,
                                String keyField,
                                String valueField){
        initialize(context, lv, source, initialValue, initialOptions,
                keyField, valueField);
    }
    public JsonSelectController(Context context, ListView lv,
                                PagedJsonSource source, String initialValue,
                                String keyField,
                                String valueField,
                                TextSpinnerAdapter.ImageBinder imageBinder){
        this.imageBinder = imageBinder;
        initialize(context, lv, source, initialValue, initialOptions, keyField, valueField);
    }

    /**
     * Copies any initial options into the map and labels; it runs right after clearOptions so they
     * come ahead of loaded rows.
     */
    private void loadInitialOptions(){
        if (this.initialOptions !=null) {
            Set<Map.Entry<String, String>> set = this.initialOptions.entrySet();
            for (Map.Entry<String, String> entry : set) {
                labels.add(entry.getValue());
                optionsMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Starts both collections fresh and drops the selected key; selectedIndex is left as it was.
     */
    private void clearOptions(){
        optionsMap = new LinkedHashMap<String, String>();
        labels = new ArrayList<String>();
        selectedKey = null;
    }

    private void initialize(Context context, ListView lv,
                            PagedJsonSource source, String initialValue, Map<String, String> initialOptions,
                            String keyField, String valueField){
        this.context = context;
        this.initialOptions = initialOptions;
        this.listView = lv;
        this.initialValue = initialValue;
        this.dataSource = source;
        this.keyField = keyField;
        this.valueField = valueField;
        // reload runs first so labels and optionsMap exist before the click listener or loadArray
        // touch them.
        reload();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setDivider(null);
        // The id from the wrapped adapter picks the key, while pos drives the highlight; clicks
        // are ignored while setInteractive has disabled the list.
        listView.setOnItemClickListener((adapterView, view, pos,
                    id) -> {
                    if (listView.isEnabled()){
                        selectIndex(id);
                        this.adapter.setSelectedPosition(pos);
                    }
        });

        if (source != null) {
            source.addObserver(this);  // for automatic refreshes when data updates

            // Loads whatever rows the source already holds; with null rows the outer catch in
            // loadArray absorbs the failure and only initial options are bound.
            loadArray(source.getRows());
        }
        // Preselects the initial key once the options exist.
        if (this.initialValue != null)
            selectValue(this.initialValue);
    }

    /**
     * Copies labels into an array for the adapter; with no labels no new adapter is made and the
     * list keeps whatever it showed before.
     */
    private void bindAdapter(){
        String[] labels = null;
        if (this.labels!=null && this.labels.size()>0) {
            labels = new String[this.labels.size()];
            for (int i = 0; i < this.labels.size(); i++) {
                labels[i] = this.labels.get(i);
            }
        }
        if (labels != null) {
            adapter = new TextSpinnerAdapter(context,
                    R.layout.spinner_text_view, labels, imageBinder);
            // The wrapper sits between the adapter and the list view; attachTo is called before
            // setAdapter.
            AdapterWrapperBase adapterWrapper = new ArrayAdapterWrapper(adapter);
            adapterWrapper.attachTo(listView);
            listView.setAdapter(adapterWrapper);
        }
    }
    /**
     * Called when the source starts a load; the controller does nothing itself here beyond running
     * the Refresher.
     */
    public void onRefresh(){

        if (this.refresher!=null){
            this.refresher.run();
        }
    }
    /**
     * Rebuilds the options from the source's current rows, then hands the raw response text, not a
     * selected value, to the ValueListener.
     */
    public void onChanged(String json){
        loadArray(this.dataSource.getRows());

            if (valueListener!=null){
            valueListener.onValueChanged(json);
            }
    }

    /**
     * Rebuilds from initial options only, dropping any loaded rows until the next loadArray.
     */
    public void reload(){
        clearOptions();
        loadInitialOptions();
        bindAdapter();
    }
    /**
     * Accepts rows as JSON objects, read by keyField and valueField, or as JSON arrays, whose
     * cells are matched to the source's column names; a row that fits neither is skipped.
     */
    public void loadArray(JSONArray array){
        clearOptions();
        loadInitialOptions();
        try {
            ArrayList<String> cols = dataSource.getColumns();

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    // A repeated key replaces its map entry but still adds a label, so labels can
                    // end up longer than optionsMap. A row lacking either field adds neither.
                    optionsMap.put(obj.getString(keyField), obj.getString(valueField));
                    labels.add(obj.getString(valueField));
                }catch(Exception e){
                 try {
                     // Rows given as arrays: look up the key and label by column name
                     JSONArray rowVal = array.getJSONArray(i);
                     String key = null;
                     String label = null;
                     if (cols != null) {
                         // When keyField and valueField are the same name, as with the defaults
                         // both "value", the else branch never matches, label stays null and the
                         // key doubles as label, e.g. row ["7"] under column "value" gives 7
                         // mapped to 7.
                         for (int k = 0; k < cols.size(); k++) {
                             if (cols.get(k).equals(keyField)) {
                                 key = rowVal.getString(k);
                             }else if (cols.get(k).equals(valueField)){
                                 label = rowVal.getString(k);
                             }
                         }
                         if (key!=null) {
                             if (label != null) {
                                 labels.add(label);
                                 optionsMap.put(key, label);
                             } else {
                                 labels.add(key);
                                 optionsMap.put(key, key);
                             }
                         }
                     }
                     else{
                         // Without column names only the first cell is used, as both key and
                         // label.
                         String firstCell = rowVal.getString(0);
                         labels.add(firstCell);
                         optionsMap.put(firstCell, firstCell);
                     }

                 } catch (Exception e2){

                 }
                }

            }

        } catch (Exception e) {
        }
        bindAdapter();
    }

    public String getValueField(){
        return valueField;
    }

    /**
     * Returns "" when nothing is selected or the index is past the end of labels.
     */
    public String getSelectedLabel(){
        if (labels!=null && selectedIndex!=null && labels.size()>selectedIndex)
            return labels.get(selectedIndex.intValue());
        else
            return "";
    }

    /**
     * Counts through initialOptions and then optionsMap, without resetting the counter, until the
     * count equals id; an id past the end leaves selectedKey null, which the listener still
     * receives and getSelectedKey turns into "".
     */
    public String selectIndex(long id){
        selectedKey = null;
        this.selectedIndex = id;
        int i = 0;
        if (initialOptions !=null) {
            Set<Map.Entry<String, String>> set = initialOptions.entrySet();
            for (Map.Entry<String, String> entry : set) {
                if (i == id){
                    selectedKey = entry.getKey();
                    i++;
                    break;
                }
                i++;
            }
        }
        if (selectedKey ==null) {
            Set<Map.Entry<String, String>> set = optionsMap.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                if (i == id) {
                    selectedKey = entry.getKey();
                    break;
                }
                i++;
            }
        }

        if (selectionListener !=null)
            selectionListener.onSelected(selectedKey, this);
        return selectedKey;
    }

    public ListView getListView(){
        return this.listView;
    }
    public PagedJsonSource getDataSource(){return dataSource;}
    public String getSelectedKey(){
        return selectedKey == null ? "" : selectedKey;
    }
    public String getKeyField(){return keyField;}

    /**
     * Disabling also greys the text of the list's selected view, if there is one.
     */
    public void setInteractive(boolean interactive){
        listView.setEnabled(interactive);
        listView.setClickable(interactive);
        View view = listView.getSelectedView();

        if (!interactive && view!=null) {
            TextView tv = (TextView)view;
            tv.setTextColor(0xFFBABABA);
        }
    }
    /**
     * Setters return this so they can be chained after the constructor.
     */
    public JsonSelectController setRefresher(Refresher refresher){
        this.refresher = refresher;
        return this;
    }
    public JsonSelectController setValueListener(ValueListener listener){
        valueListener = listener;
        return this;
    }
    public JsonSelectController setSelectionListener(SelectionListener listener){
        this.selectionListener = listener;
        return this;
    }

    /**
     * Finds the key's position in optionsMap; e.g. keys a, b, c with value "b" give index 1 and
     * highlight row 1. An unknown value leaves the selection unchanged, but the listener is still
     * given that value.
     */
    public JsonSelectController selectValue(String value){
        Integer num = null;
        Set<Map.Entry<String, String>> set = optionsMap.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equals(value)) {
                num = i;
                break;
            }
            i++;
        }
        if (num!=null) {
            this.selectedIndex = (long) i;
            this.selectedKey = value;
            // The adapter exists here, because a match means optionsMap, and so labels, was
            // non-empty when bindAdapter ran.
            adapter.setSelectedPosition(num);
        }
        if (selectionListener !=null)
            selectionListener.onSelected(value, this);

        return this;
    }

}
