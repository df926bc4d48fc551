/*
 * Pairs a price with a minimum integer threshold.
 */
package org.zenvaria.app

data class Tier(val min: Int, val price: Double)
