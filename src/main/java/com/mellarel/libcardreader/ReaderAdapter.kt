/*
 * Contract for card readers: one call reports the card's family and another reads its data, each
 * result delivered through an RxJava Observable.
 */
package com.mellarel.libcardreader

import rx.Observable

interface ReaderAdapter {
    fun detectFamily(log: Logging): Observable<CardFamily>
    fun read(
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        family: CardFamily?,
        forceCardType: Int?,
        facilityCodes: List<Int>?,
        enabledCardTypes: Int,
        log: Logging,
        logTiming: Boolean = false
    ): Observable<CardDataExtended>
}
