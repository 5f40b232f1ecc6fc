package com.mellarel.libcardreader

/**
 * The logger the card reader library writes to; the host app supplies it.
 */
interface Logging {
    fun error(msg: String)
    fun warn(msg: String)
    fun info(msg: String)
    fun debug(msg: String)
    fun verbose(msg: String)
}
