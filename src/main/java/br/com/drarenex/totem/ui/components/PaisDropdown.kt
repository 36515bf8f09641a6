/*
 * Shows the chosen country's flag and dialing code in a read-only outlined field, and opens a menu
 * listing every entry of Pais.DEFAULTS. The only local state is the expanded flag. The chosen
 * country belongs to the caller, who must pass it back as pais. When enabled is false, both the
 * field and the tap overlay are disabled, so the menu cannot be opened.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.ui.register.Pais

/**
 * Seletor do país do telefone: mostra bandeira + DDI do [pais] atual e abre a lista de
 * [Pais.DEFAULTS]. Escolher um país fecha a lista e chama [onPaisChange].
 */
@Composable
fun PaisDropdown(
    pais: Pais,
    onPaisChange: (Pais) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // remember keeps the open flag across recompositions. It starts false, so the list is closed
    // when the field first appears.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        // onValueChange does nothing because the field is read-only. The text is rebuilt from pais
        // on every recomposition, so a ddi of 55 always reads "+55" after the flag.
        OutlinedTextField(
            value = "${pais.flag} +${pais.ddi}",
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            enabled = enabled,
            label = { Text("País") },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
        )
        // The read-only field would swallow taps, so a transparent layer on top opens the list.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(enabled = enabled) { expanded = true },
        )
        // The menu is anchored inside the same Box as the field. Dismissing it only closes it and
        // leaves the country unchanged.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Pais.DEFAULTS.forEach { p ->
                DropdownMenuItem(
                    text = { Text("${p.flag} ${p.nome} (+${p.ddi})") },
                    onClick = {
                        expanded = false
                        onPaisChange(p)
                    },
                )
            }
        }
    }
}
