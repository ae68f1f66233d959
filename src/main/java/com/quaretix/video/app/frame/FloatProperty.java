/*
 * An event with a Float payload and codes 1 to 5. OPEN/OPEN_BLUR, APPLY/DONE and RESET/NONE are
 * alias pairs, while CHANGE (2) and CANCEL (4) have one name each.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FloatProperty extends ObservableProperty<Float> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int OPEN = VALUE_1;
    public static final int OPEN_BLUR = VALUE_1;
    public static final int CHANGE = VALUE_2;
    public static final int APPLY = VALUE_3;
    public static final int DONE = VALUE_3;
    public static final int CANCEL = VALUE_4;
    public static final int RESET = VALUE_5;
    public static final int NONE = VALUE_5;
    public static final Companion COMPANION = new Companion(null);

    public FloatProperty(int type) {
        super(type);
    }

    /**
     * Boxes the float with Float.valueOf, so getValue returns a Float; NaN is accepted because
     * only null is checked.
     */
    public FloatProperty(int type, float obj) {
        super(type, Float.valueOf(obj));
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
