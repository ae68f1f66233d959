/*
 * Stand-in for the Facebook SDK: not the real library. It keeps the SDK start-up and hands a
 * shared video to the Facebook app by intent when that app is installed.
 */
package com.facebook.share.model;

/**
 * Base of the content the share dialog can show.
 */
public abstract class ShareContent {
}
