package com.quaretix.video.app;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The app keeps EventBus's default bus and ButterKnife's click debounce for its whole process; a
 * test that ends before the debounce is lifted, or with screens still subscribed, would leave them
 * to the next test. Each test class calls reset() before it starts its screens.
 */
final class TestStatics {
    private TestStatics() {
    }

    static void reset() {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
