/*
 * Adapts a plain OutputStream to Parquet's OutputFile. Both create calls ignore the block-size
 * hint and wrap the same stream.
 */
package org.dralavio.parquet

import java.io.IOException
import java.io.OutputStream

import org.apache.parquet.io.OutputFile

class ParquetOutputFile(private val outputStream: OutputStream?) : OutputFile {
    @Throws(IOException::class)
    override fun create(ignored: Long): PositionOutputStream {
        // Each call starts a new position count at zero over the shared stream.
        return PositionOutputStream(outputStream)
    }

    @Throws(IOException::class)
    override fun createOrOverwrite(ignored: Long): PositionOutputStream {
        return PositionOutputStream(outputStream)
    }

    override fun supportsBlockSize(): Boolean {
        return false
    }

    override fun defaultBlockSize(): Long {
        return 0
    }
}
