/*
 * Publishes snackbar messages through one state flow that a collector reads and then clears by
 * calling consume with the shown sequence.
 */
package com.galtedex.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 全局轻量 Snackbar 触发。
 *
 * 用一个 sequence 递增来确保每次调用都能触发消息消费，避免重复字符串被 collect 合并。
 */
object SnackbarController {
    private var seq: Long = 0
    private val _events = MutableStateFlow<Event?>(null)
    internal val events: StateFlow<Event?> = _events

    data class Event(val seq: Long, val message: String)

    fun show(message: String) {
        seq += 1
        _events.value = Event(seq, message)
    }

    /** 消费一次后外部 reset，避免重复触发。 */
    fun consume(shownSeq: Long) {
        // Clears only when the shown event is still current, so a newer message posted meanwhile
        // stays pending.
        if (_events.value?.seq == shownSeq) _events.value = null
    }
}
