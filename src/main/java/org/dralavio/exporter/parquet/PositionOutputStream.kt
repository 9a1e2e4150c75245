/*
 * Wraps an OutputStream as Parquet's PositionOutputStream and counts the bytes written, so getPos
 * reports the current file offset. Each write adds its byte count to the position. Flush and close
 * pass straight through without changing it. Equality and hashing use both the wrapped stream and
 * the position.
 */
package org.dralavio.exporter.parquet

import java.io.IOException
import java.io.OutputStream

class PositionOutputStream : org.apache.parquet.io.PositionOutputStream, Comparable<PositionOutputStream?> {
  private var position: Long = 0
  private val outputStream: OutputStream?

  constructor(outputStream: OutputStream?) {
    this.outputStream = outputStream
  }

  /**
   * Starting from positionOffset makes offsets continue from earlier output: with an offset of
   * 100, a 4-byte write gives getPos 104.
   */
  constructor(outputStream: OutputStream?, positionOffset: Long) : this(outputStream) {
    position = positionOffset
  }

  @Throws(IOException::class)
  override fun write(b: Int) {
    outputStream!!.write(b)
    position++
  }

  @Throws(IOException::class)
  override fun write(b: ByteArray) {
    outputStream!!.write(b)
    position += b.size.toLong()
  }

  @Throws(IOException::class)
  override fun write(b: ByteArray, off: Int, len: Int) {
    outputStream!!.write(b, off, len)
    // Adds len, not b.size, because only b[off until off+len] is written.
    position += len
  }

  @Throws(IOException::class)
  override fun getPos(): Long {
    return position
  }

  @Throws(IOException::class)
  override fun flush() {
    outputStream!!.flush()
  }

  @Throws(IOException::class)
  override fun close() {
    outputStream!!.close()
  }

  override fun hashCode(): Int {
    val prime = 31
    var result = 1
    result = prime * result + (outputStream?.hashCode() ?: 0)
    result = prime * result + (position xor (position ushr 32)).toInt()
    return result
  }

  override fun equals(obj: Any?): Boolean {
    if (this === obj) {
      return true
    }
    if (obj == null) {
      return false
    }
    if (javaClass != obj.javaClass) {
      return false
    }
    val other = obj as PositionOutputStream
    if (outputStream == null) {
      if (other.outputStream != null) {
        return false
      }
    } else if (outputStream != other.outputStream) {
      return false
    }
    return position == other.position
  }

  override fun compareTo(other: PositionOutputStream?): Int {
    // Orders by position alone, ignoring which stream is wrapped.
    return java.lang.Long.valueOf(position).compareTo(other!!.position)
  }
}
