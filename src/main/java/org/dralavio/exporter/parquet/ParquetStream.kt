/*
 * Presents bytes already written to a ByteArrayOutputStream as a Parquet InputFile, so a Parquet
 * reader can read them from memory. The bytes are copied into an array once, at construction. Each
 * newStream call wraps that array in a ByteArrayInputStream and implements seek and getPos by
 * setting and reading the inherited pos field.
 */
package org.dralavio.exporter.parquet

import org.apache.parquet.io.DelegatingSeekableInputStream
import org.apache.parquet.io.InputFile
import org.apache.parquet.io.SeekableInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

class ParquetStream(private val streamId: String, stream: ByteArrayOutputStream) : InputFile {
    /**
     * toByteArray copies the buffer, so bytes written to the source stream after construction are
     * not seen by readers.
     */
    private val data: ByteArray = stream.toByteArray()

    /**
     * A [ByteArrayInputStream] that supports seeking within the underlying buffer
     */
    inner class SeekableByteArrayInputStream(buf: ByteArray?) : ByteArrayInputStream(buf) {
        // Accessor functions rather than a property, so that `pos` keeps referring to the inherited buffer position
        fun getPos(): Int {
            return pos
        }

        fun setPos(pos: Int) {
            this.pos = pos
        }
    }

    @Throws(IOException::class)
    override fun getLength(): Long {
        return data.size.toLong()
    }

    @Throws(IOException::class)
    override fun newStream(): SeekableInputStream {
        // Each call gets its own stream and position, so several readers can share the one array.
        val stream = SeekableByteArrayInputStream(data)
        return object : DelegatingSeekableInputStream(stream) {
            @Throws(IOException::class)
            override fun seek(newPos: Long) {
                (this.stream as SeekableByteArrayInputStream).setPos(newPos.toInt())
            }

            @Throws(IOException::class)
            override fun getPos(): Long {
                return (this.stream as SeekableByteArrayInputStream).getPos().toLong()
            }
        }
    }

    override fun toString() = "ParquetStream[$streamId]"
}
