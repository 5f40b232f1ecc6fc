/*
 * Sector helpers over MIFARE Classic block calls, taking four blocks per sector, so sector n
 * starts at block n * 4.
 */
package com.mellarel.libcardreader

import java.io.IOException

@Throws(ReaderError::class, IOException::class)
fun ReaderInterfaceMifare.mifareMutualAuthSector(key: ByteArray, sectorNumber: Int, keyType: Int = 0) {
  mifareMutualAuth(key, sectorNumber * 4, keyType)
}

@Throws(ReaderError::class, IOException::class)
fun ReaderInterfaceMifare.mifareReadSector(sector: Int, log: Logging): ByteArray {
  val blockStart = sector * 4
  // Sector 2 reads blocks 8 to 11, and block i's 16 bytes land at offset i * 16 of the 64-byte
  // result.
  return ByteArray(4 * 16).apply {
    (0 until 4).forEach { i ->
      mifareReadBlock(blockStart + i).copyInto(this, i * 16)
    }
  }
}
