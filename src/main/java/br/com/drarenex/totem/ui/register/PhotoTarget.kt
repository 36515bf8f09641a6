/*
 * Selects whose photo is taken: Responsavel, or the Crianca at an index.
 */
package br.com.drarenex.totem.ui.register

sealed interface PhotoTarget {
    data object Responsavel : PhotoTarget
    data class Crianca(val index: Int) : PhotoTarget
}
