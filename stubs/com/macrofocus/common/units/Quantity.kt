// Stand-in for the Quantity class of an outside units library, which this project does not use:
// an amount in some unit U, with only the member that the library reads.
package com.macrofocus.common.units

class Quantity<U>(val amount: Double)
