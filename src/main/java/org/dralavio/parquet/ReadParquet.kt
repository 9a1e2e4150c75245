package org.dralavio.parquet

import java.io.File
import java.io.InputStream

import kotlinx.io.Source
import kotlinx.io.asInputStream

import org.dralavio.dataframe.DataFrame

/**
 * Reads through an InputStream view. The Source is not closed here.
 */
fun DataFrame.Companion.readParquet(source: Source): DataFrame<Int, String, Any?> {
    return readParquet(source.asInputStream())
}

fun DataFrame.Companion.readParquet(file: File): DataFrame<Int, String, Any?> {
    // This overload opened the stream, so it closes it once the frame is built or has failed.
    return file.inputStream().use { readParquet(it) }
}

fun DataFrame.Companion.readParquet(inputStream: InputStream): DataFrame<Int, String, Any?> = ParquetDataFrame(inputStream)
