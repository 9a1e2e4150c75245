/*
 * Builds a three-row frame of text, integer and decimal columns with some nulls, writes it to a
 * temporary Parquet file, reads it back, prints it tab-separated with the header first, then
 * deletes the file.
 */
package org.dralavio.parquet

import java.io.File

import org.dralavio.dataframe.DataFrame
import org.dralavio.dataframe.IndexedDataFrame
import org.dralavio.series.seriesOf

/**
 * Writes a small frame to a Parquet file, reads it back and prints it.
 */
fun main() {
    val df = IndexedDataFrame(arrayOf(
            seriesOf("name", "Ada", "Grace", null),
            seriesOf("born", 1815, 1906, 1912),
            seriesOf("height", 1.65, null, 1.78)))
    val file = File.createTempFile("example", ".parquet")
    df.writeParquet(file)

    val read = DataFrame.readParquet(file)
    println(read.columns().joinToString("\t"))
    for (row in read.rows()) {
        println(read.columns().joinToString("\t") { column -> "${read.getValueAt(row, column)}" })
    }
    file.delete()
}
