/*
 * Stand-in for the Facebook SDK: not the real library. It keeps the SDK start-up and hands a
 * shared video to the Facebook app by intent when that app is installed.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
