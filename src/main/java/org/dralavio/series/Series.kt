package org.dralavio.series

import kotlin.reflect.KClass

/**
 * A named column of values for the rows R, in row order, that knows the class of its elements.
 */
class Series<R, out V>(val name: String, val type: KClass<*>, private val values: Array<out V>) {
    val size: Int
        get() = values.size

    operator fun get(index: Int): V = values[index]

    /**
     * The values of this series followed by those of the other, under this name and element class.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun plus(other: Series<R, @UnsafeVariance V>): Series<R, V> = Series(name, type, (values as Array<V>) + other.values)
}

object SeriesFactory {
    /**
     * The element class is the array's component type.
     */
    fun <T> create(name: String, values: Array<out T>): Series<Int, T> {
        return Series(name, values.javaClass.componentType.kotlin, values)
    }
}

fun <T> seriesOf(name: String, vararg values: T): Series<Int, T> = SeriesFactory.create(name, values)
