/*
 * Modal list of the user's churches, shown after login, with one tappable row per church and a
 * divider under each. The dialog holds no state: a tap passes the church to onSelect, and the
 * dialog stays up until the caller stops composing it.
 */
package br.com.drarenex.totem.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.domain.model.Igreja

/**
 * Lista as igrejas do usuário após o login; tocar em uma chama [onSelect] com ela.
 * Não há botão de cancelar: o login só termina com uma igreja escolhida.
 */
@Composable
fun IgrejaPickerDialog(
    igrejas: List<Igreja>,
    onSelect: (Igreja) -> Unit,
) {
    // An empty onDismissRequest means back presses and outside taps leave the dialog open. The
    // empty confirmButton draws no button. If igrejas is empty, only the title is shown and the
    // dialog cannot be left from here.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text("Selecione a igreja") },
        text = {
            LazyColumn {
                // LazyColumn composes only the visible rows, so a long list scrolls inside the
                // dialog's text area.
                items(igrejas) { igreja ->
                    Text(
                        text = igreja.nome,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(igreja) }
                            .padding(vertical = 16.dp),
                    )
                    HorizontalDivider()
                }
            }
        },
    )
}
