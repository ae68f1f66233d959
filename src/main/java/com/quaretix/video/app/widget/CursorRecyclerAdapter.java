package com.quaretix.video.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over a Cursor: one item per row. The cursor is moved to the row before
 * {@link #bind} is called. Closing the cursor is left to the owner.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Context context;
    private final Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public Context getContext() {
        return context;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public abstract VH createHolder(ViewGroup parent, int viewType);

    public abstract void bind(VH holder, Cursor cursor);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor.moveToPosition(position)) {
            bind(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }
}
