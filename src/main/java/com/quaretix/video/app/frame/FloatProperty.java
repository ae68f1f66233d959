package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Float value tagged with one of the VALUE_ type codes.
 */
public final class FloatProperty extends ObservableProperty<Float> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);

    public FloatProperty(int type) {
        super(type);
    }

    /**
     * The primitive is boxed before storage; reading always yields a non-null Float.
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
