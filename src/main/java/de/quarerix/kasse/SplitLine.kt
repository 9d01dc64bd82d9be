/*
 * Ties a pid within order_id to its unit value, memo and qty.
 */
package de.quarerix.kasse

data class SplitLine(val order_id: Long, val pid: String, val unit: Double, val memo: String, val qty: Int)
