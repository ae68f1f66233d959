/*
 * An event with an Integer payload and codes 1 to 4. OPEN and OPEN_FIT share 1, APPLY and DONE
 * share 3, and CHANGE (2) and CANCEL (4) have one name each.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StatusProperty extends ObservableProperty<Integer> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int OPEN = VALUE_1;
    public static final int OPEN_FIT = VALUE_1;
    public static final int CHANGE = VALUE_2;
    public static final int APPLY = VALUE_3;
    public static final int DONE = VALUE_3;
    public static final int CANCEL = VALUE_4;
    public static final Companion COMPANION = new Companion(null);

    public StatusProperty(int type) {
        super(type);
    }

    /**
     * Autoboxes the int and stores any value without a range check.
     */
    public StatusProperty(int type, int obj) {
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
