/*
 * Stand-in for Crashlytics/Fabric (discontinued): not the real library. It only takes the
 * start-up call; no crash reports are collected or sent.
 */
package io.fabric.sdk.android;

/**
 * A piece of the SDK that Fabric.with starts.
 */
public abstract class Kit {
}
