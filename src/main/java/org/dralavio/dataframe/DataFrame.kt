package org.dralavio.dataframe

import kotlin.reflect.KClass

import org.dralavio.index.UniqueIndex

/**
 * A table of values of type V, addressed by a row key R and a column key C.
 */
interface DataFrame<R, C, out V> {
    fun getRowIndex(): UniqueIndex<R>

    fun getColumnIndex(): UniqueIndex<C>

    fun rows(): Iterable<R>

    fun columns(): Iterable<C>

    fun getColumnName(column: C): String

    /**
     * The class shared by the values of the column.
     */
    fun getColumnClass(column: C): KClass<*>

    /**
     * The class shared by the values of the row, or null when they share none.
     */
    fun getRowClass(row: R): KClass<*>?

    fun getValueAt(row: R, column: C): V?

    companion object
}
