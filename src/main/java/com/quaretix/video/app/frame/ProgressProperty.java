/*
 * An event carrying a ProgressValue, which is a float progress paired with an int index, under
 * codes 0 (PROGRESS), 1 (END) and 2 (RESET). ProgressValue has value-based equals, hashCode and
 * toString, so two values with equal fields behave as the same value in sets and maps.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ProgressProperty extends ObservableProperty<ProgressProperty.ProgressValue> {

    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int PROGRESS = VALUE_0;
    public static final int END = VALUE_1;
    public static final int RESET = VALUE_2;
    public static final Companion COMPANION = new Companion(null);

    public ProgressProperty(int type) {
        super(type);
    }

    public ProgressProperty(int type, ProgressValue obj) {
        super(type, obj);
    }

    /**
     * index has no getter; it can only be seen through equals, hashCode and toString.
     */
    public static final class ProgressValue {
        private final float progress;
        private final int index;

        public final float getProgress() {
            return this.progress;
        }

        public ProgressValue(float progress, int index) {
            this.progress = progress;
            this.index = index;
        }

        @Override
        public String toString() {
            return "ProgressValue(progress=" + this.progress + ", index=" + this.index + ")";
        }

        @Override
        public int hashCode() {
            // Multiplies the float's bit pattern by 31 and adds index, with int overflow wrapping.
            // Values that are equal under equals have equal bits, so they always get the same
            // hash.
            return Float.floatToIntBits(this.progress) * 31 + this.index;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof ProgressProperty.ProgressValue) {
                    ProgressProperty.ProgressValue other = (ProgressProperty.ProgressValue) o;
                    // Float.compare treats NaN as equal to itself and 0.0f as different from
                    // -0.0f, which keeps equals consistent with the bit-based hashCode.
                    if (Float.compare(this.progress, other.progress) == 0 && this.index == other.index) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
