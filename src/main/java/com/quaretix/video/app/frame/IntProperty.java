/*
 * An event with an Integer payload whose codes run from 14 to 17, each with two names:
 * OPEN/OPEN_FILTER 14, CHANGE/ACTION_SELECT 15, APPLY/ACTION_DONE 16, CANCEL/ACTION_CANCEL 17. The
 * values 14 and 15 overlap ClipProperty, where they mean RESET and OPEN_ELEMENT.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntProperty extends ObservableProperty<Integer> {

    public static final int VALUE_14 = 14;
    public static final int VALUE_15 = 15;
    public static final int VALUE_16 = 16;
    public static final int VALUE_17 = 17;
    public static final int OPEN = VALUE_14;
    public static final int OPEN_FILTER = VALUE_14;
    public static final int CHANGE = VALUE_15;
    public static final int ACTION_SELECT = VALUE_15;
    public static final int APPLY = VALUE_16;
    public static final int ACTION_DONE = VALUE_16;
    public static final int CANCEL = VALUE_17;
    public static final int ACTION_CANCEL = VALUE_17;
    public static final Companion COMPANION = new Companion(null);

    public IntProperty(int type) {
        super(type);
    }

    /**
     * The int is autoboxed, and any int value is stored.
     */
    public IntProperty(int type, int obj) {
        super(type, obj);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
