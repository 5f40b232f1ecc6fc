package com.mellarel.libcardreader

import java.io.IOException

/**
 * A reader that can authenticate and read Mifare Classic blocks. Failures throw ReaderError or
 * IOException.
 */
interface ReaderInterfaceMifare {
    /** keyType 0 authenticates with key A, any other value with key B. */
    @Throws(ReaderError::class, IOException::class)
    fun mifareMutualAuth(key: ByteArray, blockNumber: Int, keyType: Int)

    /** Returns the 16 bytes of the block; its sector must have been authenticated. */
    @Throws(ReaderError::class, IOException::class)
    fun mifareReadBlock(blockNumber: Int): ByteArray
}

/** A reader that exchanges ISO 7816-4 APDUs. */
interface ReaderInterfaceIso7618 {
    @Throws(ReaderError::class, IOException::class)
    fun iso7618Exchange(apdu: ByteArray): ReaderIso7618Response
}

/** A reader that exchanges raw ISO 14443-A frames. */
interface ReaderInterfaceIso14443a {
    @Throws(IOException::class)
    fun iso14443aExchange(data: ByteArray): ByteArray
}

/** A reader that exchanges DESFire native commands; the reply starts with the status byte. */
interface DesfireReaderAdapter {
    @Throws(IOException::class)
    fun exchangeDesfire(data: ByteArray): ByteArray
}

/** An APDU reply split into its data and the status words sw1 and sw2. */
data class ReaderIso7618Response(val responseData: ByteArray, val sw1: Byte, val sw2: Byte)

/** Reads a whole 4-block sector; see ReaderInterfaceMifare.mifareReadSector. */
@Throws(ReaderError::class, IOException::class)
fun mifareReadSector(reader: ReaderInterfaceMifare, sector: Int, log: Logging): ByteArray =
    reader.mifareReadSector(sector, log)

fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

fun Byte.toUnsignedLong(): Long = toLong() and 0xFFL
