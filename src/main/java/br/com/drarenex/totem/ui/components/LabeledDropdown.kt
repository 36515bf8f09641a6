/*
 * Draws a labelled selection box for any item type. Tapping the box sets a remembered expanded
 * flag, which opens a DropdownMenu anchored in the same Box. Choosing an item clears the flag and
 * then passes the item to onSelected. The component stores no selection of its own: the caller
 * must pass the chosen item back through selected for the box text to change. Its caption, border
 * and value styling match LabeledChip, so both can sit in one form and look alike.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Rótulo + caixa que abre uma lista de [items]. A caixa mostra [selectedLabel] do item
 * selecionado, ou [placeholder] quando nada está selecionado; a lista mostra [itemLabel] de cada
 * item. Escolher um item fecha a lista e chama [onSelected].
 */
@Composable
fun <T> LabeledDropdown(
    label: String,
    selected: T?,
    items: List<T>,
    onSelected: (T) -> Unit,
    itemLabel: (T) -> String,
    modifier: Modifier = Modifier,
    selectedLabel: (T) -> String = itemLabel,
    placeholder: String = "Selecione…",
) {
    // Open or closed is the only local state. remember keeps it across recompositions, but it
    // starts closed again whenever the composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = LabelColor)
        // The Box wraps both the surface and the menu so the DropdownMenu anchors to the tapped
        // box and not to the caption above it.
        Box {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = true },
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, BorderColor),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When selected is null, the placeholder shows in the label color at normal
                    // weight. When it has a value, selectedLabel's text shows in the value color
                    // at medium weight. weight(1f) gives the text all space left beside the arrow
                    // icon, so long labels never push the icon out.
                    Text(
                        text = selected?.let(selectedLabel) ?: placeholder,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (selected != null) FontWeight.Medium else FontWeight.Normal,
                        color = if (selected != null) ValueColor else LabelColor,
                    )
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = ValueColor)
                }
            }
            // Tapping outside or pressing back calls onDismissRequest, which only closes the menu
            // and never calls onSelected. With an empty items list the menu opens with no entries.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(itemLabel(item)) },
                        onClick = {
                            expanded = false
                            onSelected(item)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Kept identical to LabeledChip's private colors so both components share one look.
 */
private val BorderColor = Color(0xFFE4E4E4)
private val LabelColor = Color(0xFF686B79)
private val ValueColor = Color(0xFF151515)
