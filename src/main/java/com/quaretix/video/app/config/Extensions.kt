package com.quaretix.video.app.config

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import com.quaretix.video.app.TheApplication
import com.quaretix.video.util.ScreenUtil

/**
 * Kotlin forms of the DimenUtils helpers.
 */

fun Int.string(): String = DimenUtils.getString(this)

fun Int.resString(): String = DimenUtils.getString(this)

fun Int.drawable(): Drawable = DimenUtils.getDrawable(this)

fun Int.dpToPx(): Int = DimenUtils.dpToPx(this)

fun Any.postEvent() = DimenUtils.postEvent(this)

fun showTip(msg: String, ctx: Context?, pos: Point) = DimenUtils.showTip(msg, ctx, pos)

fun showMessage(msg: String) = ScreenUtil.showToast(TheApplication.getInstance(), msg)

fun Int.showResMessage() = ScreenUtil.showToast(TheApplication.getInstance(), this)
