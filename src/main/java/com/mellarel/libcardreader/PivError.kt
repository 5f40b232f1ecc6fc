/*
 * Exception with a message, thrown when CHUID or FASC-N bytes fail to parse.
 */
package com.mellarel.libcardreader

class PivError(message: String) : Exception(message)
