package br.com.drarenex.totem.ui.navigation

import java.net.URLEncoder

/**
 * Monta as rotas com argumentos declaradas em [TotemNavGraph].
 */
object Routes {
    /** "register", com phone/dob como query apenas quando não nulos. */
    fun register(phone: String?, dob: String?): String {
        val args = listOfNotNull(
            phone?.let { "phone=${encode(it)}" },
            dob?.let { "dob=${encode(it)}" },
        )
        return if (args.isEmpty()) "register" else "register?" + args.joinToString("&")
    }

    fun noChildren(guardianName: String): String = "no_children?guardian=${encode(guardianName)}"

    fun feedback(labels: Int): String = "feedback/$labels"

    /** Espaço vira %20 (não '+'), pois a navegação decodifica só as sequências %XX. */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
