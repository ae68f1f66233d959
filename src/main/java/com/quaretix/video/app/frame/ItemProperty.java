/*
 * An event carrying a MediaItem, with codes 1 to 5 that each have two names; for example, SELECT
 * and ACTION_SELECT are both 2.
 */
package com.quaretix.video.app.frame;

import com.quaretix.media.model.MediaItem;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ItemProperty extends ObservableProperty<MediaItem> {

    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int OPEN = VALUE_1;
    public static final int OPEN_MUSIC = VALUE_1;
    public static final int SELECT = VALUE_2;
    public static final int ACTION_SELECT = VALUE_2;
    public static final int APPLY = VALUE_3;
    public static final int ACTION_DONE = VALUE_3;
    public static final int CANCEL = VALUE_4;
    public static final int ACTION_CANCEL = VALUE_4;
    // The leading "no music" entry: it removes the music and closes the tool.
    public static final int REMOVE = VALUE_5;
    public static final int ACTION_PICK = VALUE_5;
    public static final Companion COMPANION = new Companion(null);

    /**
     * No item is stored, and getValue throws until setValue supplies one, so this form suits codes
     * that carry no item.
     */
    public ItemProperty(int type) {
        super(type);
    }

    /**
     * The item must be non-null, so an event without an item has to be built with the one-argument
     * constructor.
     */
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
