/*
 * Adapts an Android IsoDep tag connection to the library's reader interfaces, so PIV and DESFire
 * code sends raw frames through one transceive call. detectFamily and read both start with
 * inferCardType. read then dispatches to PIV.readCard or Desfire.readCard through an Rx
 * subscriber. detectFamily probes a DESFire card with an SMB application select to choose SMB or
 * ENTERPRISE.
 */
package com.mellarel.libcardreader

import android.nfc.tech.IsoDep
import java.io.IOException
import rx.Observable

/**
 * exchangeDesfire and iso14443aExchange return the tag's reply unchanged; only iso7618Exchange
 * splits off the status words.
 */
class AndroidNfcIsoDepReader(val isoDep: IsoDep, val log: Logging) : ReaderInterfaceIso14443a, ReaderInterfaceIso7618, ReaderAdapter, DesfireReaderAdapter {
    override fun exchangeDesfire(data: ByteArray): ByteArray {
        return isoDep.transceive(data)
    }

    @Throws(IOException::class)
    override fun iso14443aExchange(data: ByteArray): ByteArray {
        return isoDep.transceive(data)
    }

    fun getHistoricalBytes(): ByteArray {
        return isoDep.historicalBytes
    }

    @Throws(ReaderError::class, IOException::class)
    override fun iso7618Exchange(apdu: ByteArray): ReaderIso7618Response {
        log.debug("AndroidNfcIso7618Exchange sending command=${apdu.toHexString()}")
        val response = isoDep.transceive(apdu)
        // The last two bytes are SW1 and SW2, so a shorter reply is a protocol error; a reply 01
        // 02 90 00 gives data 01 02, sw1 0x90, sw2 0x00.
        if (response.size < 2) {
            throw ReaderError(ReaderError.Code.PIV_PROTOCOL_ERROR)
        }
        val returnedResponse = ReaderIso7618Response(
            response.sliceArray(0 until response.size - 2),
            response[response.size - 2],
            response[response.size - 1]
        )
        log.debug("AndroidNfcIso7618Exchange returning sw1=${returnedResponse.sw1.toUnsignedInt()}, sw2=${returnedResponse.sw2.toUnsignedInt()}, responseData=${returnedResponse.responseData.toHexString()}")

        return returnedResponse
    }

    /**
     * A non-null forced type is returned as is. Otherwise, if historical bytes need checking, a
     * non-zero inferred type is returned. A zero result falls back to PIV when PIV is enabled and
     * to DESFire when not, and any exception gives DESFire. With no check needed, the combined
     * PIV-or-DESFire mask is returned.
     */
    private fun inferCardType(forceCardType: Int?, enabledCardTypes: Int): Int {
        var cardType = CardType.PIV
        return if (forceCardType != null) {
            cardType = forceCardType
            log.verbose("forced card type as $cardType")
            cardType
        } else {
            if (ReaderUtil.needToCheckHistoricalBytes(CardType.PIV or CardType.MIFARE_DESFIRE)) {
                try {
                    val historicalBytes = getHistoricalBytes()
                    val inferredCardType = ReaderUtil.inferCardTypeFromHistoricalBytes(historicalBytes)
                    log.verbose("inferred card type from ATS as [${inferredCardType}]")
                    if (inferredCardType != 0) {
                        return inferredCardType
                    }
                    if (enabledCardTypes and CardType.PIV != 0) {
                        log.verbose("piv enabled; assuming PIV card")
                        cardType
                    } else {
                        log.verbose("piv not enabled; assuming desfire card")
                        CardType.MIFARE_DESFIRE
                    }
                } catch (e: Exception) {
                    CardType.MIFARE_DESFIRE
                }
            } else {
                // read ANDs this with enabledCardTypes, so with enabledCardTypes equal to
                // CardType.PIV the result is exactly PIV.
                CardType.PIV or CardType.MIFARE_DESFIRE
            }
        }
    }

    override fun detectFamily(log: Logging): Observable<CardFamily> {
        // defer runs the inference and the select on each subscription, not when detectFamily is
        // called.
        return Observable.defer<CardFamily> {
            val forceCardType: Int? = null
            if (inferCardType(forceCardType, CardType.DEFAULT_CARD_TYPES) == CardType.MIFARE_DESFIRE) {
                try {
                    /* attempt an SMB application select, as if this fails then we will need to read via enterprise */
                    Desfire.selectApplication(this, Desfire.AppId.SMB_DIR_APPID, log)
                    Observable.just(CardFamily.SMB)
                } catch (e: ReaderError) {
                    Observable.just(CardFamily.ENTERPRISE)
                }
            } else {
                /* assume not SMB if we can't clearly identify that it is a desfire card from historical bytes */
                Observable.just(CardFamily.ENTERPRISE)
            }
        }
    }

    override fun read(
            serialNumber: ByteArray,
            keyProvider: ReaderKeyProvider,
            family: CardFamily?,
            forceCardType: Int?,
            facilityCodes: List<Int>?,
            enabledCardTypes: Int,
            log: Logging,
            logTiming: Boolean
    ): Observable<CardDataExtended> {
        return Observable.unsafeCreate<CardDataExtended> { subscriber ->
            val t = TimingMonitor("cardTimings", logTiming, log)
            t.checkpoint("initial")

            val inferredCardType = inferCardType(forceCardType, enabledCardTypes)
            // Masking drops types that are not enabled; if none of the inferred bits are enabled
            // the value is 0 and the else branch reports INVALID_CARD.
            val cardType = enabledCardTypes and inferredCardType
            // Extended-length APDUs are offered only when the type was inferred as exactly PIV and
            // the tag supports them.
            val pivCardCapabilities = if (inferredCardType == CardType.PIV && isoDep.isExtendedLengthApduSupported) {
                PIV.CARD_CAPABILITY_EXTENDED_LENGTH_APDU
            } else {
                PIV.CARD_CAPABILITY_NONE
            }
            when (cardType) {
                CardType.PIV -> {
                    val response = PIV.readCard(
                            this /* iso7618Adapter */,
                            serialNumber,
                            pivCardCapabilities,
                            true /* selectApplication */,
                            true /* forceChuid */,
                            true /* fascnOnly */,
                            t,
                            log)
                    subscriber.onNext(response)
                    subscriber.onCompleted()
                }

                CardType.MIFARE_DESFIRE -> {
                    // Adding the inner subscription ties it to the outer subscriber, so
                    // unsubscribing also cancels the DESFire read, whose events pass straight to
                    // the outer subscriber.
                    subscriber.add(
                            Desfire.readCard(this /* desfireReaderAdapter */, family, serialNumber, keyProvider, facilityCodes, t, log)
                                    .subscribe(subscriber))
                }

                else -> {
                    subscriber.onError(ReaderError(ReaderError.Code.INVALID_CARD))
                }
            }
        }
    }

}
