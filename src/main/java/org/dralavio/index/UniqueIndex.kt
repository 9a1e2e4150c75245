package org.dralavio.index

/**
 * The keys of the rows or of the columns of a frame, in order.
 */
class UniqueIndex<K>(keys: List<K>) : Iterable<K> by keys
