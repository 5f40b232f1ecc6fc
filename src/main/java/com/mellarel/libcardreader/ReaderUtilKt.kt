/*
 * Converts between bytes and lowercase hex text through one shared table: each byte becomes two
 * characters, high nibble first, and parsing reverses this two characters at a time.
 */
@file:JvmName("ReaderUtilKt")

package com.mellarel.libcardreader

private val hexCharTable = "0123456789abcdef".toCharArray()

/**
 * The 0x0F masks drop the sign extension of negative bytes, so -1 yields "ff".
 */
fun Byte.toHex(): String {
    val i = this.toInt()
    val char = CharArray(2)
    char[0] = hexCharTable[(i ushr 4) and 0x0F]
    char[1] = hexCharTable[i and 0x0F]
    return String(char, 0, 2)
}
fun ByteArray.toHexString(): String {
    val char = CharArray(this.size * 2)
    for (i in this.indices) {
        val v = this[i].toInt() and 0xFF
        char[i * 2] = hexCharTable[v ushr 4 and 0x0F]
        char[(i * 2) + 1] = hexCharTable[v and 0x0F]
    }
    return String(char, 0, char.size)
}

fun hexStringToByteArray(string: String): ByteArray {
    // An odd length would leave a lone nibble, so it is rejected up front.
    if (string.length % 2 != 0) {
        throw IllegalArgumentException("string must have an even number of characters")
    }
    val bytes = ByteArray(string.length/2)
    for (i in 0 until string.length step 2) {
        // Lowercasing lets uppercase input match the table, so "AB" parses to 0xAB.
        val a = string[i].lowercaseChar()
        val b = string[i + 1].lowercaseChar()
        val ai = hexCharTable.indexOf(a)
        val bi = hexCharTable.indexOf(b)
        if (ai == -1 || bi == -1) {
            throw IllegalArgumentException("Non-hex character found in string")
        }
        bytes[i / 2] = (ai shl 4 or bi).toByte() // high nibble, then low nibble
    }

    return bytes
}
