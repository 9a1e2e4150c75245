package org.dralavio.parquet

import java.io.File
import java.io.OutputStream

import kotlinx.io.Sink
import kotlinx.io.asOutputStream

import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.dralavio.dataframe.DataFrame

/**
 * Writes through an OutputStream view of the sink; finishing the file closes the sink through it.
 */
fun <R, C, V> DataFrame<R, C, V>.writeParquet(sink: Sink) {
    writeParquet(sink.asOutputStream())
}


fun <R, C, V> DataFrame<R, C, V>.writeParquet(file: File) {
    // Opening the file truncates any existing content.
    file.outputStream().use {
        writeParquet(it)
        it.flush()
    }
}

fun <R, C, V> DataFrame<R, C, V>.writeParquet(outputStream: OutputStream,
                                              compressionCodecName: CompressionCodecName = CompressionCodecName.SNAPPY) {
    // Each call uses a new exporter, so it writes one complete file with this frame's schema.
    ParquetDataFrameExporter<R, C, V>(outputStream, compressionCodecName).exportParquet(this)
}
