/*
 * Round-trips frames through Parquet and compares their values row by row. The write targets
 * tested are a File, an OutputStream with a chosen codec and kotlinx-io sinks. They also include
 * the exporter that puts several frames into one output, and a row-at-a-time writer built from a
 * Hadoop Path or a Parquet output file. Further tests check the schema the converter builds from
 * column classes and how values of many JVM classes are stored and read back. The last test checks
 * that a value which does not match its declared column class makes writing fail.
 */
package org.dralavio.parquet

import com.macrofocus.common.units.Quantity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.URL
import java.nio.file.Files
import java.sql.Timestamp
import java.time.LocalDateTime
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant
import kotlinx.io.Buffer
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.schema.MessageTypeParser
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.dralavio.dataframe.DataFrame
import org.dralavio.dataframe.IndexedDataFrame
import org.dralavio.datetime.DateTimeTz
import org.dralavio.series.seriesOf

class ParquetWriteTest {
    /**
     * Two rows with a null in the text column, so nullable values are exercised wherever this
     * frame is written.
     */
    private val frame = IndexedDataFrame(arrayOf(seriesOf("name", "Ada", null), seriesOf("born", 1815, 1906)))

    /**
     * Rows as lists of values in column order, so frames compare by content whatever their class.
     */
    private fun values(df: DataFrame<Int, String, Any?>) = df.rows().map { row -> df.columns().map { df.getValueAt(row, it) } }

    /**
     * A new temporary directory on each call, so several files all named frame.parquet never meet.
     */
    private fun tempFile() = File(Files.createTempDirectory("parquet").toFile(), "frame.parquet")

    @Test
    fun writesAndReadsFileStreamAndSinks() {
        val file = tempFile()
        frame.writeParquet(file)
        assertEquals(listOf(listOf("Ada", 1815), listOf(null, 1906)), values(DataFrame.readParquet(file)))

        val out = ByteArrayOutputStream()
        // The GZIP-compressed output must read back the same values as the uncompressed file.
        frame.writeParquet(out, CompressionCodecName.GZIP)
        assertEquals(values(frame), values(DataFrame.readParquet(ByteArrayInputStream(out.toByteArray()))))

        // A Buffer is both a sink and a source, so the same object is written to and then read
        // from.
        val buffer = Buffer()
        frame.writeParquet(buffer)
        assertEquals(values(frame), values(DataFrame.readParquet(buffer)))

        val path = kotlinx.io.files.Path(tempFile().path)
        // The sink is closed by use before the file is opened for reading.
        SystemFileSystem.sink(path).buffered().use { frame.writeParquet(it) }
        assertEquals(values(frame), values(SystemFileSystem.source(path).buffered().use { DataFrame.readParquet(it) }))
    }

    @Test
    fun exporterWritesSeveralFramesIntoOneOutput() {
        val out = ByteArrayOutputStream()
        val exporter = ParquetDataFrameExporter<Int, String, Any?>(out)
        exporter.write(frame)
        exporter.write(IndexedDataFrame(arrayOf(seriesOf("name", "Grace"), seriesOf("born", 1906))))
        // Both frames go to one output, so the name column holds the rows of each in write order;
        // the bytes are read only after close.
        exporter.close()
        assertEquals(listOf("Ada", null, "Grace"), values(DataFrame.readParquet(ByteArrayInputStream(out.toByteArray()))).map { it[0] })

        val file = tempFile()
        ParquetDataFrameExporter<Int, String, Any?>(file).exportParquet(frame)
        assertEquals(values(frame), values(DataFrame.readParquet(file)))
    }

    @Test
    fun parquetWriterWritesRowsToPathAndOutputFile() {
        val file = tempFile()
        DataFrameParquetWriter.builder<Int, String, Any?>(Path(file.toString())).withSchema(frame).build().use { writer ->
            frame.rows().forEach { writer.write(it) }
        }
        assertEquals(values(frame), values(DataFrame.readParquet(file)))

        val out = ByteArrayOutputStream()
        // Only row key 1 is written, so the output holds a single row: the null name and 1906.
        DataFrameParquetWriter.builder<Int, String, Any?>(ParquetOutputFile(out)).withSchema(frame).build().use { it.write(1) }
        assertEquals(listOf(listOf(null, 1906)), values(DataFrame.readParquet(ByteArrayInputStream(out.toByteArray()))))

        val path = tempFile()
        DataFrameParquetWriter(Path(path.toString()), frame).use { it.write(0) }
        assertEquals(listOf(listOf("Ada", 1815)), values(DataFrame.readParquet(path)))
    }

    @Test
    fun converterMapsColumnsAndRefusesUnlistedClass() {
        // The message is named after the frame's class. A String column maps to optional binary
        // STRING, and a LocalDateTime column maps to int64 milliseconds with the UTC flag set.
        // LocalDateTime.MIN only gives the column its class.
        val schema = DataFrameSchemaConverter().convert(IndexedDataFrame(arrayOf(seriesOf("name", "Ada"), seriesOf("when", LocalDateTime.MIN))))
        assertEquals(MessageTypeParser.parseMessageType("message IndexedDataFrame { optional binary name (STRING); " +
                "optional int64 when (TIMESTAMP(MILLIS,true)); }"), schema)

        // BigDecimal has no mapping in the converter, which throws instead of building a schema.
        assertFailsWith<UnsupportedOperationException> {
            DataFrameSchemaConverter().convert(IndexedDataFrame(arrayOf(seriesOf("price", BigDecimal.ONE))))
        }
    }

    @Test
    fun writeSupportTurnsValuesIntoParquetValues() {
        val millis = 1_700_000_000_123
        val instant = Instant.fromEpochMilliseconds(millis)
        // The same moment as millis read as UTC wall-clock time. Its nanos are whole milliseconds,
        // so nothing is lost in millisecond timestamps, and all four time columns read back equal
        // to it.
        val time = LocalDateTime.of(2023, 11, 14, 22, 13, 20, 123_000_000)
        // Declared as Geometry so the series takes Geometry, not the point's own class, as its
        // element class.
        val point: Geometry = GeometryFactory().createPoint(Coordinate(1.0, 2.0))
        // Each series has a null in row 1, so every column class is also written as missing.
        val df = IndexedDataFrame(arrayOf(
                seriesOf("flag", true, null), seriesOf("count", 7L, null), seriesOf("ratio", 0.5f, null),
                seriesOf("bytes", byteArrayOf(1, 2), null), seriesOf("tz", DateTimeTz(instant), null),
                seriesOf("instant", instant, null), seriesOf("stamp", Timestamp(millis), null),
                seriesOf("local", time, null), seriesOf("shape", point, null),
                seriesOf("url", URL("https://example.org/a"), null), seriesOf("state", Thread.State.NEW, null),
                seriesOf("weight", Quantity<Any>(2.5), null)))
        val out = ByteArrayOutputStream()
        df.writeParquet(out)
        val read = DataFrame.readParquet(ByteArrayInputStream(out.toByteArray()))

        val row = values(read)[0]
        // Byte arrays have no content equality, so columns 3 and 10 are checked by content here
        // and left out of the list below; the enum is stored as the bytes of its name.
        assertContentEquals(byteArrayOf(1, 2), row[3] as ByteArray)
        assertContentEquals("NEW".toByteArray(), row[10] as ByteArray)
        // The geometry reads back as its WKT text, the URL as its string and the quantity as its
        // amount.
        assertEquals(listOf(true, 7L, 0.5f, time, time, time, time, "POINT (1 2)", "https://example.org/a", 2.5),
                row.filterIndexed { index, _ -> index != 3 && index != 10 })
        // 12 is the number of columns, all null in the second row.
        assertEquals(List(12) { null }, values(read)[1])
    }

    @Test
    fun writeSupportRefusesNonNumberInDoubleColumn() {
        // Delegates everything to a one-column text frame but reports that column's class as
        // Double.
        class TextInDoubleColumn : DataFrame<Int, String, Any?> by IndexedDataFrame(arrayOf(seriesOf("d", "text"))) {
            override fun getColumnClass(column: String): KClass<*> = Double::class
        }
        // Writing the text value into the column declared as Double fails with a
        // ClassCastException.
        assertFailsWith<ClassCastException> { TextInDoubleColumn().writeParquet(ByteArrayOutputStream()) }
    }
}
