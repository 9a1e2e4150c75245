package org.dralavio.dataframe

/**
 * A frame over another one, answering every call from it.
 */
class DefaultDataFrame<R, C, V>(dataFrame: DataFrame<R, C, V>) : DataFrame<R, C, V> by dataFrame
