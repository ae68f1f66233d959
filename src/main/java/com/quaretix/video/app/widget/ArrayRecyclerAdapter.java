package com.quaretix.video.app.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over a list owned by the caller: the list is kept by reference, so items
 * the caller adds after construction are shown too. The changing methods notify the view.
 */
public abstract class ArrayRecyclerAdapter<T> extends RecyclerView.Adapter<SparseViewHolder> {
    protected final LayoutInflater inflater;
    private final List<T> objects;

    public ArrayRecyclerAdapter(Context context, List<T> objects) {
        this.inflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public void addItem(T item, int position) {
        objects.add(position, item);
        notifyItemInserted(position);
    }

    public T removeItem(int position) {
        T item = objects.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void swapItems(int from, int to) {
        Collections.swap(objects, from, to);
        notifyItemMoved(from, to);
    }

    public void clear() {
        objects.clear();
        notifyDataSetChanged();
    }
}
