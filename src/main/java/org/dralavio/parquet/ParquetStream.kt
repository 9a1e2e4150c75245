/*
 * Presents bytes collected in a ByteArrayOutputStream as a seekable Parquet InputFile. The
 * constructor copies the buffer once, so later writes to the source stream are not seen. Each
 * newStream wraps that same array in a fresh ByteArrayInputStream whose protected read position is
 * exposed, so seek and getPos work directly on the array.
 */
package org.dralavio.parquet

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import org.apache.parquet.io.DelegatingSeekableInputStream
import org.apache.parquet.io.InputFile
import org.apache.parquet.io.SeekableInputStream

class ParquetStream(private val streamId: String, stream: ByteArrayOutputStream) : InputFile {

    private val data: ByteArray

    inner class SeekableByteArrayInputStream(buf: ByteArray?) : ByteArrayInputStream(buf) {
        // Exposes the protected read position of ByteArrayInputStream
        var pos: Int
            get() = super.pos
            set(pos) {
                super.pos = pos
            }
    }

    init {
        // getLength and every stream read this snapshot.
        this.data = stream.toByteArray()
    }

    @Throws(IOException::class)
    override fun getLength(): Long {
        return data.size.toLong()
    }

    @Throws(IOException::class)
    override fun newStream(): SeekableInputStream {
        return object : DelegatingSeekableInputStream(SeekableByteArrayInputStream(data)) {


            @Throws(IOException::class)
            override fun seek(newPos: Long) {
                (stream as SeekableByteArrayInputStream).pos = newPos.toInt()
            }

            @Throws(IOException::class)
            override fun getPos(): Long {
                return (stream as SeekableByteArrayInputStream).pos.toLong()
            }
        }
    }

    override fun toString(): String {
        // Identifies the stream by its id, for example ParquetStream[a].
        return StringBuilder("ParquetStream[")
                .append(streamId)
                .append("]")
                .toString()
    }
}
