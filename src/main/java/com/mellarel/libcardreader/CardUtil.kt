package com.mellarel.libcardreader

object CardUtil {
  /**
   * Takes in a UID (least significant byte first) and converts it into a decimal unsigned long
   */
  fun csnAsDecimalCardNumber(csn: ByteArray): Long {
    // Byte i is shifted left by 8*i: bytes 01 02 give 0x0201, which is 513.
    return csn.indices.fold(0L) { acc, i -> acc or (csn[i].toUnsignedLong() shl (i * 8)) }
  }
}
