/*
 * Holds a non-null save path that is checked at construction and has no setter.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.Intrinsics;

public final class OutputConfig {

    private String savePath;

    public final String getSavePath() {
        return this.savePath;
    }

    public OutputConfig(String savePath) {
        Intrinsics.checkParameterIsNotNull(savePath, "savePath");
        this.savePath = savePath;
    }
}
