/*
 * Array adapter that draws each label with the spinner_text_view layout, an optional image from an
 * ImageBinder, and a distinct colour for the one selected position. Recycled rows keep their views
 * in a ViewHolder tag. setSelectedPosition triggers a redraw so the highlight follows the
 * selection.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mireno.R;

public class TextSpinnerAdapter extends ArrayAdapter<String> {
    private ImageBinder imageBinder;
    /**
     * -1 matches no position, so no row is highlighted until a selection is set.
     */
    private int selectedPosition = -1;
    private ItemLookup itemProvider;

    public interface ImageBinder {
        void bindImage(int position, ImageView imageView);
    }

    public interface ItemLookup {
        String itemAt(int index);
    }
    public TextSpinnerAdapter(Context context, int textViewResourceId,
                              String[] objects, ImageBinder imageBinder) {
        super(context, textViewResourceId, objects);
        this.imageBinder = imageBinder;
        initialize();
    }

    @Override
    public String getItem(int pos){
        // When an ItemLookup is set it supplies every label, bypassing the array.
        if (this.itemProvider !=null)
            return itemProvider.itemAt(pos);
        else
            return super.getItem(pos);
    }

    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    private void initialize() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
        	// The context must be an Activity for the cast that reaches its layout inflater.
        	convertView = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.spinner_text_view, parent, false);           

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.spinnerText);
            holder.icon = (ImageView) convertView.findViewById(R.id.spinnerImage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        
        holder.label.setText(getItem(position));
        // Without a binder the icon is cleared so a recycled row doesn't keep an earlier image.
        if (imageBinder != null)
            imageBinder.bindImage(position, holder.icon);
        else
            holder.icon.setImageDrawable(null);
        
        if (position == this.selectedPosition)
            holder.label.setTextColor(ContextCompat.getColor(this.getContext(), R.color.spinnerActiveColor));
        else
            holder.label.setTextColor(ContextCompat.getColor(this.getContext(), R.color.spinnerColor));

        return convertView;
    }


    static class ViewHolder {
        protected TextView label;
        protected ImageView icon;
        protected int position;
    }
}
