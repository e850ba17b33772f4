/*
 * Generic RecyclerView adapter base that owns a list of items and forwards item clicks and long
 * clicks to optional listeners. Subclasses supply the view holders and binding. Each mutation
 * method changes the list and then notifies RecyclerView: inserts of a single item at either end
 * use a targeted insert notification, and every other change uses a full refresh.
 */
package com.dg.newmeet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View itemView, int position);
    }

    /**
     * An inner class, so its click handlers read the adapter's listener fields at click time, and
     * a listener set after holders exist still takes effect. getAdapterPosition can be
     * RecyclerView.NO_POSITION (-1) while an item is being removed, and that value is passed on
     * unchanged.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View itemView) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(itemView, getAdapterPosition());
                    }
                    // Returning false leaves the long press unconsumed. When the finger lifts, the
                    // view then also performs a normal click, so the click listener fires as well.
                    return false;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }

    protected LayoutInflater inflater;
    protected Context context;

    /**
     * Created empty in the constructor and handed out as is by getItems, so any change made
     * through that reference needs a matching notify call.
     */
    protected List<T> items;

    /**
     * Item Click Listener
     */
    protected OnItemClickListener itemClickListener;

    /**
     * Item Long Click Listener
     */
    protected OnItemLongClickListener itemLongClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<T>();
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addItemAtFirst(T item) {
        items.add(0, item);
        notifyItemInserted(0);
    }

    public void appendItems(List<T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, which a subclass could assign through this protected field.
        return items != null ? items.size() : 0;
    }

    public void addItemAtLast(T item) {
        // getItemCount() equals the list size here, so the item is appended; notifyItemInserted then gets its new
        // index, the size minus one.
        items.add(getItemCount(), item);
        notifyItemInserted(getItemCount() - 1);
    }

    public void prependItems(List<T> newItems) {
        items.addAll(0, newItems);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first element equal to item. If nothing matches, the list is unchanged but
     * a full refresh still runs.
     */
    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Inserting at index 0 of the just-cleared list leaves exactly newItems, in their order,
     * followed by one full refresh.
     */
    public void replaceItems(List<T> newItems) {
        items.clear();
        prependItems(newItems);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size - 1, including
     * NO_POSITION.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }
}
