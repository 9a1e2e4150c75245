/*
 * Derives a Parquet MessageType from a DataFrame by mapping each column's class to a primitive
 * Parquet type, with logical annotations for strings, enums and timestamps. convert walks the
 * columns in order, uses each column's name as the field name and builds every field through the
 * OPTIONAL overload of convertField, so each field may hold nulls. A class outside the supported
 * list raises UnsupportedOperationException, which aborts the whole schema rather than skipping
 * the column.
 */
package org.dralavio.parquet

import com.macrofocus.common.units.Quantity
import java.net.URL
import java.sql.Timestamp
import java.time.LocalDateTime
import kotlin.time.Instant
import org.apache.hadoop.conf.Configuration
import org.apache.parquet.schema.LogicalTypeAnnotation
import org.apache.parquet.schema.MessageType
import org.apache.parquet.schema.PrimitiveType
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.BINARY
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.BOOLEAN
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.DOUBLE
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.FLOAT
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.INT32
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.INT64
import org.apache.parquet.schema.Type
import org.apache.parquet.schema.Type.Repetition
import org.apache.parquet.schema.Types
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.dralavio.dataframe.DataFrame
import org.dralavio.datetime.DateTimeTz

class DataFrameSchemaConverter {
    constructor()

    constructor(conf: Configuration?)

    fun <R, C, V> convert(dataFrame: DataFrame<R, C, V>): MessageType {
        // Field order follows columns(), and the message itself is named after the DataFrame's
        // runtime class rather than after any column.
        return MessageType(dataFrame::class.simpleName, convertFields(dataFrame))
    }

    private fun <R, C, V> convertFields(dataFrame: DataFrame<R, C, V>): List<Type> {
        val types: MutableList<Type> = ArrayList()
        for (field in dataFrame.columns()) {
            types.add(convertField(dataFrame, field))
        }
        return types
    }

    /**
     * Every column goes through this overload, so each Parquet field is OPTIONAL and may hold
     * nulls.
     */
    private fun <R, C, V> convertField(fieldName: String, dataFrame: DataFrame<R, C, V>, column: C): Type {
        return convertField(fieldName, dataFrame, column, Repetition.OPTIONAL)
    }

    /**
     * Picks the Parquet physical type from the column's class. For example, an Int column named
     * age becomes optional int32 age, and a String column becomes binary with the string
     * annotation.
     */
    private fun <R, C, V> convertField(fieldName: String, dataFrame: DataFrame<R, C, V>, column: C, repetition: Repetition): Type {
        var builder: Types.PrimitiveBuilder<PrimitiveType>? = null
        // Matching is by exact class equality, so a subclass only matches if it is listed itself;
        // enum classes, which all extend Enum, are the one exception.
        val type = dataFrame.getColumnClass(column)
        if (type == Boolean::class) {
            builder = Types.primitive(BOOLEAN, repetition)
        } else if (type == Int::class) {
            builder = Types.primitive(INT32, repetition)
        } else if (type == Long::class) {
            builder = Types.primitive(INT64, repetition)
        } else if (type == Float::class) {
            builder = Types.primitive(FLOAT, repetition)
        } else if (type == Double::class) {
            builder = Types.primitive(DOUBLE, repetition)
        } else if (type == Quantity::class) {
            builder = Types.primitive(DOUBLE, repetition)
        } else if (type == ByteArray::class) {
            builder = Types.primitive(BINARY, repetition)
        } else if (type == String::class) {
            builder = Types.primitive(BINARY, repetition).`as`(LogicalTypeAnnotation.stringType())
        } else if (type == DateTimeTz::class) {
            builder = Types.primitive(INT64, repetition).`as`(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS))
        } else if (type == Instant::class) {
            builder = Types.primitive(INT64, repetition).`as`(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS))
        } else if (type == LocalDateTime::class) {
            builder = Types.primitive(INT64, repetition).`as`(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS))
        } else if (type == Timestamp::class) {
            builder = Types.primitive(INT64, repetition).`as`(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS))
        } else if (Enum::class.java.isAssignableFrom(type.java)) {
            builder = Types.primitive(BINARY, repetition).`as`(LogicalTypeAnnotation.enumType())
        } else if (type == URL::class) {
            builder = Types.primitive(BINARY, repetition).`as`(LogicalTypeAnnotation.stringType())
        } else if (type == Geometry::class || type == Point::class || type == LineString::class || type == Polygon::class) {
            builder = Types.primitive(BINARY, repetition).`as`(LogicalTypeAnnotation.stringType())
        } else {
            // Throwing here aborts convert for the whole DataFrame, so a single unsupported column
            // prevents any schema from being produced.
            throw UnsupportedOperationException("Cannot convert type $type for field $fieldName")
        }
        // builder is never null at this point, because every branch that does not assign it
        // throws.
        return builder!!.named(fieldName)
    }

    /**
     * Bridges from a column key to the name-based overloads; columns whose names repeat produce
     * fields with the same name, since no check is made here.
     */
    private fun <R, C, V> convertField(dataFrame: DataFrame<R, C, V>, field: C): Type {
        // The column name becomes the Parquet field name.
        val columnName: String = dataFrame.getColumnName(field)
        return convertField(columnName, dataFrame, field)
    }

    private fun isElementType(repeatedType: Type, parentName: String): Boolean {
        return repeatedType.isPrimitive ||
                repeatedType.asGroupType().fieldCount > 1 ||
                repeatedType.asGroupType().getType(0).isRepetition(Repetition.REPEATED) ||
                repeatedType.name == "array" ||
                repeatedType.name == parentName + "_tuple"
    }


    companion object {
        private val ADD_LIST_ELEMENT_RECORDS_DEFAULT = true
    }
}
