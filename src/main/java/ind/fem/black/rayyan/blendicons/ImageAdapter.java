package ind.fem.black.rayyan.blendicons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Icons in a list, the selected row highlighted.
 */
public class ImageAdapter extends ArrayAdapter<Drawable> {
    private int selectedPosition = -1;

    public ImageAdapter(Context context, int resource, List<Drawable> icons) {
        super(context, resource, icons);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.icon, parent, false);
        ((ImageView) view.findViewById(R.id.icon_img)).setImageDrawable(getItem(position));
        view.setBackgroundColor(position == selectedPosition ? getContext().getResources().getColor(R.color.selected_row) : Color.TRANSPARENT);
        return view;
    }
}
