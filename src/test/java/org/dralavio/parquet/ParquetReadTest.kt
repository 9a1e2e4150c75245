/*
 * Checks reading Parquet and the low-level output and input pieces that writing uses. One test
 * writes a record with Parquet's example writer over many physical and logical column types, then
 * checks the value and class each column reads back as. It also checks that an empty record reads
 * back as all nulls. The other two tests check that both ParquetStream classes open as Parquet
 * input over written bytes. They also check that both PositionOutputStream classes start counting
 * from a given offset.
 */
package org.dralavio.parquet

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.apache.parquet.example.data.simple.NanoTime
import org.apache.parquet.example.data.simple.SimpleGroupFactory
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.parquet.hadoop.example.ExampleParquetWriter
import org.apache.parquet.io.api.Binary
import org.apache.parquet.schema.MessageTypeParser
import org.dralavio.dataframe.DataFrame
import org.dralavio.dataframe.IndexedDataFrame
import org.dralavio.series.seriesOf

class ParquetReadTest {
    @Test
    fun readsColumnTypesOfOtherWriters() {
        // Every field is optional, so a record may leave it out; the declaration order fixes the
        // column order that the assertions below walk by position.
        val schema = MessageTypeParser.parseMessageType("""message m {
            optional int32 date (DATE); optional int32 dec32 (DECIMAL(9,2)); optional int64 dec64 (DECIMAL(18,3));
            optional fixed_len_byte_array(2) decfix (DECIMAL(4,2)); optional int32 tmillis (TIME_MILLIS);
            optional int64 tmicros (TIME_MICROS); optional int64 tsmillis (TIMESTAMP_MILLIS);
            optional int64 tsmicros (TIMESTAMP_MICROS); optional int96 int96; optional int32 i8 (INT_8);
            optional int32 u8 (UINT_8); optional int32 i16 (INT_16); optional int32 i32 (INT_32); optional int64 l;
            optional double d; optional float f; optional boolean b; optional binary s (UTF8); optional binary raw; }""")
        val out = ByteArrayOutputStream()
        // A row group a row: both rows are read.
        ExampleParquetWriter.builder(ParquetOutputFile(out)).withType(schema).withRowGroupSize(1L)
                .withMinRowCountForPageSizeCheck(1).build().use { writer ->
            writer.write(SimpleGroupFactory(schema).newGroup()
                    .append("date", 19000).append("dec32", 12345).append("dec64", 123456L)
                    .append("decfix", Binary.fromConstantByteArray(byteArrayOf(0x04, 0xD2.toByte())))
                    .append("tmillis", 3_600_000).append("tmicros", 1_500_000L).append("tsmillis", 1_500L)
                    .append("tsmicros", -1_500_000L).append("int96", NanoTime(2440589, 3_600_000_000_000L))
                    .append("i8", -5).append("u8", 200).append("i16", -300).append("i32", 7).append("l", 8L)
                    .append("d", 0.25).append("f", 0.5f).append("b", true).append("s", "héllo")
                    .append("raw", Binary.fromConstantByteArray(byteArrayOf(9))))
            // A record with no field set, so every column of row 1 reads back as null.
            writer.write(SimpleGroupFactory(schema).newGroup())
        }
        // The bytes are read from a plain input stream, with no file on disk.
        val df = DataFrame.readParquet(out.toByteArray().inputStream())

        val row = df.columns().map { df.getValueAt(0, it) }
        val epoch = LocalDateTime.of(1970, 1, 1, 0, 0)
        // Decimals scale the stored unscaled integer: 12345 at scale 2 is 123.45, 123456 at scale
        // 3 is 123.456, and the big-endian bytes 0x04 0xD2 make 1234, which at scale 2 is 12.34.
        // Times count from midnight: 3,600,000 ms is 01:00 and 1,500,000 µs is 00:00:01.5.
        // Timestamps count from the epoch, so -1,500,000 µs is 1.5 s before it. UINT_8 200 comes
        // back as a Short because it does not fit a signed Byte.
        assertEquals(listOf(LocalDate.ofEpochDay(19000), BigDecimal("123.45"), BigDecimal("123.456"), BigDecimal("12.34"),
                LocalTime.of(1, 0), LocalTime.of(0, 0, 1, 500_000_000), epoch.plusNanos(1_500_000_000),
                epoch.minusNanos(1_500_000_000), LocalDateTime.of(1970, 1, 2, 1, 0), (-5).toByte(), 200.toShort(),
                (-300).toShort(), 7, 8L, 0.25, 0.5f, true, "héllo"), row.dropLast(1))
        // The raw binary column comes back as a ByteArray, which has no content equality, so it is
        // dropped from the list comparison and checked by content here.
        assertContentEquals(byteArrayOf(9), row.last() as ByteArray)
        // 19 is the number of fields in the schema.
        assertEquals(List(19) { null }, df.columns().map { df.getValueAt(1, it) })
    }

    @Test
    fun parquetStreamsServeBytesAsSeekableFile() {
        val out = ByteArrayOutputStream()
        // Three rows are written in one call, so the reader sees one row group holding all three.
        IndexedDataFrame(arrayOf(seriesOf("n", 1, 2, 3))).writeParquet(out)
        // The two ParquetStream classes come from different packages, and each is opened over the
        // same written bytes.
        for (file in listOf(ParquetStream("p", out), org.dralavio.exporter.parquet.ParquetStream("e", out))) {
            ParquetFileReader.open(file).use { reader ->
                assertEquals(3, reader.recordCount)
                assertEquals(3, reader.readNextRowGroup().rowCount)
            }
        }
    }

    @Test
    fun positionStreamsCountFromOffset() {
        val out = ByteArrayOutputStream()
        val streams = listOf(PositionOutputStream(out, 4), org.dralavio.exporter.parquet.PositionOutputStream(out, 4))
        for (stream in streams) {
            stream.write(1)
            stream.write(ByteArray(3))
            // Six bytes from index 2 of the array; with the one and three written before, that
            // makes ten bytes past offset 4, giving 14.
            stream.write(ByteArray(10), 2, 6)
            assertEquals(14, stream.pos)
        }
        // Each stream wrote ten bytes into the same buffer; the offset shifts only the reported
        // position, not what is written.
        assertEquals(20, out.size())
        // A stream made by ParquetOutputFile reports position 0 even though the buffer already
        // holds 20 bytes.
        assertEquals(0, ParquetOutputFile(out).create(0).pos)
    }
}
