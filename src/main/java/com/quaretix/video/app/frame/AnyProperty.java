package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Untyped value tagged with codes 1 to 10; readers must cast it to the type their code expects.
 */
public final class AnyProperty extends ObservableProperty<Object> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;
    public static final int VALUE_7 = 7;
    public static final int VALUE_8 = 8;
    public static final int VALUE_9 = 9;
    public static final int VALUE_10 = 10;
    public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);

    public AnyProperty(int type) {
        super(type);
    }

    public AnyProperty(int type, Object obj) {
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
