/*
 * Implements ItemType by reporting a layout id as the view type and forwarding bind to a Kotlin
 * function of the item and its position.
 */
package com.quaretix.video.app.frame;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public class LayoutBinder<T> implements ItemType<T> {

    private final int layoutId;
    private final Function2<T, Integer, Unit> binder;

    public LayoutBinder(int layoutId, Function2<? super T, ? super Integer, Unit> binder) {
        Intrinsics.checkParameterIsNotNull(binder, "binder");
        this.layoutId = layoutId;
        // The unchecked cast drops the wildcards; calls stay type-correct because the function
        // only ever receives a T and an Integer.
        this.binder = (Function2<T, Integer, Unit>) binder;
    }

    @Override
    public int getViewType() {
        return layoutId;
    }

    @Override
    public void bind(T item, int position) {
        binder.invoke(item, position);
    }
}
