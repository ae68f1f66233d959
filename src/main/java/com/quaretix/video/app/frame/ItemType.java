/*
 * Pairs an int view type with a bind(item, position) callback.
 */
package com.quaretix.video.app.frame;

public interface ItemType<T> {

    int getViewType();

    void bind(T item, int position);
}
