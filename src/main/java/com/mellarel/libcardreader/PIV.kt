package com.mellarel.libcardreader

import java.util.UUID

object PIV {
    fun readCard(
        reader: ReaderInterfaceIso7618,
        serialNumber: ByteArray,
        capabilities: Int,
        selectApplication: Boolean,
        forceChuid: Boolean,
        fascnOnly: Boolean,
        timing: TimingMonitor,
        log: Logging
    ): CardDataExtended {
        timing.checkpoint("beginPiv capabilities=$capabilities")
        try {
            if (selectApplication) {
                selectApplication(reader, log)
                timing.checkpoint("selected application")
            }

            if (forceChuid) {
                val cardData = readCHUID(reader, capabilities, fascnOnly, log)
                timing.checkpoint("read CHUID")

                val pivCardData = extractFASCNAndExpiry(cardData)
                log.debug("read PIV card CHUID: fascn= ${pivCardData.fascn}")

                return CardDataExtended(
                    serialNumber = serialNumber,
                    cardData = CardData.Piv(pivCardData),
                    selectedDbFormat = 32,
                    cardTraits = CardTraits()
                )
            } else {
                throw FatalError("cak authentication not implemented")
            }
        } catch (e: Exception) {
            return CardDataExtended(
                serialNumber = serialNumber,
                cardData = CardData.Error(e),
                selectedDbFormat = 32,
                cardTraits = CardTraits()
            )
        }
    }

    fun selectApplication(reader: ReaderInterfaceIso7618, log: Logging) {
        // SELECT by AID of the PIV card application (NIST SP 800-73)
        val header = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00)
        val aid = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00)
        val response = exchangeChained(reader, header, aid, log)
        log.verbose("pivSelectApplication response was ${response.toHexString()}")
    }

    fun readCHUID(reader: ReaderInterfaceIso7618, capabilities: Int, fascnOnly: Boolean, log: Logging): ByteArray {
        // GET DATA of the CHUID object (tag list 5C 03 5FC102)
        val header = byteArrayOf(0x00, 0xCB.toByte(), 0x3F, 0xFF.toByte())
        val sendData= byteArrayOf(0x5C, 0x03, 0x5F, 0xC1.toByte(), 0x02)
        val readData: ByteArray
        if (fascnOnly) {
            readData = exchangeChained(reader, header, sendData, log, ::hasFASCNAndExpiry)
        } else {
            readData = exchangeChained(reader, header, sendData, log)
        }
        return readData
    }

    // exchangeChained() takes care of - potentially - multiple APDU exchanges.
    // After the first exchange, a GET RESPONSE APDU is sent for each further part while sw1 is 0x61, until sw1 is 0x90.
    // The loop is not intended to terminate early, but to give the caller a chance to bail early.
    fun exchangeChained(reader: ReaderInterfaceIso7618, header: ByteArray, sendData: ByteArray, log: Logging, enoughCallback: ((readData: ByteArray) -> Boolean)? = null): ByteArray{
        val firstCmdApdu = header + byteArrayOf(sendData.size.toByte()) + sendData + byteArrayOf(0)
        val (readData, sw1, sw2) = reader.iso7618Exchange(firstCmdApdu) // starts the chain
        var totalReadData = readData.clone()
        var remaining = sw2
        if (sw1 == 0x90.toByte()) {
            return totalReadData // chain is over
        }
        if (enoughCallback != null && enoughCallback(totalReadData)) {
            return totalReadData
        }
        var readAll = false
        while(!readAll) {
            // request the next part of the chain with GET RESPONSE for the bytes the card has left
            val (readData, sw1, sw2) = reader.iso7618Exchange(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, remaining))
            remaining = sw2
            if (sw1 == 0x90.toByte()) {
                readAll = true
            } else if (sw1 != 0x61.toByte()) {
                throw PivReadError.DataObjectMissing()
            }
            totalReadData += readData
            if (!readAll && enoughCallback != null && enoughCallback(totalReadData)) {
                readAll = true
            }
        }
        return totalReadData
    }

    fun hasFASCNAndExpiry(buffer: ByteArray): Boolean {
        val outer = parseCardTLVHeader(buffer) ?: return false
        var index = 0
        if (outer.tagNumber != 0x53) {
            return false // does not look like PIV TLV at all
        }

        index += outer.headerLength
        var hasFascn = false
        var hasExpiry = false
        var hasGuid = false
        var isPivI = false
        do {
            val inner = parseCardTLVHeader(buffer.sliceArray(index until buffer.size)) ?: return false

            if (!inner.isValueAvailable) {
                // We have an incomplete data item, which we may be waiting for at the cliff edge between passes
                return false
            }
            index += inner.headerLength

            if (inner.tagNumber == PivDataTags.CHUID_TAG_FASCN) {
                // examine if we have a valid PIV card
                hasFascn = true
                val fascn25 =
                    try {
                        expandFascn32(buffer.sliceArray(index until (index + inner.valueLength)))
                    } catch (e: Exception) {
                        // parse failure means that we cannot continue reading
                        return false
                    }
                if (fascn25.startsWith(PIVI_FASCN32_PREFIX)) {
                    isPivI = true
                }
            } else if (inner.tagNumber == PivDataTags.CHUID_TAG_GUID) {
                hasGuid = true
            } else if (inner.tagNumber == PivDataTags.CHUID_TAG_RFU_EXPIRATION) {
                hasExpiry = true
            }
            index += inner.valueLength
        } while (!hasFascn || !hasExpiry || (isPivI && !hasGuid))

        return true
    }

    fun parseCardTLVHeader(data: ByteArray, startIndex: Int = 0): CardTlvHeader? {
        if (data.isEmpty()) {
            return null // caller expects us to return null for incomplete data
        }

        val tagFirstByte: Int = data[startIndex + 0].toInt()
        var index = 0
        if ((tagFirstByte and 0x1f) == 0x1f) {
            // multi-byte tag
            do {
                // continue increasing index while number has extra bits set
                index++
                if (index >= data.size) {
                    return null // not enough data to read byte
                }
            } while ((data[startIndex + index].toInt() and 0x80) != 0)
        }
        index++

        if (data.size < index + 1) {
            return null // not enough data to read byte
        }
        var lengthValue = data[startIndex + index].toInt()
        index++

        if ((lengthValue and 0x80) != 0) {
            val numberOfLengthBytes = lengthValue and 0x7f
            // long form: the length is held in the following bytes
            lengthValue = 0
            var lengthByteCount = 0
            while (lengthByteCount < numberOfLengthBytes) {
                lengthByteCount++ // lengthByteCount = 1 on first iteration
                if (index >= data.size) {
                    return null // not enough data to read byte
                }

                lengthValue = lengthValue shl 8
                lengthValue = lengthValue or (data[startIndex + index++].toInt() and 0xff) // index must be incremented
            }
        }

        if (data.size < index + lengthValue) {
            // this tag header itself is present
            return CardTlvHeader(
                tagNumber = tagFirstByte,
                headerLength = index,
                valueLength = lengthValue,
                isValueAvailable = false
            )
        }
        return CardTlvHeader(
            tagNumber = tagFirstByte,
            headerLength = index,
            valueLength = lengthValue,
            isValueAvailable = true
        )
    }

    data class CardTlvHeader(
        val tagNumber: Int,
        val headerLength: Int,
        val valueLength: Int,
        val isValueAvailable: Boolean
    )

    fun expandFascn32(fascn25: ByteArray): String {
        if (fascn25.size != FASCN_ENCODED_LEN) {
            throw PivError("FASC-N must be exactly 25 bytes. Got ${fascn25.size}")
        }

        val bits = BitArray(fascn25)

        // swap bit endianness
        for (i in 0 until bits.size step 8) {
            for (j in 0 until 4) {
                val actI = i + j
                val temp = bits[actI]
                bits[actI] = bits[i + (7 - j)]
                bits[i + (7 - j)] = temp
            }
        }

        var binaryIndex = 0
        var value = 0
        var digits = ""
        val maxBinaryIndex = bits.size - 10 // the last 10 bits are not processed
        while (binaryIndex < maxBinaryIndex) {
            val bit = if ((bits[binaryIndex])) 1 else 0
            value = value or (bit shl (binaryIndex % 5)) // Bit index is modulo 5
            binaryIndex += 1

            if ((binaryIndex % 5) == 0) {
                if ((value == 0xd) || (value == 0xb)) {
                    // ignore field separator and sentinel
                } else {
                    digits += (value and 0xf)
                }
                value = 0 // reset value for next iteration
            }
        }

        return digits
    }

    fun extractFASCNAndExpiry(buffer: ByteArray, startIndex: Int = 0): PivCardData {
        var fascn: String? = null
        var expiry: ByteArray? = null
        var guid: ByteArray? = null
        var isPIVi = false

        val outer = parseCardTLVHeader(buffer)
        if ((outer == null) || (outer.tagNumber != 0x53)) {
            throw PivError("invalid PIV TLV Wrapper")
        }

        var index = startIndex + outer.headerLength
        do {
            val inner = parseCardTLVHeader(buffer.sliceArray(index until buffer.size))
            if (inner == null || !inner.isValueAvailable) {
                throw PivError("invalid PIV TLV structure (terminated too early)")
            }
            index += inner.headerLength

            if (inner.tagNumber == 0x30) {
                fascn = expandFascn32(buffer.sliceArray(index until (index + inner.valueLength)))
                if (fascn.startsWith(PIVI_FASCN32_PREFIX)) {
                    isPIVi = true
                }

            } else if (inner.tagNumber == 0x34) {
                guid = buffer.sliceArray(index until (index + inner.valueLength))

            } else if (inner.tagNumber == 0x35) {
                expiry = buffer.sliceArray(index until (index + inner.valueLength))
            }
            index += inner.valueLength
        } while ((fascn == null) || (expiry == null) || (isPIVi && (guid == null)))

        return PivCardData(
            fascn = fascn,
            expiry = expiry,
            uuid = if ((guid != null) && (guid.size == 16)) {
                // construct java.util.UUID from two 64bit integer
                var msb: Long = 0
                var lsb: Long = 0
                for (i in 0..7) {
                    msb = msb or (guid[i].toLong() and 0xff shl (8 * (7 - i)))
                    lsb = lsb or (guid[8 + i].toLong() and 0xff shl (8 * (7 - i)))
                }
                UUID(msb, lsb)
            } else {
                PivCardData.emptyUuid
            }
        )
    }

    const val maxPivObjectSize = 3840

    const val CARD_CAPABILITY_NONE = 0x00
    const val CARD_CAPABILITY_EXTENDED_LENGTH_APDU = 0x01

    const val FASCN_ENCODED_LEN = 25

    const val PIVI_FASCN40_PREFIX= ""
    const val PIVI_FASCN32_PREFIX= "99999999999999"

}
