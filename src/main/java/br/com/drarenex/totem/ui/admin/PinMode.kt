/*
 * Lists three PIN handling modes: Verify, Setup and Change.
 */
package br.com.drarenex.totem.ui.admin

internal enum class PinMode { Verify, Setup, Change }
