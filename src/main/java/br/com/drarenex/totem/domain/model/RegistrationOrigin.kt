package br.com.drarenex.totem.domain.model

/**
 * Origem do cadastro da criança.
 */
enum class RegistrationOrigin(val raw: String) {
    /**
     * Every raw value is spelled exactly like its constant's name.
     */
    APP_KIDS_FAMILIA("APP_KIDS_FAMILIA"),

    APP_KIDS_MINISTERIO("APP_KIDS_MINISTERIO"),

    WEB_FAMILIA("WEB_FAMILIA"),
}
