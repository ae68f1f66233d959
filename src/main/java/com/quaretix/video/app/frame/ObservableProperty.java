/*
 * Base of the event classes: an int type fixed at construction, plus a payload kept in a Kotlin
 * Delegates.notNull store. setValue, getValue and getData all reach that store through the
 * reflective property handle. Reading the payload before any value is set throws
 * IllegalStateException.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public abstract class ObservableProperty<T> {

    private final ReadWriteProperty storage;
    private int type;
    // Reflective handle of the delegated "obj" property.
    private static final KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ObservableProperty.class), "obj", "getObj()Ljava/lang/Object;"))};

    /**
     * Creates an empty store; the payload stays unset until setValue is called.
     */
    public ObservableProperty(int type) {
        this.storage = Delegates.INSTANCE.notNull();
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public ObservableProperty(int type, T obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        this.storage = Delegates.INSTANCE.notNull();
        this.type = type;
        // setValue must come after the store is created, since it writes into storage.
        setValue(obj);
    }

    public final void setValue(T value) {
        // Null is rejected here, so the store never holds null; each later call replaces the
        // payload.
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.storage.setValue(this, delegates[0], value);
    }

    public final T getValue() {
        // The store returns Object, and the unchecked cast to T relies on setValue being the only
        // writer.
        return (T) this.storage.getValue(this, delegates[0]);
    }

    /**
     * Same as getValue; Kotlin callers read it as {@code event.data}.
     */
    public final T getData() {
        return getValue();
    }
}
