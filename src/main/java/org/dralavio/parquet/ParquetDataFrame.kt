/*
 * Loads a whole Parquet input into an in-memory data frame with Int row keys and String column
 * names, where each column is named after the last segment of its leaf path. The constructor loads
 * the stream in its init block through loadDataFrameFromInputStream and stores the result in df,
 * and every accessor override forwards to df. Loading buffers all bytes, opens them with
 * ParquetFileReader and walks the row groups in order. For each group it reads every leaf column
 * through a column reader, picks a Kotlin value class from the physical type and the logical
 * (original) type, and stores null where a value is not defined. Each group's column series are
 * joined by position to those of earlier groups, and the result is wrapped in IndexedDataFrame and
 * DefaultDataFrame.
 */
package org.dralavio.parquet

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.SQLException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.reflect.KClass

import org.apache.parquet.column.ColumnDescriptor
import org.apache.parquet.column.impl.ColumnReadStoreImpl
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.parquet.schema.OriginalType
import org.apache.parquet.schema.PrimitiveType
import org.dralavio.dataframe.AbstractDataFrame
import org.dralavio.dataframe.DataFrame
import org.dralavio.dataframe.DefaultDataFrame
import org.dralavio.dataframe.IndexedDataFrame
import org.dralavio.index.UniqueIndex
import org.dralavio.series.Series
import org.dralavio.series.SeriesFactory
import org.dralavio.series.seriesOf

/**
 * Constructing one reads and loads the given stream at once, so a read or format failure while
 * loading is thrown from the constructor itself.
 */
class ParquetDataFrame(bis: InputStream) : AbstractDataFrame<Int, String, Any>() {

    /**
     * Set once by init and never changed afterwards; each override below forwards to it through
     * !!, so a null result from loading makes every accessor throw NullPointerException.
     */
    val df: DataFrame<Int, String, Any?>?

    override fun getRowClass(row: Int): KClass<*>? {
        // Row and column classes, cell values and both indexes all come from the loaded frame, and
        // this class keeps no data of its own besides df.
        return df!!.getRowClass(    row)
    }

    override fun getColumnClass(column: String): KClass<*> {
        return df!!.getColumnClass(column)
    }

    override fun getValueAt(row: Int, column: String): Any? {
        return df!!.getValueAt(row, column)
    }

    override fun getRowIndex(): UniqueIndex<Int> {
        return df!!.getRowIndex()
    }


    override fun getColumnIndex(): UniqueIndex<String> {
        return df!!.getColumnIndex()
    }

    /**
     * Runs after the df declaration in class order, so df is assigned exactly once when
     * construction finishes.
     */
    init {
        df=loadDataFrameFromInputStream(bis)
    }

    /**
     * Declared for Java callers, which otherwise could not catch the checked IOException that
     * reading the stream or the Parquet reader can raise.
     */
    @Throws(IOException::class, SQLException::class)
    fun loadDataFrameFromInputStream(bis: InputStream?): DataFrame<Int, String , Any?>? {
        // Parquet keeps its footer at the end of the data and the reader seeks within it, while an
        // InputStream reads only forward, so the bytes are buffered whole in memory here and
        // handed to ParquetStream.
        val out = ByteArrayOutputStream()
        // bis!! throws NullPointerException for a null stream; the caller's stream is read to its
        // end and is not closed here.
        out.write(bis!!.readAllBytes())
        // use closes the reader on every exit, including the early return of the frame below and
        // any exception thrown from a column branch.
        ParquetFileReader.open(ParquetStream("parquet", out)).use { reader ->
            val footer = reader.footer
            // One schema from the footer drives every row group, so the columns keep the same
            // order and count in each group.
            val schema = footer.fileMetaData.schema
            // Every row group is read, and its rows follow those of the row groups before it.
            var joined: Array<Series<Int, Any?>>? = null
            // readNextRowGroup gives null after the last group, which ends the loop; an input with
            // no row groups never enters it.
            var rowGroup = reader.readNextRowGroup()
            while (rowGroup != null) {
                // Used only by the fallback branch for unsupported physical types, which steps its
                // reader this many times.
                val rowsInGroup = rowGroup.rowCount
                // Builds a store of column readers over this group's pages; the converter and the
                // creator string from the footer let the library decode values for this schema.
                val columnReadStore = ColumnReadStoreImpl(
                    rowGroup, GroupRecordConverter(schema).rootConverter, schema, footer.fileMetaData.createdBy
                )

                // Leaf columns in schema order; vectors uses the same positions, and the join
                // after the loop relies on that.
                val columns: List<ColumnDescriptor> = schema.columns
                // One slot per leaf column, to be filled by the branch that matches the column's
                // type.
                val vectors = arrayOfNulls<Series<Int, Any?>>(columns.size)
                for (c in columns.indices) {
                    val columnDescription = columns[c]
                    val type = columnDescription.primitiveType
                    // Null when the column has no logical annotation, which selects the plain
                    // branches below.
                    val originalType = type.originalType
                    val path = columnDescription.path
                    // Only the last path segment names the column, so nested fields a.x and b.x
                    // would both be named x.
                    val colName = path[path.size - 1]
                    val columnReader = columnReadStore.getColumnReader(columnDescription)
                    // Number of values for this column in this group, undefined ones included;
                    // each array below has exactly this size and each loop consumes exactly this
                    // many values.
                    val records = columnReader.totalValueCount.toInt()
                    // A value is present only when its definition level reaches this maximum; a
                    // lower level means null somewhere along the path. For a required column the
                    // maximum is 0, so every value counts as present.
                    val maxDefinition = columnDescription.maxDefinitionLevel
                    // Read once, before any value is consumed, so it is the level of the first
                    // value; the branches below choose a reading path from this single number,
                    // with 0 or 1 read as one value per slot.
                    val repetitionLevel = columnReader.currentRepetitionLevel
                    // The physical type decides which read call is used (getBoolean, getInteger,
                    // getLong and so on), and inside it the logical type decides the Kotlin class
                    // stored in the series.
                    when (type.primitiveTypeName) {
                        PrimitiveType.PrimitiveTypeName.BOOLEAN -> {
                            if (repetitionLevel == 0 || repetitionLevel == 1) {


                                val result = arrayOfNulls<Boolean>(records)
                                for (i in 0 until records) {
                                    val definition = columnReader.currentDefinitionLevel
                                    // Below the maximum level nothing is read and the slot keeps
                                    // the null it got from arrayOfNulls.
                                    if (definition == maxDefinition) {
                                        result[i] = columnReader.getBoolean()
                                    }
                                    // consume moves to the next value whether or not one was read;
                                    // without it every slot would see the first value again.
                                    columnReader.consume()

                                }
                                // The boxed array keeps its nulls, so the series holds one entry
                                // per value, undefined ones included.
                                vectors[c] = SeriesFactory.create(colName, result)
                            } else if (repetitionLevel > 1) {
                                BooleanArray(repetitionLevel)
                            }
                        }
                        // INT32 columns are split by logical type; a column with none is read as
                        // plain Int.
                        PrimitiveType.PrimitiveTypeName.INT32 -> when (originalType) {
                            null -> if (repetitionLevel == 0 || repetitionLevel == 1) {
                                val values = arrayOfNulls<Int>(records)
                                for (i in values.indices) {
                                    val definition = columnReader.currentDefinitionLevel
                                    if (definition == maxDefinition) {
                                        values[i] = columnReader.getInteger()
                                    }

                                    columnReader.consume()
                                }
                                vectors[c] = seriesOf(colName, *values)

                            } else if (repetitionLevel > 1)
                                TODO()

                            OriginalType.INT_8 -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {
                                    val values = arrayOfNulls<Byte>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            // toByte keeps the low 8 bits of the Int; INT_8 data
                                            // stays within -128..127, so a stored -5 stays -5.
                                            values[i] = columnReader.getInteger().toByte()
                                        }

                                        columnReader.consume()
                                    }

                                    vectors[c] = SeriesFactory.create(colName, values)

                                }

                            }
                            // UINT_8 values 0..255 do not fit a signed Byte, so both kinds go into
                            // Short; a stored 200 stays 200.
                            OriginalType.INT_16, OriginalType.UINT_8 -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {

                                    val values = arrayOfNulls<Short>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            values[i] = columnReader.getInteger().toShort()
                                        }

                                        columnReader.consume()
                                    }



                                    vectors[c] = SeriesFactory.create(colName, values)
                                }

                            }


                            // UINT_16 values 0..65535 fit in a signed Int, so they share the plain
                            // Int path with INT_32.
                            OriginalType.INT_32, OriginalType.UINT_16 -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {

                                    val values = arrayOfNulls<Int>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            values[i] = columnReader.getInteger()
                                        }

                                        columnReader.consume()
                                    }






                                    vectors[c] = SeriesFactory.create(colName, values)
                                }
                            }
                            OriginalType.DECIMAL -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {

                                    val values = arrayOfNulls<BigDecimal>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            val rawValue: Int = columnReader.getInteger()
                                            // The scale comes from the column's decimal metadata
                                            // and is the same for every row; an unscaled 12345
                                            // with scale 2 becomes 123.45.
                                            val decimalMetadata = type.decimalMetadata
                                            val scale = decimalMetadata.scale
                                            values[i] = BigDecimal.valueOf(rawValue.toLong(), scale)
                                        }

                                        columnReader.consume()
                                    }



                                    vectors[c] = SeriesFactory.create(colName, values)
                                }

                            }
                            OriginalType.DATE -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {
                                    val values = arrayOfNulls<LocalDate>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            val value: Int = columnReader.getInteger()
                                            // The stored int counts days from 1970-01-01, so 0
                                            // gives 1970-01-01, 1 gives 1970-01-02 and negative
                                            // counts give earlier dates.
                                            values[i] = LocalDate.ofEpochDay(value.toLong())
                                        }

                                        columnReader.consume()
                                    }



                                    vectors[c] = SeriesFactory.create(colName, values)
                                }

                            }
                            OriginalType.TIME_MILLIS -> {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {
                                    val values = arrayOfNulls<LocalTime>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            val value: Int = columnReader.getInteger()
                                            // Milliseconds of the day are scaled to nanoseconds by
                                            // 1_000_000, so 3_600_000 ms becomes 01:00; a value
                                            // outside one day makes ofNanoOfDay throw
                                            // DateTimeException.
                                            values[i] = LocalTime.ofNanoOfDay(value.toLong() * 1_000_000)
                                        }

                                        columnReader.consume()
                                    }



                                    vectors[c] = SeriesFactory.create(colName, values)
                                }

                            }
                            OriginalType.TIME_MICROS, OriginalType.TIMESTAMP_MILLIS, OriginalType.TIMESTAMP_MICROS, OriginalType.UINT_32, OriginalType.UINT_64, OriginalType.INT_64, OriginalType.LIST, OriginalType.ENUM, OriginalType.MAP, OriginalType.UTF8, OriginalType.MAP_KEY_VALUE, OriginalType.JSON, OriginalType.BSON, OriginalType.INTERVAL -> {
                                TODO()
                            }
                        }
                        // Plain INT64 columns are read by the block just below, and the when after
                        // it handles the annotated ones.
                        PrimitiveType.PrimitiveTypeName.INT64 -> {
                            if (originalType == null) {
                                if (repetitionLevel == 0 || repetitionLevel == 1) {
                                    val values = arrayOfNulls<Long>(records)
                                    for (i in values.indices) {
                                        val definition = columnReader.currentDefinitionLevel
                                        if (definition == maxDefinition) {
                                            values[i] = columnReader.getLong()
                                        }

                                        columnReader.consume()
                                        vectors[c] = SeriesFactory.create(colName, values)
                                    }

                                }
                            }
                            when(originalType) {

                                // A column with no logical type was already read by the block
                                // above, so nothing more is done for it here.
                                null -> {
                                }
                                OriginalType.DECIMAL -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {
                                        val values = arrayOfNulls<BigDecimal>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                val rawValue: Long = columnReader.getLong()
                                                val decimalMetadata = type.decimalMetadata
                                                val scale = decimalMetadata.scale
                                                // Same scaling as the 32-bit decimal, but the
                                                // unscaled value is already a Long; 987654321 with
                                                // scale 3 gives 987654.321.
                                                values[i] = BigDecimal.valueOf(rawValue, scale)
                                            }

                                            columnReader.consume()
                                        }

                                        vectors[c] = SeriesFactory.create(colName, values)

                                    }
                                }
                                OriginalType.INT_16, OriginalType.UINT_8 -> TODO()
                                OriginalType.INT_8, OriginalType.UINT_16, OriginalType.INT_32 -> TODO()
                                OriginalType.DATE -> TODO()
                                OriginalType.TIME_MILLIS -> TODO()
                                OriginalType.LIST -> TODO()
                                OriginalType.ENUM -> TODO()
                                OriginalType.MAP -> TODO()
                                OriginalType.UTF8 -> TODO()
                                OriginalType.MAP_KEY_VALUE -> TODO()
                                OriginalType.TIME_MICROS -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {

                                        val values = arrayOfNulls<LocalTime>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                val value: Long = columnReader.getLong()
                                                // Microseconds of the day times 1000 give
                                                // nanoseconds, so 90_000_000 µs becomes 00:01:30; a
                                                // value beyond one day makes ofNanoOfDay throw.
                                                values[i] = LocalTime.ofNanoOfDay(value * 1000)
                                            }

                                            columnReader.consume()
                                        }

                                        vectors[c] = SeriesFactory.create(colName, values)

                                    }
                                }
                                OriginalType.TIMESTAMP_MILLIS -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {
                                        val values = arrayOfNulls<LocalDateTime>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                val value = columnReader.getLong()
                                                val instant = Instant.ofEpochMilli(value)
                                                // Epoch milliseconds become an Instant and are read
                                                // in UTC, so 86_400_000 gives 1970-01-02T00:00
                                                // whatever the system zone.
                                                values[i] = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
                                            }

                                            columnReader.consume()
                                        }

                                        vectors[c] = SeriesFactory.create(colName, values)
                                    }
                                }
                                OriginalType.TIMESTAMP_MICROS -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {
                                        val values = arrayOfNulls<LocalDateTime>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                val value = columnReader.getLong()
                                                // The value is split into whole seconds, rounded
                                                // down, and leftover micros, and the micros are turned
                                                // into nanos. For example, 1_500_000 µs gives 1 s and
                                                // 500_000_000 ns, and -1 µs gives -1 s and
                                                // 999_999_000 ns, read as UTC.
                                                val seconds = Math.floorDiv(value, 1_000_000)
                                                val nanos = Math.floorMod(value, 1_000_000) * 1000
                                                values[i] = LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC)
                                            }

                                            columnReader.consume()
                                        }

                                        vectors[c] = SeriesFactory.create(colName, values)
                                    }
                                }
                                OriginalType.UINT_32 -> TODO()
                                OriginalType.UINT_64 -> TODO()
                                OriginalType.INT_64 -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {
                                        val values = arrayOfNulls<Long>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                // INT_64-annotated columns are read exactly like
                                                // plain INT64 ones, as nullable Longs.
                                                values[i] = columnReader.getLong()
                                            }

                                            columnReader.consume()
                                        }

                                        vectors[c] = SeriesFactory.create(colName, values)
                                    }
                                }
                                OriginalType.JSON -> TODO()
                                OriginalType.BSON -> TODO()
                                OriginalType.INTERVAL -> TODO()
                            }

                        }
                        // INT96 values are turned into a LocalDateTime built from a day number and
                        // a time of day, without any zone.
                        PrimitiveType.PrimitiveTypeName.INT96 -> {
                            if (repetitionLevel == 0 || repetitionLevel == 1) {
                                val values = arrayOfNulls<LocalDateTime>(records)
                                for (i in values.indices) {
                                    val definition = columnReader.currentDefinitionLevel
                                    if (definition == maxDefinition) {
                                        // The 12-byte value is read little-endian: the first 8
                                        // bytes as nanoseconds of the day, then 4 bytes as a day
                                        // number, in that order.
                                        val bb: ByteBuffer = columnReader.getBinary().toByteBuffer().order(ByteOrder.LITTLE_ENDIAN)
                                        val timeOfDayNanos = bb.long
                                        val julianDay = bb.int
                                        // Subtracting 2440588 turns the stored day number into an
                                        // epoch day for LocalDate, so a stored 2440590 becomes
                                        // epoch day 2, 1970-01-03.
                                        val date: LocalDate = LocalDate.ofEpochDay((julianDay - 2440588).toLong())
                                        // ofNanoOfDay accepts 0 up to but not including
                                        // 86_400_000_000_000; a time outside that range throws
                                        // DateTimeException and stops the load.
                                        val time: LocalTime = LocalTime.ofNanoOfDay(timeOfDayNanos)
                                        values[i] = LocalDateTime.of(date, time)
                                    }

                                    columnReader.consume()
                                }
                                vectors[c] = SeriesFactory.create(colName, values)
                            }
                        }
                        PrimitiveType.PrimitiveTypeName.FLOAT -> {
                            if (repetitionLevel == 0 || repetitionLevel == 1) {
                                val values = arrayOfNulls<Float>(records)
                                for (i in values.indices) {
                                    val definition = columnReader.currentDefinitionLevel
                                    if (definition == maxDefinition) {
                                        // Read as a primitive float and boxed into the nullable
                                        // array, so absent values stay null rather than 0.0.
                                        values[i] = columnReader.getFloat()
                                    }

                                    columnReader.consume()
                                }
                                vectors[c] = SeriesFactory.create(colName, values)
                            }
                        }
                        PrimitiveType.PrimitiveTypeName.DOUBLE -> {
                            if (repetitionLevel == 0 || repetitionLevel == 1) {
                                val values = arrayOfNulls<Double>(records)
                                for (i in values.indices) {
                                    val definition = columnReader.currentDefinitionLevel
                                    if (definition == maxDefinition) {
                                        // Same pattern as FLOAT, giving a series of nullable
                                        // Doubles.
                                        values[i] = columnReader.getDouble()
                                    }

                                    columnReader.consume()
                                }
                                vectors[c] = SeriesFactory.create(colName, values)
                            }
                        }

                        // Both byte-backed physical types share one path; the logical type decides
                        // between decimal, text and raw bytes.
                        PrimitiveType.PrimitiveTypeName.BINARY, PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY -> {
                            when(originalType) {
                                OriginalType.DECIMAL -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {

                                        val values = arrayOfNulls<BigDecimal>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                val rawValue: ByteArray =
                                                    columnReader.getBinary().bytes
                                                val decimalMetadata = type.decimalMetadata
                                                val scale = decimalMetadata.scale
                                                values[i] =
                                                    BigDecimal(BigInteger(rawValue), scale)
                                            }

                                            columnReader.consume()
                                        }






                                        vectors[c] = SeriesFactory.create(colName, values)
                                    }
                                }
                                OriginalType.UTF8 -> {
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {

                                        val values = arrayOfNulls<String>(records)
                                        for (i in values.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {
                                                values[i] =
                                                    columnReader.getBinary().toStringUsingUTF8()
                                            }
                                            columnReader.consume()
                                        }








                                        vectors[c] = SeriesFactory.create(colName, values)

                                    } else if (repetitionLevel > 1) {
                                        // UTF8 columns whose first repetition level is above 1
                                        // stop the load with UnsupportedEncodingException, a
                                        // subtype of IOException, so it falls under the declared
                                        // @Throws list.
                                        throw UnsupportedEncodingException("Unsuported repition level $repetitionLevel")
                                    }
                                }

                                else -> {

                                    // Any other logical type, and a column with none, keeps the
                                    // raw bytes of each value.
                                    if (repetitionLevel == 0 || repetitionLevel == 1) {

                                        val bytes = arrayOfNulls<ByteArray>(records)
                                        for (i in bytes.indices) {
                                            val definition = columnReader.currentDefinitionLevel
                                            if (definition == maxDefinition) {

                                                bytes[i] = columnReader.getBinary().bytes
                                            }
                                            columnReader.consume()
                                        }





                                        // Absent values stay null in the series rather than
                                        // becoming empty arrays.
                                        vectors[c] = SeriesFactory.create(colName, bytes)
                                    }
                                }
                            }
                        }
                        else -> {
                            // Other physical types produce no series for this slot; the message
                            // goes to standard error and the reader is stepped rowsInGroup times.
                            System.err.println("Unsupported type $type, ${originalType}")
                            var i = 0
                            while (i < rowsInGroup) {
                                columnReader.consume()
                                i++
                            }
                        }
                    }

                }
                // requireNoNulls throws IllegalArgumentException if any column slot stayed null,
                // so every column of the group must have been filled by one of the branches above.
                val groupVectors = vectors.requireNoNulls()
                // The first group's array is taken as it is; after that, each column position is
                // combined with + with the matching column gathered so far, which needs the same
                // column count in every group, and the shared schema provides it.
                joined = joined?.let { Array(it.size) { c -> it[c] + groupVectors[c] } } ?: groupVectors
                rowGroup = reader.readNextRowGroup()
            }
            if (joined != null) {
                // IndexedDataFrame is built from the joined column series and wrapped in
                // DefaultDataFrame; returning from inside use still closes the reader.
                return DefaultDataFrame(IndexedDataFrame(joined))
            }
        }
        // Reached only when the input has no row groups, which leaves df null.
        return null
    }


}
