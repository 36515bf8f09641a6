package br.com.drarenex.totem.ui.register

/** `apiValue` é o valor enviado à API; `label` é o texto exibido. */
enum class Sexo(val apiValue: String, val label: String) { M("MASCULINO", "Masculino"), F("FEMININO", "Feminino") }
