/*
 * Writes the rows of a DataFrame to Parquet, using a write support built from a schema that
 * DataFrameSchemaConverter derives from that same DataFrame. The deprecated constructors build
 * that write support immediately. The Builder instead waits until the base builder asks for it,
 * and then passes the Hadoop configuration along. Builder callers must supply the DataFrame
 * through withSchema before building.
 */
package org.dralavio.parquet

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetWriter
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.io.OutputFile
import org.dralavio.dataframe.DataFrame

class DataFrameParquetWriter<R, C, V> : ParquetWriter<R> {

    @Deprecated("")
    constructor(file: Path?,
                dataFrame: DataFrame<R, C, V>,
                compressionCodecName: CompressionCodecName?,
                blockSize: Int,
                pageSize: Int) : super(file, writeSupport(dataFrame), compressionCodecName, blockSize, pageSize)

    /**
     * The trailing false is the validating flag of the ParquetWriter constructor, so only
     * dictionary encoding is left to the caller.
     */
    @Deprecated("")
    constructor(file: Path?,
                dataFrame: DataFrame<R, C, V>,
                compressionCodecName: CompressionCodecName?,
                blockSize: Int,
                pageSize: Int,
                enableDictionary: Boolean) : super(file, writeSupport(dataFrame), compressionCodecName, blockSize, pageSize, enableDictionary, false)

    /**
     * Delegates to the five-argument form with no compression and the library's default block and
     * page sizes.
     */
    @Deprecated("")
    constructor(file: Path?, dataFrame: DataFrame<R, C, V>) : this(file, dataFrame, CompressionCodecName.UNCOMPRESSED, ParquetWriter.DEFAULT_BLOCK_SIZE, ParquetWriter.DEFAULT_PAGE_SIZE)

    class Builder<R, C, V> : ParquetWriter.Builder<R, Builder<R, C, V>> {
        private var dataFrame: DataFrame<R, C, V>? = null
        // Holds the write support created by the last getWriteSupport call, and stays null until
        // the base builder has asked for one.
        internal var writeSupport: DataFrameWriteSupport<R, C, V>? = null

        constructor(file: Path) : super(file)

        constructor(file: OutputFile) : super(file)

        fun withSchema(schema: DataFrame<R, C, V>?): Builder<R, C, V> {
            this.dataFrame = schema
            return this
        }

        override fun self(): Builder<R, C, V> {
            return this
        }

        // The base builder calls this while building; it throws NullPointerException if withSchema
        // was never called or was given null.
        override fun getWriteSupport(conf: Configuration): WriteSupport<R> {
            writeSupport = DataFrameParquetWriter.writeSupport(conf, dataFrame!!)
            return writeSupport!!
        }
    }

    companion object {
        fun <R, C, V> builder(file: Path): Builder<R, C, V> {
            return Builder<R, C, V>(file)
        }

        fun <R, C, V> builder(file: OutputFile): Builder<R, C, V> {
            return Builder<R, C, V>(file)
        }

        private fun <R,C, V> writeSupport(dataFrame: DataFrame<R, C, V>): WriteSupport<R> {
            return DataFrameWriteSupport(DataFrameSchemaConverter().convert(dataFrame), dataFrame)
        }

        private fun <R,C,V> writeSupport(conf: Configuration, dataFrame: DataFrame<R, C, V>): DataFrameWriteSupport<R, C, V> {
            return DataFrameWriteSupport(DataFrameSchemaConverter(conf).convert(dataFrame), dataFrame)
        }
    }
}
