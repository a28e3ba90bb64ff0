/*
 * Fetches a JSON list from a URL one page at a time and keeps the rows in memory for observers
 * such as list controllers. loadPage clamps the page, writes start, page and limit into the
 * request parameters, notifies observers with onRefresh, then requests either through an HttpTask
 * callback or a blocking HttpRequest call. parseResponse turns the reply into rows, either a bare
 * array or the value under dataKey, puts extra rows first and broadcasts onChanged with the raw
 * text. The loading flag rejects new loads until a reply has been parsed. Rows may be JSON objects
 * or JSON arrays, with arrays read through the columns list.
 */
package app.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.utils.HttpRequest;
import app.utils.ImageUtils;

//A simple JSON resource that supports paging of its contents.
public class PagedJsonSource implements DataObserver{
    //resource url
    String url = "";

    /**
     * Replaces the rows directly, without a request and without adding extra rows, and notifies
     * observers with the rows' JSON text.
     */
    public void setRows(JSONArray rows){
        this.rows = rows;
        this.totalCount = rows.length();
        onChanged(rows.toString());
    }

    //extra, custom rows placed before the loaded rows
    List<Map<String, String>> extraRows = new ArrayList<Map<String, String>>();

    /**
     * Builds one JSONObject per map, in list order; a map whose put fails is left out.
     */
    public static JSONArray toJsonArray(List<Map<String, String>> values){
        JSONArray array = new JSONArray();
        for (int i=0; i< values.size(); i++){
            Map<String, String> entry = values.get(i);
            JSONObject obj = new JSONObject();
            try {
                Iterator<Map.Entry<String, String>> it = entry.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> v = it.next();

                    obj.put(v.getKey(), v.getValue());
                }
                array.put(obj);
            } catch (Exception e){}
        }
        return array;
    }
    /**
     * Copies A's elements and then B's into a new array, leaving both inputs unchanged.
     */
    private JSONArray concatRows(JSONArray inputA, JSONArray inputB) throws JSONException {
        JSONArray res = new JSONArray();
        for (int i=0;i<inputA.length();i++){
            res.put(inputA.get(i));
        }
        for (int i=0;i<inputB.length();i++){
            res.put(inputB.get(i));
        }
        return res;
    }


    int offset = 0; // current offset
    int pageSize = 25; //page size
    /**
     * currentPage is 1-based; loadPage derives offset from it.
     */
    int currentPage = 1;
    /**
     * Row count reported by the server and used for page counts; it can differ from rows.length().
     */
    int totalCount = 0;

    /**
     * Notified in the order they were added.
     */
    ArrayList<DataObserver> observers = new ArrayList<DataObserver>();

    /**
     * Pairs keys and values by position up to the shorter array, so 3 keys with 2 values give a
     * 2-entry row; the row appears in rows only after the next response that replaces them.
     */
    public PagedJsonSource addRow(String[] keys, String[] values)
    {
        Map<String, String> params = new HashMap<String, String>();

        int max = keys.length;
        if (values.length<max) max = values.length;

        for (int i=0;i<max; i++){
            String key = keys[i];
            String value = values[i];
            params.put(key, value);
        }

        extraRows.add(params);
        return this;
    }

    String method = "POST";
    String sortKey;
    String sortOrder = "ASC";
    Integer sortIndex;
    /**
     * When false, loadPage blocks on the request on the calling thread.
     */
    boolean async = true;
    /**
     * Set while a request is in flight; loadPage does nothing while it is true.
     */
    boolean loading = false;
    public PagedJsonSource(){
    }
    /**
     * The given params map is kept as is, so loadPage writes its paging values into the caller's
     * map.
     */
    public PagedJsonSource(String url, String method, Map<String, String> params, int pageSize, boolean async){
        this.pageSize = pageSize;
        this.url = url;
        this.async = async;
        this.method = method;
        this.params = params;
    }
    public PagedJsonSource(String url, String method, int pageSize, boolean async){
        this.pageSize = pageSize;
        this.url = url;
        this.async = async;
        this.method = method;
    }

    /**
     * Broadcast before a request starts; null entries are skipped.
     */
    public void onRefresh(){
        for (int i=0; i<observers.size(); i++){
            DataObserver o = observers.get(i);

            if (o != null)
                o.onRefresh();
        }
    }

    /**
     * Empty means the whole reply is a bare array; otherwise rows are read from this property of a
     * reply object.
     */
    String dataKey = "data";
    JSONArray rows;
    /**
     * Property holding the server's total row count; when it is absent, the loaded row count is
     * used.
     */
    String totalCountKey = "totalCount";
    ArrayList<String> columns;
    public void onChanged(String data){
        for (int i=0; i<observers.size(); i++){
            DataObserver o = observers.get(i);

            if (o != null)
                o.onChanged(data);
        }
    }

    public void addObserver(DataObserver obs){
        observers.add(obs);
    }

    Map<String, String> params = new HashMap<String, String>();	// params to retrieve resource

    /**
     * Adds to the current map; loadPage later overwrites start, page and limit whatever is set
     * here.
     */
    public PagedJsonSource putParam(String name, String value){
        this.params.put(name, value);
        return this;
    }

    public void setParams(Map<String, String> params){
        this.params = params;
    }

    /**
     * Tries object rows first; if that throws, e.g. because the rows are arrays, it matches the
     * cell in the key's column instead. Returns the first matching index, or null when nothing
     * matches or the rows can't be read.
     */
    public Integer findRowIndex(String key, String value){
        Integer res = null;
        try{
            for (int i=0; i< rows.length(); i++){
                JSONObject row = rows.getJSONObject(i);
                if (row.getString(key).equals(value)) {
                    res = i;
                    break;
                }
            }
        } catch (Exception e){
            try {
                Integer idx = columnIndex(key);

                if (idx!=null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONArray row = rows.getJSONArray(i);
                        if (row.getString(idx).equals(value)) {
                            res = i;
                            break;
                        }
                    }
                }
            } catch (Exception e2){
                //can't support this request at all
            }
        }
        return res;
    }
    public JSONArray getRows(){
        return rows;
    }

    /**
     * Position of a column name in columns, or null when the name is unknown or no columns are
     * set.
     */
    public Integer columnIndex(String col){
        Integer res = null;
        if (columns !=null) {
            for (int i=0; i<columns.size(); i++){
                if (columns.get(i).equals(col)){
                    res = i;
                    break;
                }
            }
        }
        return res;
    }
    public int getRowCount(){
        return (rows == null) ? 0 : rows.length();
    }

    public ArrayList<String> getColumns(){
        return columns;
    }
    /**
     * Never below 1; e.g. 51 rows at 25 per page give ceil(2.04) = 3 pages.
     */
    public int getPageCount(){
        if (totalCount==0) return 1;
        int res = (int)Math.ceil((double)totalCount/pageSize);
        return (res==0)? 1 : res;
    }



    /**
     * Object rows are read by key; array rows by the key's column, falling back to the first cell
     * when the column isn't known. Any failure is logged and yields "".
     */
    public String getValue(Integer idx, String key){
        if (idx == null) return "";
        String res = "";
        try{
            JSONObject row = (JSONObject) rows.get(idx);

            res = row.getString(key);
        } catch (Exception ex){
            try{
                JSONArray row = (JSONArray) rows.get(idx);
                Integer keyIdx = 0;
                if (columns != null){
                    keyIdx = columnIndex(key);
                }
                if (keyIdx!=null)
                    res = row.getString(keyIdx);
                else
                    res = row.getString(0);

            } catch (Exception ex2){
                //something not right, not an array or object
                Log.e("DataSourceLog", "not JSON!", ex2);
            }

        }

        return (res==null) ? "" : res;
    }

    /**
     * Only the first row is checked, both to tell object rows from array rows and to confirm the
     * key exists; if it doesn't, the row order and the sort settings stay unchanged.
     */
    public void sort(String key, String order){
        JSONObject first;
        try {
            first = rows.getJSONObject(0);
        } catch (Exception ex) {
            try {
                Integer keyIdx = columnIndex(key);

                if (keyIdx!=null) {
                    JSONArray arr = rows.getJSONArray(0);
                    arr.get(keyIdx);
                    sortKey = key;
                    sortIndex = keyIdx;
                    sortOrder = order;
                    // Sort array rows by the column index
                    rows = ImageUtils.sortJsonArray(rows, (Comparator<JSONArray>) (a, b) -> compareRows(a, b));
                }
            } catch (Exception ex2){
                //something not right, not an array or object

            }
            return;
        }
        try {
            first.getString(key);
            sortKey = key;
            // compareObjects reads sortKey, not sortIndex, for object rows.
            sortIndex = 0;
            sortOrder = order;
            // Sort object rows by the key
            rows = ImageUtils.sortJsonArray(rows, (Comparator<JSONObject>) (a, b) -> compareObjects(a, b));
        } catch (Exception ex) {

        }

    }

    /**
     * Compares as integers when both values parse, so "9" precedes "10", and as strings otherwise.
     * If a lacks the key, b's value is not read and the pair compares equal. DESC reverses the
     * result.
     */
    private int compareObjects(JSONObject a, JSONObject b) {
        int comparisonValue = 0;
        String valueA = "";
        String valueB = "";
        try {
            valueA = a.getString(sortKey);
            try {
                valueB = b.getString(sortKey);
            } catch (Exception e){

            }
        } catch (Exception e){

        }
        try {
            Integer num = Integer.parseInt(valueA);
            Integer num2 = Integer.parseInt(valueB);
            comparisonValue = num.compareTo(num2);
        } catch(Exception e2) {
            comparisonValue = valueA.compareTo(valueB);
        }
        if (sortOrder.equals("DESC"))
            return comparisonValue * -1;
        else
            return comparisonValue;
    }

    public void sortBy(String columnName){
        sort(columnName, "ASC");
    }
    /**
     * Always compares as strings, so "10" sorts before "9"; if a's cell can't be read, b's is not
     * read either and the pair compares equal.
     */
    private int compareRows(JSONArray a, JSONArray b) {
        int comparisonValue = 0;
        String valueA = "";
        String valueB = "";
        try {
            valueA = a.getString(sortIndex);
            valueB = b.getString(sortIndex);
        } catch (JSONException e){

        }
        comparisonValue = valueA.compareTo(valueB);
        if (sortOrder.equals("DESC"))
            return comparisonValue * -1;
        else
            return comparisonValue;
    }

    /**
     * Re-requests the current page, replacing or appending according to replaceOnLoad.
     */
    public void reload(){
        loadPage(currentPage, replaceOnLoad);
    }
    public void loadPage(final int requestPage, boolean replace){
        int newPage = requestPage;
        if (!loading) {
            // Clamped to 1..getPageCount(); e.g. page 5 with 3 pages loads page 3, at offset
            // (3-1)*25 = 50.
            if (newPage < 1)
                newPage = 1;
            else if (newPage > getPageCount())
                newPage = getPageCount();

            currentPage = newPage;
            offset = (currentPage - 1) * pageSize;
            params.put("start", Integer.toString(offset));
            params.put("page", Integer.toString(currentPage));
            params.put("limit", Integer.toString(pageSize));
            // With no URL the paging state and params still change, but no request is made and
            // loading stays false.
            if (!url.equals("")) {
                loading = true;
                onRefresh();

                if (async) {

                    new com.mireno.Utils.HttpTask(url, params, method, (result) -> {
                        handleResponse(replace, result);
                    }).execute();

                } else {
                    String result = HttpRequest.requestWithParams(url, params, method);
                    parseResponse(result, replace);
                }
            }
        }
    }
    private void handleResponse(boolean replace, String result){
        parseResponse(result, replace);
    }
    boolean replaceOnLoad = true;
    /**
     * On any parse failure the rows become empty and totalCount 0, yet observers are still
     * notified with the raw text and loading is cleared.
     */
    private void parseResponse(String res, boolean replace){
        boolean appended = false;
        try{

            if (dataKey.equals("")) {
                JSONArray data = new JSONArray(res);
                this.rows = data;
                totalCount = rows.length();
            } else {
                JSONObject obj = new JSONObject(res);
                // replace swaps the rows out; otherwise the new page is added after the current
                // rows, which already have the extra rows at the front.
                if (replace) {
                    try {
                        this.rows = obj.getJSONArray(dataKey);
                    } catch (Exception ex) {
                        // Data given as an object: use its values as the rows
                        JSONObject data = obj.getJSONObject(dataKey);
                        Iterator<String> i = data.keys();
                        JSONArray arr = new JSONArray();
                        while (i.hasNext()) {
                            String prop = i.next();

                            // Each property value must itself be an object; the order follows the
                            // reply object's key iteration.
                            arr.put(data.getJSONObject(prop));
                        }
                        this.rows = arr;
                    }
                } else {
                    this.rows = ImageUtils.concatJsonArrays(rows, obj.getJSONArray(dataKey));
                    appended = true;
                }
                try {
                    totalCount = obj.getInt(totalCountKey);
                } catch (Exception exx) {
                    totalCount = this.rows.length();
                }
            }
        } catch (Exception e) {

            try{
                this.rows = new JSONArray();
                totalCount = 0;

            } catch (Exception ex){
            }
        }

        //put the extra rows before the loaded rows; an appended page follows rows that have them
        if (extraRows.size()>0 && !appended) {
            try {
                // Prepended on every response that replaced the rows, after totalCount is set.
                // With 10 parsed rows and 2 extra rows, rows holds 12 but totalCount stays 10.
                rows = concatRows(toJsonArray(extraRows), rows);
            }catch (Exception e){

            }
        }
        // Observers are notified before loading is cleared, so a loadPage call made from inside
        // onChanged is ignored.
        onChanged(res);

        loading = false;
    }
}
