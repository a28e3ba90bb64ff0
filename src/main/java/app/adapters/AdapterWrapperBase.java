package app.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A list adapter that hands every call to the adapter it wraps. Changes in the wrapped adapter
 * are passed on to this one, so the list it is set on refreshes.
 */
public abstract class AdapterWrapperBase extends BaseAdapter {
    protected final ListAdapter wrapped;
    protected AbsListView listView;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    protected AdapterWrapperBase(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(observer);
    }

    /**
     * Keeps the list this wrapper serves; the caller still sets the wrapper as its adapter.
     */
    public void attachTo(AbsListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }
}
