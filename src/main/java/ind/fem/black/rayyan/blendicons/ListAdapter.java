package ind.fem.black.rayyan.blendicons;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Filter names in a list, the selected row highlighted.
 */
public class ListAdapter extends ArrayAdapter<String> {
    private int selectedPosition = -1;

    public ListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(position == selectedPosition ? getContext().getResources().getColor(R.color.selected_row) : Color.TRANSPARENT);
        return view;
    }
}
