package app.config;

//Receives refresh and change events from a PagedJsonSource.
public interface DataObserver {
    /**
     * Called by PagedJsonSource before a request is sent. onChanged follows with the raw response
     * text.
     */
    public void onRefresh();
    public void onChanged(String json);
}
