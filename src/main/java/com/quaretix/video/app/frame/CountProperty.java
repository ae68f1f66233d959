/*
 * An event with an Integer payload and two codes, each with two names: SEEK_START and SCROLL_START
 * are 1, and SEEK_TO and SCROLL_END are 2.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CountProperty extends ObservableProperty<Integer> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int SEEK_START = VALUE_1;
    public static final int SCROLL_START = VALUE_1;
    public static final int SEEK_TO = VALUE_2;
    public static final int SCROLL_END = VALUE_2;
    public static final Companion COMPANION = new Companion(null);

    public CountProperty(int type) {
        super(type);
    }

    /**
     * The int is boxed to Integer on its way to ObservableProperty.
     */
    public CountProperty(int type, int obj) {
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
