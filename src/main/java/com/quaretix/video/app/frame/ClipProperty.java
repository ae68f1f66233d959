/*
 * An event carrying a ClipSegment, which is a start, an end and the MediaItem they belong to. Its
 * codes run from 10 to 15, with OPEN and OPEN_TRIM sharing 10. The same numbers appear in other
 * event classes here: AnyProperty uses 10, and IntProperty uses 14 and 15. So a type value alone
 * does not pick out an event without knowing its class.
 */
package com.quaretix.video.app.frame;

import com.quaretix.media.model.MediaItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ClipProperty extends ObservableProperty<ClipProperty.ClipSegment> {

    public static final int VALUE_10 = 10;
    public static final int VALUE_11 = 11;
    public static final int VALUE_12 = 12;
    public static final int VALUE_13 = 13;
    public static final int VALUE_14 = 14;
    public static final int VALUE_15 = 15;
    public static final int OPEN = VALUE_10;
    public static final int OPEN_TRIM = VALUE_10;
    public static final int CHANGE = VALUE_11;
    public static final int APPLY = VALUE_12;
    public static final int CANCEL = VALUE_13;
    public static final int RESET = VALUE_14;
    public static final int OPEN_ELEMENT = VALUE_15;
    public static final Companion COMPANION = new Companion(null);

    public ClipProperty(int type) {
        super(type);
    }

    public ClipProperty(int type, ClipSegment obj) {
        super(type, obj);
    }

    /**
     * An immutable triple; start and end are stored as given, with no check on their order or
     * sign.
     */
    public static final class ClipSegment {
        private final int start;
        private final int end;
        private final MediaItem element;

        public final int getStart() {
            return this.start;
        }

        public final int getEnd() {
            return this.end;
        }

        public final MediaItem getElement() {
            return this.element;
        }

        /**
         * element must be non-null; start and end are plain ints and this class fixes no unit for
         * them.
         */
        public ClipSegment(int start, int end, MediaItem element) {
            Intrinsics.checkParameterIsNotNull(element, "element");
            this.start = start;
            this.end = end;
            this.element = element;
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Runs the same null check and builds a ClipSegment, e.g. create(0, 3000, item) gives
         * getStart() 0 and getEnd() 3000.
         */
        public final ClipSegment create(int start, int end, MediaItem element) {
            Intrinsics.checkParameterIsNotNull(element, "element");
            return new ClipSegment(start, end, element);
        }
    }
}
