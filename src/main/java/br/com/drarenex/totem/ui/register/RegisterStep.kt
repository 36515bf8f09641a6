/*
 * Steps of the register flow, listed from RESP_FOTO through TERMO to REVISAO.
 */
package br.com.drarenex.totem.ui.register

enum class RegisterStep {
    RESP_FOTO,
    RESP_IDENTIDADE,
    RESP_CONTATO,
    KID_FOTO,
    KID_IDENTIDADE,
    KID_EXTRAS,
    KID_ALERGIAS,
    KID_NECESSIDADES,
    TERMO,
    REVISAO,
}
