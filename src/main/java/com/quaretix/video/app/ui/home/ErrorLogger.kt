/*
 * Shows a Throwable's message to the user, and ignores throwables whose message is null.
 */
package com.quaretix.video.app.ui.home

import com.quaretix.video.app.config.showMessage

import io.reactivex.functions.Consumer

/**
 * 出错时显示错误信息
 */
internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.message?.let { message ->
            showMessage(message)
        }
    }
}
