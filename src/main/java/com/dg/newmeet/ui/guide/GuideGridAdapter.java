/*
 * Backs the guide grids by drawing one cell per image id, with the label at the same index, and
 * keeping a parallel array of selection flags. Fragments change the flags through selectOnly for a
 * single choice or toggleSelection for multiple choices. Both call notifyDataSetChanged, so
 * getView redraws every cell's border and check icon. hasSelection and getSelectedFlags read the
 * same array when the user continues.
 */
package com.dg.newmeet.ui.guide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.videochat.livechat.wemeet.R;

public class GuideGridAdapter extends BaseAdapter {
    private Context context;
    private Integer[] imageIds;
    private String[] labels;
    private boolean[] selectedFlags;

    public GuideGridAdapter(Integer[] imageIds, String[] labels, Context context) {
        this.imageIds = imageIds;
        this.labels = labels;
        // The flag array is sized from imageIds, so labels needs at least as many entries or
        // getView throws on the missing index.
        selectedFlags = new boolean[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            selectedFlags[i] = false;
        }
        this.context = context;
    }

    /**
     * Wraps the resource image in a one-layer LayerDrawable with all four insets set to zero.
     */
    private LayerDrawable createLayerDrawable(int index) {
        Drawable[] layers = new Drawable[1];

        layers[0] = context.getResources().getDrawable(imageIds[index]);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);

        return layerDrawable;
    }

    public void toggleSelection(int index) {
        selectedFlags[index] = !selectedFlags[index];
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own array, not a copy, so callers read the live state and any write
     * they make shows on the next redraw.
     */
    public boolean[] getSelectedFlags() {
        return selectedFlags;
    }

    public void selectOnly(int index) {
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = false;
        }
        // Every flag is cleared first so that at most one cell stays selected; an out-of-range
        // index throws only after the clearing.
        selectedFlags[index] = true;
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        for (boolean selectedFlag : selectedFlags) {
            if (selectedFlag) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the drawable resource id, so parent.getItemAtPosition(...).toString() yields
        // that id as text, not the label.
        return imageIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.guide_item, null);

            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.image);
            holder.titleView = convertView.findViewById(R.id.title);
            holder.selectedIconView = convertView.findViewById(R.id.selected_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView imageView = holder.imageView;
        ImageView selectedIconView = holder.selectedIconView;

        imageView.setImageDrawable(createLayerDrawable(position));
        holder.titleView.setText(labels[position]);

        // Both branches set the background and the icon, because a recycled convertView may still
        // show another cell's selected state.
        if (selectedFlags[position]) {
            imageView.setBackground(context.getResources().getDrawable(R.drawable.meet_guide_image_border));

            selectedIconView.setVisibility(View.VISIBLE);
        } else {
            imageView.setBackground(null);
            selectedIconView.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView titleView;
        ImageView selectedIconView;
    }
}
