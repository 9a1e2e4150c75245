package org.dralavio.dataframe

import kotlin.reflect.KClass

import org.dralavio.index.UniqueIndex
import org.dralavio.series.Series

/**
 * Columns are the series, named after them and in array order; rows are their positions 0 to n-1.
 */
class IndexedDataFrame(series: Array<Series<Int, Any?>>) : AbstractDataFrame<Int, String, Any?>() {
    private val seriesByName = series.associateBy { it.name }
    private val rowIndex = UniqueIndex((0 until (series.firstOrNull()?.size ?: 0)).toList())
    private val columnIndex = UniqueIndex(series.map { it.name })

    override fun getRowIndex(): UniqueIndex<Int> = rowIndex

    override fun getColumnIndex(): UniqueIndex<String> = columnIndex

    override fun getColumnClass(column: String): KClass<*> = seriesByName.getValue(column).type

    /**
     * The values of a row lie in columns of different classes, so no row class is given.
     */
    override fun getRowClass(row: Int): KClass<*>? = null

    override fun getValueAt(row: Int, column: String): Any? = seriesByName.getValue(column)[row]
}
