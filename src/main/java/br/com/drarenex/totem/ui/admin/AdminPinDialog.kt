/*
 * A Compose dialog that gates entry to a protected screen behind a numeric PIN kept in the session
 * store, and also lets the user create or replace that PIN. A coroutine collects the stored PIN,
 * and its first emission picks the starting mode: Setup when no PIN exists, Verify otherwise.
 * Nothing is drawn until that mode is known. The confirm button then checks or saves the input for
 * the current mode. Every successful path ends by calling onSuccess.
 */
package br.com.drarenex.totem.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.ui.components.TotemOutlinedTextField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Diálogo de PIN administrativo usado para proteger o acesso à tela de Configurações.
 *
 * Três modos:
 *  - [PinMode.Setup]  — PIN ausente: cadastra um novo PIN com confirmação.
 *  - [PinMode.Verify] — PIN presente: valida o PIN digitado contra o armazenado.
 *  - [PinMode.Change] — exibido após a validação do modo Verify quando o usuário
 *    optou por alterar o PIN: solicita novo PIN + confirmação e persiste.
 *
 * Este dialog valida localmente (sem bloqueio por tentativas erradas).
 */
@Composable
fun AdminPinDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // The store is looked up once and reused across recompositions, so the collector below and the
    // click handlers share the same instance.
    val store = remember { ServiceLocator.sessionStore }
    val scope = rememberCoroutineScope()

    // Holds the most recent emitted PIN. It is null before the first emission and also when
    // nothing is stored, which is why the Verify checks supply a fallback.
    val storedPin = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }

    // Modo atual; permanece null até o PIN armazenado ser carregado.
    val modeState = remember { mutableStateOf<PinMode?>(null) }

    // Observa o PIN armazenado e define o modo inicial.
    LaunchedEffect(Unit) {
        // The collector runs for as long as the dialog stays composed. Later emissions refresh
        // storedPin, so Verify compares against the newest saved value. The mode, however, is
        // chosen only once.
        store.adminPin.collect { pin ->
            storedPin.value = pin
            loaded.value = true

            // Primeiro valor determina o modo (depois mantém-se estável).
            if (modeState.value == null) {
                // Both null and blank count as missing. A stored "" or "  " therefore opens Setup
                // rather than Verify.
                modeState.value = if (pin.isNullOrBlank()) PinMode.Setup else PinMode.Verify
            }
        }
    }

    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // error and info are separate messages shown in different colours. Any edit to either field
    // clears error, while info is cleared only when the user enters Change mode.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }

    // Nada é exibido enquanto o modo ainda não foi definido.
    val mode = modeState.value ?: return

    val title = when (mode) {
        PinMode.Verify -> "Acesso administrativo"
        PinMode.Setup -> "Definir PIN administrativo"
        PinMode.Change -> "Alterar PIN"
    }

    val message = when (mode) {
        PinMode.Verify -> "Digite o PIN para acessar as configurações."
        PinMode.Setup -> "Defina um PIN numérico de 4 a 6 dígitos para proteger o acesso às configurações."
        PinMode.Change -> "Digite o novo PIN de 4 a 6 dígitos e confirme."
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    when (mode) {
                        PinMode.Verify -> {
                            // When storedPin is null, the input is compared against a built-in
                            // default. The branch below saves that same default, so later openings
                            // find a stored PIN.
                            val expected = storedPin.value ?: "1234"
                            if (pin.value == expected) {
                                // Garante que um PIN padrão válido persista ao primeiro uso.
                                if (storedPin.value.isNullOrBlank()) {
                                    // The save runs in the background, and onSuccess is called
                                    // right away without waiting for it to finish.
                                    scope.launch { store.saveAdminPin(expected) }
                                }
                                onSuccess()
                            } else {
                                error.value = "PIN incorreto."
                                // A wrong PIN empties the field so the user retypes it from
                                // scratch. Nothing counts or limits repeated failures.
                                pin.value = ""
                            }
                        }
                        PinMode.Setup, PinMode.Change -> {
                            // Only the lower bound is checked here. The text fields already limit
                            // input to at most 6 digits. For example, "123" is rejected, while
                            // "1234" and "123456" pass on to the match check.
                            if (pin.value.length < 4) {
                                error.value = "O PIN deve ter ao menos 4 dígitos."
                                return@TextButton
                            }
                            // The two fields are compared after filtering, so confirmation must
                            // match digit for digit.
                            if (pin.value != confirmPin.value) {
                                error.value = "Os PINs não coincidem."
                                return@TextButton
                            }
                            // onSuccess navigates, so it must resume on the UI thread after the write.
                            scope.launch(Dispatchers.Main) {
                                // saveAdminPin suspends before the code below runs, so onSuccess
                                // fires only after the write completes. The mode checked next is
                                // the one captured when the button was clicked, not the current
                                // modeState.
                                store.saveAdminPin(pin.value)
                                // Se estávamos alterando, limpa e retorna ao modo Verify.
                                if (mode == PinMode.Change) {
                                    // After a change, the dialog switches back to Verify and
                                    // clears both fields before calling onSuccess.
                                    modeState.value = PinMode.Verify
                                    pin.value = ""
                                    confirmPin.value = ""
                                    info.value = "PIN alterado com sucesso."
                                    onSuccess()
                                } else {
                                    onSuccess()
                                }
                            }
                        }
                    }
                }
            ) {
                // The button label follows the mode, so the same button reads as access, register,
                // or save.
                Text(
                    when (mode) {
                        PinMode.Verify -> "Acessar"
                        PinMode.Setup -> "Cadastrar e acessar"
                        PinMode.Change -> "Salvar novo PIN"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        },
        title = { Text(title) },
        text = {
            Column {
                Text(message, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // Input is reduced to digits and cut to six characters. For example, typing
                // "12a3456789" stores "123456".
                TotemOutlinedTextField(
                    value = pin.value,
                    onValueChange = {
                        pin.value = it.filter { c -> c.isDigit() }.take(6)
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            when (mode) {
                                PinMode.Verify -> "PIN"
                                PinMode.Setup -> "Novo PIN"
                                PinMode.Change -> "Novo PIN"
                            }
                        )
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                // The confirmation field appears only in Setup and Change. In Verify, confirmPin
                // stays as last set and is never read.
                if (mode != PinMode.Verify) {
                    Spacer(Modifier.height(16.dp))
                    TotemOutlinedTextField(
                        value = confirmPin.value,
                        onValueChange = {
                            confirmPin.value = it.filter { c -> c.isDigit() }.take(6)
                            error.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Confirmar PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                }
                // Shown in the theme's error colour and removed as soon as either field is edited.
                error.value?.let { msg ->
                    Spacer(Modifier.height(16.dp))
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // After a successful change, info is set and the dialog goes back to Verify, where
                // this confirmation message is displayed.
                info.value?.let { msg ->
                    Spacer(Modifier.height(16.dp))
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // No modo Verify, oferecemos o botão "Alterar PIN", que exige
                // o PIN atual digitado corretamente.
                if (mode == PinMode.Verify) {
                    Spacer(Modifier.height(4.dp))
                    // Switching to Change requires the current PIN to be typed in the main field
                    // first, checked against the same fallback as the confirm button. This button
                    // only resets the inputs and messages and flips the mode. Nothing is written
                    // to the store until the new PIN is saved.
                    TextButton(
                        onClick = {
                            val expected = storedPin.value ?: "1234"
                            if (pin.value == expected) {
                                pin.value = ""
                                confirmPin.value = ""
                                error.value = null
                                info.value = null
                                modeState.value = PinMode.Change
                            } else {
                                // On a mismatch, the typed PIN is kept rather than cleared, unlike
                                // the confirm button's failure path.
                                error.value = "Digite o PIN atual para poder alterá-lo."
                            }
                        }
                    ) {
                        Text("Alterar PIN")
                    }
                }
            }
        }
    )
}
