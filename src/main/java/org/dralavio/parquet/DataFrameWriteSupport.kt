/*
 * Lets a Parquet writer store the rows of a DataFrame, one Parquet message per row. Calls must
 * come in this order: init, then prepareForWrite, then write. init supplies a schema, converting
 * it from the frame's columns when none was given. prepareForWrite keeps the RecordConsumer that
 * every later call writes into. Each write walks the frame's columns in order and pairs column n
 * with schema field n. It encodes each non-null value according to the column's declared class.
 * Nulls are left out for optional fields and raise an error for required ones.
 */
package org.dralavio.parquet

import com.macrofocus.common.units.Quantity
import java.net.URL
import java.nio.ByteBuffer
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.time.Instant
import org.apache.hadoop.conf.Configuration
import org.apache.parquet.Preconditions
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.io.api.Binary
import org.apache.parquet.io.api.RecordConsumer
import org.apache.parquet.schema.GroupType
import org.apache.parquet.schema.MessageType
import org.apache.parquet.schema.Type
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.io.WKTWriter
import org.dralavio.dataframe.DataFrame
import org.dralavio.datetime.DateTimeTz

/**
 * @param R the type of an entry in the Data Frame, usually a row
 */
class DataFrameWriteSupport<R, C, V> : WriteSupport<R> {

    /**
     * Assigned only by prepareForWrite. Every method that writes dereferences it with !!, so any
     * write before prepareForWrite throws a NullPointerException.
     */
    private var recordConsumer: RecordConsumer? = null
    /**
     * Comes either from the deprecated constructor or from init. write uses it with !!, so init
     * has to run before the first record.
     */
    private var rootSchema: MessageType? = null
    /**
     * Set by the two-argument constructor, and by ParquetDataFrameExporter to each frame that it
     * writes; init, when no schema is given, and every write require it.
     */
    internal var rootDataFrame: DataFrame<R, C, V>? = null

    /**
     * With this constructor, rootDataFrame must be assigned before init, because init then builds
     * the schema from that frame.
     */
    constructor() {}

    @Deprecated("will be removed in 2.0.0")
    constructor(schema: MessageType?, dataFrame: DataFrame<R, C, V>?) {
        this.rootSchema = schema
        this.rootDataFrame = dataFrame
    }

    override fun getName(): String = "avro"

    /**
     * A schema given to the constructor is kept as it is, even if its fields do not line up with
     * the frame's columns. The converter runs only when the schema is still null.
     */
    override fun init(configuration: Configuration): WriteSupport.WriteContext {
        // if no parquet schema has been set,
        // use the schema converter to convert the data frame schema to parquet
        if (this.rootSchema == null) {
            val schemaConverter = DataFrameSchemaConverter()
            // Throws a NullPointerException if neither a schema nor a frame has been set by this
            // point.
            this.rootSchema = schemaConverter.convert(rootDataFrame!!)
        }
        // Left empty, so the written file gets no extra key-value metadata.
        val extraMetaData = HashMap<String, String>()
        return WriteSupport.WriteContext(rootSchema, extraMetaData)
    }

    override fun prepareForWrite(recordConsumer: RecordConsumer) {
        this.recordConsumer = recordConsumer
    }

    /**
     * The record's fields are written straight into the message, with no group around them, unlike
     * writeRecord.
     */
    override fun write(record: R) {
        recordConsumer!!.startMessage()
        writeRecordFields(rootSchema!!, rootDataFrame!!, record)
        recordConsumer!!.endMessage()
    }

    /**
     * Does the same as write's body, but puts the fields inside a group instead of a message.
     */
    private fun writeRecord(schema: GroupType, dataFrame: DataFrame<R, C, V>, record: R) {
        recordConsumer!!.startGroup()
        writeRecordFields(schema, dataFrame, record)
        recordConsumer!!.endGroup()
    }

    /**
     * Matching is by position only: the schema must list its fields in the frame's column order
     * and have at least as many fields as the frame has columns. Otherwise fields[index] throws.
     * For example, with columns a, b, c where b is null and optional, fields 0 and 2 are written
     * and field 1 is left absent, which Parquet reads back as null.
     */
    private fun writeRecordFields(schema: GroupType, dataFrame: DataFrame<R, C, V>, record: R) {
        val fields = schema.fields

        val columns = dataFrame.columns()
        var index = 0
        for (column in columns) {
            // The field is looked up for every column, but it is only used to check whether a null
            // is allowed.
            val field = fields[index]
            val value = dataFrame.getValueAt(record, column)

            if (value != null) {
                val columnName = dataFrame.getColumnName(column)
                // The field name written is the frame's column name, not field.name, so the two
                // must match at each index.
                recordConsumer!!.startField(columnName, index)
                // The schema type is passed as null, so the encoding is chosen from the column's
                // declared class alone.
                writeValue(null, dataFrame, column, value)
                recordConsumer!!.endField(columnName, index)
            } else {
                // A null in a required field aborts the record with a RuntimeException after its
                // earlier fields were already started in the message.
                if (field.isRepetition(Type.Repetition.REQUIRED)) {
                    throw RuntimeException("Null-value for required field: $column")
                }
            }
            index++
        }
    }

    private fun writeValue(type: Type?, dataFrame: DataFrame<R, C, V>, column: C, value: V?) {
        writeValueWithoutConversion(type, dataFrame, column, value)
    }

    private fun writeValueWithoutConversion(type: Type?, dataFrame: DataFrame<R, C, V>, column: C, value: V?) {
        // This shadows the type parameter with the frame's declared class for the column, so the
        // branches below test the column's class and not the value's. The only exception is the
        // Char branch, which tests the value itself and so only sees values in columns that are
        // neither Boolean nor Int.
        val type = dataFrame.getColumnClass(column)

        if (Boolean::class == type) {
            recordConsumer!!.addBoolean(value as Boolean)
        } else if (Int::class == type) {
            // An Int column accepts any Number and narrows it with toInt. For example, a Long of
            // 4294967297 is written as 1.
            recordConsumer!!.addInteger((value as Number).toInt())
        } else if (value is Char) {
            // A Char is written as its UTF-16 code, so 'A' becomes 65.
            recordConsumer!!.addInteger(value.toInt())
        } else if (Long::class == type) {
            recordConsumer!!.addLong((value as Number).toLong())
        } else if (Float::class == type) {
            recordConsumer!!.addFloat((value as Number).toFloat())
        } else if (Double::class == type) {
            // A Double column rejects non-numeric values: it prints the column, the value and the
            // value's class, then throws a ClassCastException with the same text.
            if (value !is Number) {
                val message = "Column $column has value $value of type ${value!!::class} instead of Number"
                println(message)
                throw ClassCastException(message)
            }
            recordConsumer!!.addDouble(value.toDouble())
        } else if (Quantity::class == type) {
            // Only the amount is stored; the Quantity's unit is not written.
            recordConsumer!!.addDouble((value as Quantity<*>).amount)
        } else if (ByteArray::class == type) {
            // Either a byte array or a ByteBuffer is accepted. Both are wrapped as reused, which
            // tells Parquet that the caller may change the bytes behind them.
            if (value is ByteArray) {
                recordConsumer!!.addBinary(Binary.fromReusedByteArray(value))

            } else {
                recordConsumer!!.addBinary(Binary.fromReusedByteBuffer(value as ByteBuffer))
            }
        } else if (DateTimeTz::class == type) {
            // Stored as epoch milliseconds of the datetime; the time zone is not written.
            recordConsumer!!.addLong((value as DateTimeTz).datetime.toEpochMilliseconds())
        } else if (Instant::class == type) {
            recordConsumer!!.addLong((value as Instant).toEpochMilliseconds())
        } else if (LocalDateTime::class == type) {
            // The local time is read as UTC, so 1970-01-01T00:00:01 is written as 1000.
            recordConsumer!!.addLong((value as LocalDateTime).toInstant(ZoneOffset.UTC).toEpochMilli())
        } else if (Timestamp::class == type) {
            // Timestamp.time counts milliseconds, so any precision finer than a millisecond is
            // dropped.
            recordConsumer!!.addLong((value as Timestamp).time)
        } else if (String::class == type) {
            recordConsumer!!.addBinary(fromString(value))
        } else if (Enum::class.java.isAssignableFrom(type.java)) {
            recordConsumer!!.addBinary(Binary.fromString(value.toString()))
        } else if (URL::class == type) {
            // A URL is stored as the text of toExternalForm.
            recordConsumer!!.addBinary(fromURL(value))
        } else if (Geometry::class == type) {
            // Geometry and its Point, LineString and Polygon subclasses are all stored as WKT
            // text; for example, a point at 1,2 becomes "POINT (1 2)".
            recordConsumer!!.addBinary(fromGeometry(value))
        } else if (Point::class == type) {
            recordConsumer!!.addBinary(fromGeometry(value))
        } else if (LineString::class == type) {
            recordConsumer!!.addBinary(fromGeometry(value))
        } else if (Polygon::class == type) {
            recordConsumer!!.addBinary(fromGeometry(value))
        } else {
            // For an unhandled class the message is only printed; no value is added and no
            // exception is thrown.
            val message = "Unknown column class $type for $column and value $value"
            println(message)
        }
    }

    private fun fromString(value: Any?): Binary {
        // A CharSequence is used directly; anything else is converted through toString first.
        if (value is CharSequence)
            return Binary.fromCharSequence(value)
        else
            return Binary.fromCharSequence(value.toString())
    }

    private fun fromURL(value: Any?): Binary? {
        if (value is URL)
            return Binary.fromCharSequence(value.toExternalForm())
        else
            return null
    }

    private fun fromGeometry(value: Any?): Binary? {
        if (value is Geometry)
            return Binary.fromCharSequence(WKTWriter().write(value))
        else
            return null
    }

    /**
     * Wraps a list value in a group and writes its elements. Subclasses supply the handling of
     * collections and object arrays and the markers around array contents. Arrays of primitives
     * are handled here.
     */
    private abstract inner class ListWriter {
        protected abstract fun writeCollection(type: GroupType?, dataFrame: DataFrame<R, C, V>, collection: Collection<*>?)

        protected abstract fun writeObjectArray(type: GroupType?, dataFrame: DataFrame<R, C, V>, array: Array<Any?>?)

        protected abstract fun startArray()

        protected abstract fun endArray()

        fun writeList(schema: GroupType?, dataFrame: DataFrame<R, C, V>, value: Any) {
            recordConsumer!!.startGroup()
            // A value that is neither a Collection nor a Java array is rejected by the check below
            // with an IllegalArgumentException.
            if (value is Collection<*>) {
                // write the collection elements
                writeCollection(schema, dataFrame, value)
            } else { // not a collection...
                // this will fail if the value is not an array
                val valueClass = value.javaClass
                Preconditions.checkArgument(valueClass.isArray,
                        "Cannot write unless collection or array: " + valueClass.getName())
                // write the array elements
                writeJavaArray(schema, dataFrame, valueClass, value)
            }
            recordConsumer!!.endGroup()
        }

        // should only be called if the value is an array
        fun writeJavaArray(schema: GroupType?, dataFrame: DataFrame<R, C, V>, arrayClass: Class<*>, value: Any) {
            val elementClass = arrayClass.getComponentType()

            // Arrays of objects go to the subclass's writeObjectArray; only primitive arrays go on
            // to the branches below.
            if (!elementClass.isPrimitive()) {
                writeObjectArray(schema, dataFrame, value as Array<Any?>)
                return
            }

            // specially handle primitive arrays
            val primitiveType = dataFrame.getColumnClass(null as C)

            if (Boolean::class == primitiveType) {
                Preconditions.checkArgument(elementClass === java.lang.Boolean.TYPE,
                        "Cannot write as boolean array: " + arrayClass.getName())
                writeBooleanArray(value as BooleanArray)
            } else if (Int::class == primitiveType) {
                // The int encoding accepts byte, char, short and int arrays, widening each
                // element; a byte -1 stays -1 and the char 'a' becomes 97.
                if (elementClass === java.lang.Byte.TYPE) {
                    writeByteArray(value as ByteArray)
                } else if (elementClass === Character.TYPE) {
                    writeCharArray(value as CharArray)
                } else if (elementClass === java.lang.Short.TYPE) {
                    writeShortArray(value as ShortArray)
                } else if (elementClass === Integer.TYPE) {
                    writeIntArray(value as IntArray)
                } else {
                    throw IllegalArgumentException("Cannot write as an int array: " + arrayClass.getName())
                }
            } else if (Long::class == primitiveType) {
                Preconditions.checkArgument(elementClass === java.lang.Long.TYPE,
                        "Cannot write as long array: " + arrayClass.getName())
                writeLongArray(value as LongArray)
            } else if (Float::class == primitiveType) {
                Preconditions.checkArgument(elementClass === java.lang.Float.TYPE,
                        "Cannot write as float array: " + arrayClass.getName())
                writeFloatArray(value as FloatArray)
            } else if (Double::class == primitiveType) {
                Preconditions.checkArgument(elementClass === java.lang.Double.TYPE,
                        "Cannot write as double array: " + arrayClass.getName())
                writeDoubleArray(value as DoubleArray)
            } else {
                throw IllegalArgumentException("Cannot write " + dataFrame.getColumnClass(null as C) +
                        " array: " + arrayClass.getName())
            }
        }

        protected fun writeBooleanArray(array: BooleanArray) {
            // An empty array writes nothing between the group's start and end, and startArray and
            // endArray are not called. The same holds for each primitive writer below.
            if (array.size > 0) {
                startArray()
                for (b in array) {
                    recordConsumer!!.addBoolean(b)
                }
                endArray()
            }
        }

        protected fun writeByteArray(array: ByteArray) {
            if (array.size > 0) {
                startArray()
                for (b in array) {
                    recordConsumer!!.addInteger(b.toInt())
                }
                endArray()
            }
        }

        protected fun writeShortArray(array: ShortArray) {
            if (array.size > 0) {
                startArray()
                for (s in array) {
                    recordConsumer!!.addInteger(s.toInt())
                }
                endArray()
            }
        }

        protected fun writeCharArray(array: CharArray) {
            if (array.size > 0) {
                startArray()
                for (c in array) {
                    recordConsumer!!.addInteger(c.toInt())
                }
                endArray()
            }
        }

        protected fun writeIntArray(array: IntArray) {
            if (array.size > 0) {
                startArray()
                for (i in array) {
                    recordConsumer!!.addInteger(i)
                }
                endArray()
            }
        }

        protected fun writeLongArray(array: LongArray) {
            if (array.size > 0) {
                startArray()
                for (l in array) {
                    recordConsumer!!.addLong(l)
                }
                endArray()
            }
        }

        protected fun writeFloatArray(array: FloatArray) {
            if (array.size > 0) {
                startArray()
                for (f in array) {
                    recordConsumer!!.addFloat(f)
                }
                endArray()
            }
        }

        protected fun writeDoubleArray(array: DoubleArray) {
            if (array.size > 0) {
                startArray()
                for (d in array) {
                    recordConsumer!!.addDouble(d)
                }
                endArray()
            }
        }
    }

    /**
     * These are the group and field names Parquet uses in its map and list layouts: "array" is the
     * older repeated name for lists, and LIST_ELEMENT_NAME is the only one visible outside this
     * class.
     */
    companion object {
        private val MAP_REPEATED_NAME = "key_value"
        private val MAP_KEY_NAME = "key"
        private val MAP_VALUE_NAME = "value"
        private val LIST_REPEATED_NAME = "list"
        private val OLD_LIST_REPEATED_NAME = "array"
        const val LIST_ELEMENT_NAME = "element"
    }
}
