/*
 * Views a byte array as bits, least significant first within each byte: position p is bit p % 8 of
 * byte p / 8, so position 9 is bit 1 of data[1]. get, set and the iterator share this mapping, and
 * iteration yields size Booleans in position order.
 */
package com.mellarel.libcardreader

class BitArray(data: ByteArray) : Iterable<Boolean> {
  /**
   * set changes only this copy, never the caller's array.
   */
  val data: ByteArray = data.clone()
  val size: Int = data.size * 8
  operator fun get(position: Int): Boolean {
    val byte = data[position / 8].toInt()
    return byte and (0x1 shl (position % 8)) != 0
  }
  operator fun set(position: Int, value: Boolean) {
    val byte = data[position / 8].toInt()
    if (value) {
      data[position / 8] = (byte or (0x1 shl (position % 8))).toByte()
    } else {
      data[position / 8] = (byte and (0x1 shl (position % 8)).inv()).toByte()
    }
  }
  override fun iterator(): Iterator<Boolean> {
    return BitArrayIterator(this)
  }

  class BitArrayIterator(private val parent: BitArray) : Iterator<Boolean> {
    var pos = 0
    override fun hasNext(): Boolean {
      return pos < parent.size
    }
    operator override fun next(): Boolean {
      val get = parent[pos]
      pos++
      return get
    }
  }
}
