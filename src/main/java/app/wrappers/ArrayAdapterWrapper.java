package app.wrappers;

import android.widget.ArrayAdapter;

import app.adapters.AdapterWrapperBase;

/**
 * Wraps an ArrayAdapter; its add, clear and notifyDataSetChanged calls reach the list.
 */
public class ArrayAdapterWrapper extends AdapterWrapperBase {

    public ArrayAdapterWrapper(ArrayAdapter<?> adapter) {
        super(adapter);
    }
}
