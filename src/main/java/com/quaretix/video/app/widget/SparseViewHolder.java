package com.quaretix.video.app.widget;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * ViewHolder that looks up child views by id once and keeps them in a SparseArray.
 */
public class SparseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public SparseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns the child view with the given id (or the item view itself when it has that id),
     * or null when there is none.
     */
    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) getView(id);
    }
}
