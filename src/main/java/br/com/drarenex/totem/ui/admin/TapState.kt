/*
 * Mutable tap holder; lastTapAt starting at zero makes the first tap count as one.
 */
package br.com.drarenex.totem.ui.admin

internal class TapState(
    var taps: Int = 0,
    var lastTapAt: Long = 0L,
)
