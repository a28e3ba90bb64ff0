/*
 * Drives a four-step vehicle picker, brand → model → submodel (year) → modification. Each step is
 * a JsonSelectController over a PagedJsonSource that POSTs an action to CARFIT_DATA_URL. Only one
 * list's ListView sits in selectorContainer at a time, and four tab buttons switch between them.
 * Picking an item stores its id, resets the ids after it to "0", puts the new filter into the next
 * source, reloads it and opens that tab. restoreSelection places saved params in pendingSelection,
 * and each list's observer uses up one saved id when its rows arrive. The last pick requests the
 * vehicle specs, and widthCm is filled from the reply.
 */
package app.panels;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.config.DataObserver;
import app.config.JsonSelectController;
import app.config.PagedJsonSource;

import com.mireno.App;
import com.mireno.MainActivity;
import com.mireno.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Панель выбора авто в правой боковой панели
 */

public class VehicleSelectorPanel extends BasePanel {
    private JsonSelectController brandList, modelList, submodelList, modificationList;   // Контроллеры для списков
    /**
     * "0" means nothing chosen; isValidId treats null, "" and "0" as unset, and each tab's click
     * guard checks these ids.
     */
    private String brandId = "0", modelId = "0", submodelId = "0", modificationId = "0";
    /**
     * Stays 0 until a specs reply gives a numeric width_cm; it is reset to 0 on every modification
     * pick.
     */
    private int widthCm = 0;
    /**
     * Used only by the modification observer, to choose between sorting the rows and applying the
     * pending selection.
     */
    private long lastRequestTime = 0;
    private TextView brandText, modelText, yearText, modifyText;   // Надписи в списках выбора параметров авто
    private FrameLayout selectorContainer;   //  Контейнер для списков авто
    private JsonSelectController.Refresher resetListener;
    private JsonSelectController.ValueListener refreshListener;
    /**
     * The params being restored. Each stage sets its own id to null after using it, and the
     * modification stage drops the whole object.
     */
    private MainActivity.ConfiguratorParams pendingSelection;
    private Runnable highlightReset;
    /**
     * Called inside notifyModification right after modificationId changes, before the labels are
     * refreshed.
     */
    public Runnable onChange = null;   // Событие смены авто

    View.OnClickListener brandClick, modelClick, yearClick, modifyClick;

    public VehicleSelectorPanel(MainActivity activity, View view){
        super(activity, view);
        resetListener = () -> onRefresh();
        refreshListener = (String s) -> onValueChanged(s);
        brandText = (TextView) view.findViewById(R.id.brandSelectedText);
        modelText = (TextView) view.findViewById(R.id.modelSelectedText);
        yearText = (TextView) view.findViewById(R.id.yearSelectedText);
        modifyText = (TextView) view.findViewById(R.id.modifySelectedText);
        // brandId is still "0", so this only sets the brand label to "?" and returns before it
        // reaches brandList, which does not exist yet.
        refreshLabels();
        View brandBtn = view.findViewById(R.id.brandBtn);
        View modelBtn = view.findViewById(R.id.modelBtn);
        View yearBtn = view.findViewById(R.id.yearBtn);
        View modifyBtn = view.findViewById(R.id.modifyBtn);
        selectorContainer = (FrameLayout) view.findViewById(R.id.autoListSelector);
        // Any views from the layout are removed, so the container holds only the list for the
        // active tab, starting with brands.
        selectorContainer.removeAllViews();
        highlightReset = () -> clearHighlights(brandBtn, modelBtn, yearBtn, modifyBtn);

        //  БРЕНДЫ АВТО
        ListView brandListView = new ListView(activity);
        brandListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Map<String, String> brandParams = new HashMap<String, String>();
        brandParams.put("action", "get_brands");
        brandList = new JsonSelectController(activity, brandListView,
                new PagedJsonSource(MainActivity.CARFIT_DATA_URL, "POST", brandParams, 0, true),
                "0"/* Значение по умолчанию */, "id"/* Наименование поля, содержащего значение */,
                "name"/* Наименование поля, содержащего надпись */
        ).setRefresher(resetListener).setValueListener(refreshListener);
        brandList.setInteractive(true);
        // Only brands load at construction; the other lists load once the step before them has a
        // pick.
        brandList.getDataSource().reload();
        selectorContainer.addView(brandList.getListView());

        //  МОДЕЛИ АВТО
        ListView modelListView = new ListView(activity);
        modelListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Map<String, String> modelParams = new HashMap<String, String>();
        modelParams.put("action", "getModels");
        // Starts as "0"; onBrandPicked replaces it with putParam before reloading.
        modelParams.put("brand_id", brandId);   // Передаём на сервер параметр brand_id
        modelList = new JsonSelectController(activity, modelListView,
                new PagedJsonSource(MainActivity.CARFIT_DATA_URL, "POST", modelParams, 0, true),
                "0"/* Значение по умолчанию */, "id"/* Наименование поля, содержащего значение */,
                "name"/* Наименование поля, содержащего надпись */
        );
        modelList.setInteractive(true);
        modelList.getDataSource().addObserver(new DataObserver() {      // Автоматический выбор модели из сохранённых параметров
            @Override
            public void onChanged(String jsonRows) {
                // Runs only when rows exist and a saved model id is waiting. Setting modelId to
                // null makes the saved choice apply once, not on every later reload.
                if(modelList.getDataSource().getRowCount() > 0 && pendingSelection != null && pendingSelection.modelId != null){
                    modelList.selectValue(pendingSelection.modelId);
                    pendingSelection.modelId = null;
                }
            }

            @Override
            public void onRefresh() { }
        });

        //  МОДИФИКАЦИИ (или ГОДЫ) ВЫПУСКА АВТО
        ListView submodelListView = new ListView(activity);
        submodelListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Map<String, String> submodelParams = new HashMap<String, String>();
        submodelParams.put("action", "getSubmodels");
        submodelParams.put("model_id", modelId);   // Передаём на сервер параметр model_id
        submodelList = new JsonSelectController(activity, submodelListView,
                new PagedJsonSource(MainActivity.CARFIT_DATA_URL, "POST", submodelParams, 0, true),
                "0" /* Значение по умолчанию */, "id"/* Наименование поля, содержащего значение */,
                "name"/* Наименование поля, содержащего надпись */,
                (int position, ImageView icon) -> {     // Иконка строки списка
                    // The icon is shown only where the row's is_overlay equals "1". Other rows get
                    // a null drawable, so a reused row view does not keep an old icon.
                    if(submodelList.getDataSource().getValue(position, "is_overlay").equals("1")){ // Если у данной модели есть фотоналожение - показываем иконку наличия фотоналожения
                        icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.photo_avaiable));
                    } else
                        icon.setImageDrawable(null);
                }
        );
        submodelList.setInteractive(true);
        submodelList.getDataSource().addObserver(new DataObserver() {      // Автоматический выбор модификации из сохранённых параметров
            @Override
            public void onChanged(String jsonRows) {
                // Same one-time restore as for models, using the saved seriesId.
                if(submodelList.getDataSource().getRowCount() > 0 && pendingSelection != null && pendingSelection.seriesId != null){
                    submodelList.selectValue(pendingSelection.seriesId);
                    pendingSelection.seriesId = null;
                }
            }

            @Override
            public void onRefresh() { }
        });

        //  РАЗМЕР И МОДИФИКАЦИИ АВТО
        ListView modificationListView = new ListView(activity);
        modificationListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Map<String, String> modificationParams = new HashMap<String, String>();
        modificationParams.put("action", "getModifications");
        // Both filters start as "0" and are refreshed together in onSubmodelPicked.
        modificationParams.put("model_id", modelId);   // Передаём на сервер параметр model_id
        modificationParams.put("submodel_id", submodelId);   // Передаём на сервер параметр submodel_id
        modificationList = new JsonSelectController(activity, modificationListView,
                new PagedJsonSource(MainActivity.CARFIT_DATA_URL, "POST", modificationParams, 0, true),
                "0"/* Значение по умолчанию */, "id"/* Наименование поля, содержащего значение */,
                "name"/* Наименование поля, содержащего надпись */
        );
        modificationList.setInteractive(true);
        modificationList.getDataSource().addObserver(new DataObserver() {      // Сортировка и автоматический выбор модификации из сохранённых параметров
            @Override
            public void onChanged(String jsonRows) {
                if(modificationList.getDataSource().getRowCount() > 0) {

                    // Rows are sorted by the value field only if more than 1000 ms have passed
                    // since the last sort, and the sorted rows are then published again through
                    // the source. If that publish calls this observer again, the call falls inside
                    // the window and takes the else branch. Example: rows arrive at t=5000 with
                    // lastRequestTime 0, so 1000 < 5000 and the rows are sorted with the stamp set
                    // to 5000; a call back at about t=5000 checks 6000 < 5000, which is false, so
                    // the selection is applied.
                    if(lastRequestTime + 1000 < System.currentTimeMillis()) {
                        modificationList.getDataSource().sortBy(modificationList.getValueField());
                        lastRequestTime = System.currentTimeMillis();
                        modificationList.getDataSource().onChanged(modificationList.getDataSource().getRows().toString());
                    } else if(pendingSelection != null){
                        // With a saved modification id it is selected and the saved params are
                        // applied. Without one, "0" is selected. Either way the restore ends here.
                        if (pendingSelection.modifyId != null) {
                            modificationList.selectValue(pendingSelection.modifyId);
                            pendingSelection.applyParams();
                            pendingSelection = null;
                        } else {
                            modificationList.selectValue("0");
                            pendingSelection = null;
                        }
                    }
                }
            }

            @Override
            public void onRefresh() { }
        });

        brandList.setSelectionListener((String id, JsonSelectController source) ->{       // Обработчик выбора бренда
            onBrandPicked(modelBtn, id, source);
        });

        // These calls chain on the value setSelectionListener returns. The brand list got its
        // refresher and value listener in its constructor chain above.
        modelList.setSelectionListener((String id, JsonSelectController source) -> {      // Обработчик выбора модели
            onModelPicked(yearBtn, id, source);
        })
        .setRefresher(resetListener)
        .setValueListener(refreshListener);

        submodelList.setSelectionListener((String id, JsonSelectController source) -> {   // Обработчик выбора модификации (года)
            onSubmodelPicked(modifyBtn, id, source);
        })
        .setRefresher(resetListener)
        .setValueListener(refreshListener);

        modificationList.setSelectionListener((String id, JsonSelectController source) -> {   // Обработчик выбора после модификации авто
            onModificationPicked(id, source);
        })
        .setRefresher(resetListener)
        .setValueListener(refreshListener);

        // ПОКАЗ БРЕНДОВ
        brandClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four tabs lose their highlight before the clicked one is coloured, so only
                // one tab is ever highlighted.
                highlightReset.run();
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));
                selectorContainer.removeAllViews();
                selectorContainer.addView(brandList.getListView());
            }
        };

        // ПОКАЗ МОДЕЛЕЙ
        modelClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model tab stays shut until a valid brand is chosen; the user gets a toast
                // and the view does not change.
                if(!isValidId(brandId)){
                    Toast.makeText(activity, R.string.first_select_mark, Toast.LENGTH_LONG).show();
                    return;
                }
                highlightReset.run();
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));
                selectorContainer.removeAllViews();
                selectorContainer.addView(modelList.getListView());
            }
        };

        // ПОКАЗ МОДИФИКАЦИЙ (ИЛИ ГОДОВ)
        yearClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isValidId(modelId)){
                    Toast.makeText(activity, R.string.first_select_model, Toast.LENGTH_LONG).show();
                    return;
                }
                highlightReset.run();
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));
                selectorContainer.removeAllViews();
                selectorContainer.addView(submodelList.getListView());
            }
        };

        // ПОКАЗ РАЗМЕРОВ
        modifyClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs both the submodel and the model to be valid, because the modification
                // request filters on both.
                if(!isValidId(submodelId) || !isValidId(modelId)){
                    Toast.makeText(activity, R.string.first_select_year, Toast.LENGTH_LONG).show();
                    return;
                }
                highlightReset.run();
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));
                selectorContainer.removeAllViews();
                selectorContainer.addView(modificationList.getListView());
            }
        };

        brandBtn.setOnClickListener(brandClick);   // Бренды
        modelBtn.setOnClickListener(modelClick);   // Модели
        yearBtn.setOnClickListener(yearClick);   // Модификации (годы)
        modifyBtn.setOnClickListener(modifyClick);   // Размеры
    }

    /**
     * Вызывается при запросе сброса данного списка с сервера.
     * (Установка нового значения фильтра, например)
     */
    private void onRefresh(){
        activity.showLoading();   // Показываем лоадер при смене
    }


    /**
     * Вызывается при смене текущего значения списка.
     * @param newValue Новое значение
     */
    private void onValueChanged(String newValue){
        activity.stopLoading(true);    // При смене скрываем лоадер
    }

    /**
     * Сбрасываем подсветку кнопок-вкладок
     * @param brandBtn Кнопка выбора марки авто
     * @param modelBtn Кнопка выбора модели авто
     * @param yearBtn Кнопка выбора года авто
     * @param modifyBtn Кнопка выбора модификации авто
     */
    private static void clearHighlights(View brandBtn, View modelBtn, View yearBtn, View modifyBtn){
        brandBtn.setBackgroundColor(Color.TRANSPARENT);
        modelBtn.setBackgroundColor(Color.TRANSPARENT);
        yearBtn.setBackgroundColor(Color.TRANSPARENT);
        modifyBtn.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Обработчик выбора бренда
     * @param brandId Идентификатор выбранного бренда
     * @param source Контроллер списка
     */
    private void onBrandPicked(View clickedButton, String brandId, JsonSelectController source){
        // Clears every id after the brand and fires onChange through notifyModification. The year
        // and modification tabs then stay blocked by their guards, even though their lists keep
        // the rows from before.
        this.brandId = brandId;
        this.modelId = "0";
        this.submodelId = "0";
        notifyModification("0");
        refreshLabels();
        // The model list is emptied first, so models of the previous brand are not shown while the
        // reload runs.
        modelList.getDataSource().setRows(new JSONArray());
        modelList.getDataSource().putParam("brand_id", this.brandId);
        modelList.getDataSource().reload();
        // clickedButton is the model tab passed in at registration, so the highlight moves there.
        // The guard passes now because brandId has just been set, unless the picked id itself is
        // "0", "" or null.
        modelClick.onClick(clickedButton);   // Показываем выбор модели
    }


    /**
     * Обработчик выбора модели
     * @param modelId Идентификатор выбранной модели
     * @param source Контроллер списка
     */
    private void onModelPicked(View clickedButton, String modelId, JsonSelectController source){
        this.modelId = modelId;
        this.submodelId = "0";
        notifyModification("0");
        refreshLabels();
        // is_eng is "1" for any language other than "ru", e.g. "en" → "1" and "ru" → "0". Unlike a
        // brand pick, the old submodel rows are not cleared before the reload.
        submodelList.getDataSource().putParam("model_id", this.modelId).putParam("is_eng", !App.getLanguage().equals("ru")?"1":"0").reload();
        yearClick.onClick(clickedButton);   // Показываем выбор модификации (года)
    }


    /**
     * Обработчик выбора модификации (или года авто)
     * @param submodelId Идентификатор модификации
     * @param source Контроллер списка
     */
    private void onSubmodelPicked(View clickedButton, String submodelId, JsonSelectController source){
        this.submodelId = submodelId;
        // Only the modification is reset; brand and model stay as they were.
        notifyModification("0");
        refreshLabels();
        // model_id is sent again along with submodel_id, since the modification query filters on
        // both.
        modificationList.getDataSource().putParam("model_id", this.modelId).putParam("submodel_id", this.submodelId).reload();
        modifyClick.onClick(clickedButton);   // Показываем выбор размеров
    }


    /**
     * Обработчик выбора размеров авто
     * @param id Идентификатор размеров авто
     * @param source Контроллер списка
     */
    private void onModificationPicked(String id, JsonSelectController source) {
        // onChange fires before the labels and widthCm are updated. widthCm goes back to 0 so a
        // width from an earlier vehicle is not reported while the new request is pending.
        notifyModification(id);
        refreshLabels();
        widthCm = 0;

        // Запрашиваем с сервера данные выбранного авто
        if(id != null && !id.equals("0") && !id.equals("")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "get_year");
            params.put("brand", brandId);
            params.put("model", modelId);
            params.put("series", submodelId);

            // The request runs asynchronously, and parseVehicleSpecs handles its reply later;
            // until then getWidthCm returns 0.
            new com.mireno.Utils.HttpTask(MainActivity.CARFIT_DATA_URL, params, "POST", (String response) -> parseVehicleSpecs(response)).execute();
        }
    }

    private void parseVehicleSpecs(String json){
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);

            // Each of these reads has its own try, so a missing or malformed field here does not
            // stop width_cm from being read below.
            try {
                JSONObject data = obj.getJSONObject("data");
                data.getString("year_from");
                data.getString("year_to");
            } catch (Exception e){}

            try {
                Integer.parseInt(obj.getString("tyres_add_px"));
            } catch (Exception e){}

            try {
                Integer.parseInt(obj.getString("support_add_px"));
            } catch (Exception e){}

            // Only this value is stored, e.g. {"width_cm":"180"} gives 180. If it is missing or
            // not numeric, the outer catch leaves widthCm at 0.
            widthCm = Integer.parseInt(obj.getString("width_cm"));   // Ширина автомобиля в сантиметрах

        } catch (Exception e){}
    }


    /**
     * Сохраняет идентификатор последней выбранной модификации, и если есть обработчик - вызывает его
     * @param id Идентификатор модификации
     */
    private void notifyModification(String id){
        modificationId = id;
        if(onChange != null) onChange.run();   // Стреляем своим событием об изменении модификации.
    }


    // ----------------------------------------
    //              ГЕТТЕРЫ
    // ----------------------------------------

    public JsonSelectController getBrandList(){ return this.brandList; }
    public String getBrandId(){ return this.brandId; }
    public JsonSelectController getModelList(){ return this.modelList; }
    public String getModelId(){ return this.modelId; }
    public JsonSelectController getModificationList(){ return this.modificationList; }
    public String getModificationId(){ return this.modificationId; }
    public int getWidthCm(){ return this.widthCm; }
    public JsonSelectController getSubmodelList(){ return this.submodelList; }
    public String getSubmodelId(){ return this.submodelId; }

    /**
     * Обновляет надписи выбранных марки, модели, года и модификации
     */
    public void refreshLabels(){
        // Обновляем надписи марки/модели/года/модификации
        brandText.setText("");
        modelText.setText("");
        yearText.setText("");
        modifyText.setText("");

        // All labels are cleared and then filled from left to right. The first unset id gets "?",
        // and every label after it stays empty. Example: brand and model set, submodel "0" → brand
        // label, model label, "?" for the year, and an empty modification label.
        if(!isValidId(brandId)) {
            brandText.setText("?");
            return;
        }

        brandText.setText(brandList.getSelectedLabel());

        if(!isValidId(modelId)) {
            modelText.setText("?");
            return;
        }

        modelText.setText(modelList.getSelectedLabel());

        if(!isValidId(submodelId)){
            yearText.setText("?");
            return;
        }

        // Keeps the text after the last "(" with ")" removed, e.g. "Sedan (2015-2019)" →
        // "2015-2019". A label with no "(" is kept whole, minus any ")".
        String[] year = submodelList.getSelectedLabel().split("\\(");
        String yearLabel = year[year.length - 1].replace(")", "");
        yearText.setText(yearLabel);

        if(!isValidId(modificationId)){
            modifyText.setText("?");
            return;
        }

        String modification = "";
        // Joins every piece before the last "(", dropping the final bracketed part, e.g. "2.0 TDI
        // (150 hp)" → "2.0 TDI". A label with no "(" gives an empty string, because the loop runs
        // zero times.
        String[] modifications = modificationList.getSelectedLabel().split("\\(");
        for (int i = 0; i < modifications.length - 1; i++) {
            modification += modifications[i];
        }
        modifyText.setText(modification.trim());
    }

    public void restoreSelection(MainActivity.ConfiguratorParams p){
        String brandId = p.brandId;
        if (brandId != null) {
            // pendingSelection is p itself, so the caller's object loses its ids one by one as
            // each stage uses them. A null brandId leaves everything as it is.
            pendingSelection = p;
            brandList.selectValue(brandId);
            pendingSelection.brandId = null;
        }
    }

    public boolean isValidId(String id){
        // The single test for "no choice": null, empty and "0" all count as unset.
        return id != null && !id.equals("") && !id.equals("0");
    }


}
