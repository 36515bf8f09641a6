/*
 * Lists the two connection types a printer setting can select.
 */
package br.com.drarenex.totem.data.printer

enum class PrinterTransport { USB, WIFI }
