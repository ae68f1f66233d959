/*
 * An event made of an int type code and a non-null payload of any kind, built on
 * ObservableProperty. The ten VALUE constants define the codes 1 to 10. Every code except 4 has
 * two names, so a test for one name also matches the other: OPEN and LONG_PRESS are both 1, and
 * SELECTION_CANCELED and BACK_AND_PLAY are both 10.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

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

    // Receiver names (EditMainActivity, FrameStripFragment) and poster names share the codes.
    public static final int OPEN = VALUE_1;
    public static final int LONG_PRESS = VALUE_1;
    public static final int ORDER_CHANGED = VALUE_2;
    public static final int DONE = VALUE_2;
    public static final int LIST_CHANGED = VALUE_3;
    public static final int CANCEL = VALUE_3;
    public static final int SELECT = VALUE_4;
    public static final int PAUSE = VALUE_5;
    public static final int DRAG_START = VALUE_5;
    public static final int UPDATE = VALUE_6;
    public static final int VIDEO_ADDED = VALUE_6;
    public static final int DELETE = VALUE_7;
    public static final int SORTED = VALUE_7;
    public static final int MENU = VALUE_8;
    public static final int FRAME_SELECTED = VALUE_8;
    public static final int BACK = VALUE_9;
    public static final int SELECTION_RESET = VALUE_9;
    public static final int BACK_AND_PLAY = VALUE_10;
    public static final int SELECTION_CANCELED = VALUE_10;
    public static final Companion COMPANION = new Companion(null);

    /**
     * Leaves the payload unset, and getValue throws IllegalStateException until setValue has been
     * called, because the store is a Kotlin notNull delegate.
     */
    public AnyProperty(int type) {
        super(type);
    }

    /**
     * Stores obj straight away; a null obj is rejected by the not-null check in
     * ObservableProperty.
     */
    public AnyProperty(int type, Object obj) {
        super(type, obj);
    }

    /**
     * Has no members; the marker constructor ignores its argument and calls the private one, which
     * is how the COMPANION field gets built.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
