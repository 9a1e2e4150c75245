package org.dralavio.dataframe

/**
 * Takes rows, columns and column names from the indexes; a column is named after its key.
 */
abstract class AbstractDataFrame<R, C, V> : DataFrame<R, C, V> {
    override fun rows(): Iterable<R> = getRowIndex()

    override fun columns(): Iterable<C> = getColumnIndex()

    override fun getColumnName(column: C): String = column.toString()
}
