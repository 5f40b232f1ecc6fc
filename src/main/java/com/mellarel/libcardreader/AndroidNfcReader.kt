package com.mellarel.libcardreader

import rx.Observable

/**
 * Reads a mifare classic card.
 *
 * @receiver ReaderInterfaceMifare
 * @param serialNumber card serial number
 * @param keyProvider key provider that provides the key to use.
 * @param facilityCodes list of facility codes to read data from
 * @param allowSectorScan boolean indicating whether the scan can use the sector scan method
 * @param log logging provider
 * @param logTiming boolean indicating whether the timings should be logged
 * @return the read card data
 */
fun ReaderInterfaceMifare.readHighFrequency(serialNumber: ByteArray, keyProvider: ReaderKeyProvider, facilityCodes: List<Int>?, allowSectorScan: Boolean, log: Logging, logTiming: Boolean = false): Observable<CardDataExtended> {
  // The read only starts on subscription. The classic-card read emits straight into this
  // subscriber, so its values, completion and errors pass through unchanged.
  return Observable.unsafeCreate { subscriber ->
    // Start timing monitoring
    val t = TimingMonitor("cardTimings", logTiming, log)
    t.checkpoint("initial")

    Mifare.readClassicCard(this, serialNumber, keyProvider, facilityCodes, allowSectorScan, t, log).subscribe(subscriber)
  }
}
