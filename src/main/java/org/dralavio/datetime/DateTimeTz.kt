package org.dralavio.datetime

import kotlin.time.Instant

/**
 * A moment in time.
 */
class DateTimeTz(val datetime: Instant)
