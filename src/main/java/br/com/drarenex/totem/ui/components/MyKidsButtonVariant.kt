/*
 * Two style variants, Primary and Secondary, for a button component.
 */
package br.com.drarenex.totem.ui.components

enum class MyKidsButtonVariant { Primary, Secondary }
