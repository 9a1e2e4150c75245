/*
 * Forwards writes to a wrapped stream while counting the bytes written, and reports that count to
 * Parquet through getPos. The count starts at the given offset and grows by one for each single
 * byte, or by the number of bytes in each array or slice. flush and close go straight to the
 * wrapped stream. Equality and hashing combine the wrapped stream with the position, while
 * ordering compares positions only.
 */
package org.dralavio.parquet

import java.io.IOException
import java.io.OutputStream

class PositionOutputStream : org.apache.parquet.io.PositionOutputStream, Comparable<PositionOutputStream?> {
    private val outputStream: OutputStream?
    private var position: Long = 0

    @JvmOverloads
    constructor(outputStream: OutputStream?, positionOffset: Long = 0) {
        this.outputStream = outputStream
        this.position = positionOffset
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
        // Only len is added, not the array size, so write(b, 2, 5) adds 5.
        position += len.toLong()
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
        // XOR of the high and low 32-bit halves folds the Long position into the Int hash.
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

    override operator fun compareTo(other: PositionOutputStream?): Int {
        // The wrapped stream is not compared, so two instances at the same position compare as 0
        // even when equals is false.
        return java.lang.Long.compare(position, other!!.position)
    }
}
