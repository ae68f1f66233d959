package com.quaretix.video.app.frame;

import com.quaretix.media.engine.MediaItem;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * MediaItem value tagged with type codes 1 to 5; a null item is rejected when set.
 */
public final class ItemProperty extends ObservableProperty<MediaItem> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);

    public ItemProperty(int type) {
        super(type);
    }

    public ItemProperty(int type, MediaItem obj) {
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
