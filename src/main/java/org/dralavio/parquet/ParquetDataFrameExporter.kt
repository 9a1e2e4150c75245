/*
 * Writes DataFrame rows to a Parquet output through a ParquetWriter that is built lazily from the
 * first frame passed to write(). Each write() points the builder's write support at the current
 * frame and then hands every row key to the writer. close() finishes the file, so it must follow
 * at least one write(). exportParquet runs write and close together for a single frame.
 */
package org.dralavio.parquet

import java.io.File
import java.io.IOException
import java.io.OutputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetFileWriter
import org.apache.parquet.hadoop.ParquetWriter
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.hadoop.util.HadoopOutputFile
import org.apache.parquet.io.OutputFile
import org.dralavio.dataframe.DataFrame

class ParquetDataFrameExporter<R, C, V>(val file: OutputFile,
                                        val compressionCodecName: CompressionCodecName = CompressionCodecName.SNAPPY) {

    var parquetWriter: ParquetWriter<R>? = null
    private var builder: DataFrameParquetWriter.Builder<R, C, V>? = null

    /**
     * Opens the file through a Hadoop Path with a default Configuration, and keeps the default
     * SNAPPY codec.
     */
    constructor(file: File) : this(HadoopOutputFile.fromPath(Path(file.toString()), Configuration()))
    constructor(outputStream: OutputStream, compressionCodecName: CompressionCodecName = CompressionCodecName.SNAPPY) : this(ParquetOutputFile(outputStream), compressionCodecName)

    @Throws(IOException::class)
    fun exportParquet(df: DataFrame<R, C, V>) {
        write(df)
        close()
    }

    @Throws(IOException::class)
    private fun init(df: DataFrame<R, C, V>): ParquetWriter<R> {

        // Parquet pages of 64 * 1024 = 65536 bytes.
        val pageSize = 64 * 1024

        // The builder is kept in a field so that write() can reach its write support for later
        // frames.
        builder = DataFrameParquetWriter.builder<R, C, V>(file)
        return builder!!
                .withSchema(df)
                .withCompressionCodec(compressionCodecName)
                .withPageSize(pageSize)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                .build()
    }

    @Throws(IOException::class)
    fun write(df: DataFrame<R, C, V>) {

        // Later frames reuse this writer and the first frame's schema; the write support then reads
        // the values of the frame being written.
        if (parquetWriter == null)
            parquetWriter = init(df)
        builder!!.writeSupport!!.rootDataFrame = df

        // Only row keys of type R go to the writer, and the write support looks up their values in
        // rootDataFrame.
        for (row in df.rows()) {
            parquetWriter!!.write(row)
        }

    }

    @Throws(IOException::class)
    fun close() {
        parquetWriter!!.close()
    }


}
