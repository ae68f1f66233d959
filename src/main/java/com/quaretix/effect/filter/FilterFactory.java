package com.quaretix.effect.filter;

import android.content.Context;

/**
 * Makes the filter the renderer draws through. One VideoFilter serves every id: the look of an id
 * comes from the FilterConfig the renderer sets on it (none for the original, id 1).
 */
public class FilterFactory {

    private FilterFactory() {
    }

    public static VideoFilter create(Context context, int filterId) {
        return new VideoFilter();
    }
}
