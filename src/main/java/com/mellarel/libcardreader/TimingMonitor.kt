package com.mellarel.libcardreader

/**
 * Logs, when enabled, the time since the previous checkpoint and since the monitor was made.
 */
class TimingMonitor(private val name: String, private val enabled: Boolean, private val log: Logging) {
    private val start = System.nanoTime()
    private var last = start

    fun checkpoint(label: String) {
        if (!enabled) return
        val now = System.nanoTime()
        log.debug("$name: $label +${(now - last) / 1_000_000}ms (total ${(now - start) / 1_000_000}ms)")
        last = now
    }
}
