/*
 * Adapts an Android MifareClassic tag to ReaderInterfaceMifare. Authentication converts the block
 * number to its sector with blockToSector, then authenticates that sector with key A or key B. A
 * refused key is logged at debug level and thrown as MIFARE_PROTOCOL_ERROR. Block reads go
 * straight to the tag.
 */
package com.mellarel.libcardreader

import android.nfc.tech.MifareClassic
import java.io.IOException

/**
 * Mifare Classic access through the phone's NFC adapter. The tag must be connected.
 */
class AndroidNfcMifareClassicReader(val mfc: MifareClassic, val log: Logging) : ReaderInterfaceMifare {

    @Throws(ReaderError::class, IOException::class)
    override fun mifareMutualAuth(key: ByteArray, blockNumber: Int, keyType: Int) {
        val sector = mfc.blockToSector(blockNumber)
        val authenticated = if (keyType == 0) {
            mfc.authenticateSectorWithKeyA(sector, key)
        } else {
            mfc.authenticateSectorWithKeyB(sector, key)
        }
        if (!authenticated) {
            log.debug("mifare auth failed for sector $sector")
            throw ReaderError(ReaderError.Code.MIFARE_PROTOCOL_ERROR, "Authentication failed for sector $sector")
        }
    }

    @Throws(ReaderError::class, IOException::class)
    override fun mifareReadBlock(blockNumber: Int): ByteArray {
        return mfc.readBlock(blockNumber)
    }
}
