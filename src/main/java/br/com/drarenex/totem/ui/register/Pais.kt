/*
 * Describes a selectable country by code, name, ddi, flag and national phone digit bounds, with a
 * fixed preset list that starts with Brazil.
 */
package br.com.drarenex.totem.ui.register

/**
 * The defaults of 8 and 15 apply only when a constructor call leaves out the bounds; every preset
 * below passes both.
 */
data class Pais(
    val code: String,
    val nome: String,
    val ddi: String,
    val flag: String,
    /** Dígitos mínimo/máximo aceitos para o telefone nacional no país. */
    val minPhoneDigits: Int = 8,
    val maxPhoneDigits: Int = 15,
) {
    companion object {
        val BR = Pais("BR", "Brasil", "55", "\uD83C\uDDE7\uD83C\uDDF7", 10, 11)
        /**
         * BR is the same instance as the first element, so a lookup by equality or by identity
         * finds it at index 0.
         */
        val DEFAULTS = listOf(
            BR,
            Pais("US", "Estados Unidos", "1", "\uD83C\uDDFA\uD83C\uDDF8", 10, 10),
            Pais("AR", "Argentina", "54", "\uD83C\uDDE6\uD83C\uDDF7", 10, 11),
            Pais("UY", "Uruguai", "598", "\uD83C\uDDFA\uD83C\uDDFE", 8, 9),
            Pais("PY", "Paraguai", "595", "\uD83C\uDDF5\uD83C\uDDFE", 9, 9),
            Pais("CL", "Chile", "56", "\uD83C\uDDE8\uD83C\uDDF1", 9, 9),
            Pais("PT", "Portugal", "351", "\uD83C\uDDF5\uD83C\uDDF9", 9, 9),
            Pais("ES", "Espanha", "34", "\uD83C\uDDEA\uD83C\uDDF8", 9, 9),
            Pais("MX", "México", "52", "\uD83C\uDDF2\uD83C\uDDFD", 10, 10),
            Pais("CO", "Colômbia", "57", "\uD83C\uDDE8\uD83C\uDDF4", 10, 10),
            Pais("PE", "Peru", "51", "\uD83C\uDDF5\uD83C\uDDEA", 9, 9),
        )
    }
}
