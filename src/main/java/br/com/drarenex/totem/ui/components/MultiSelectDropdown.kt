/*
 * Renders a collapsible multi-select list whose whole selection lives in one comma-separated
 * string that the caller owns. On each composition, value is parsed into a set, and the checked
 * known options and the other entry are worked out from it and shown in the header. Every click or
 * keystroke rebuilds the full string with buildSelection and hands it to onValueChange, so nothing
 * changes until the caller passes the new string back in. Only the open/closed flag and the raw
 * typed other text are kept locally. buildSelection puts known options in options order and the
 * other entry last, and the parsing of its free text relies on that order.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MultiSelectDropdown(
    label: String,
    options: List<String>,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    otherKey: String = "Outra",
    placeholder: String = "Selecione…"
) {
    // Starts true, so the list is open when first shown; clicking the header flips it.
    var expanded by remember { mutableStateOf(true) }
    // What was typed in the other field, with the spaces that the stored value trims away.
    var otherTyped by remember { mutableStateOf("") }

    // Splits on SEPARATOR, so other text containing ", " yields extra items here; otherText below
    // reads value directly to keep them together.
    val selected = value.parseSelection()
    // The "other" entry is stored either as the bare key or as "key: free text"
    val otherEntry: String? = selected.firstOrNull {
        it == otherKey || it.startsWith("$otherKey:")
    }
    val otherSelected = otherEntry != null
    // The free text runs from the key to the end of value (buildSelection puts other last), so a
    // comma typed in it stays. "Outra: abc" becomes "abc", and a bare "Outra" becomes "".
    val otherText = if (otherEntry == null) "" else value.substringAfter("$otherKey:", "").trim()
    // Known checked options in options order, excluding the other key; entries in value that match
    // no option are not carried and vanish on the next change.
    val checkedKnown = options.filter { !it.equals(otherKey, true) && it in selected }

    // Rejoins every parsed item and normalizes the other entry's spacing, so "Outra:abc" shows as
    // "Outra: abc".
    val displayText = selected.joinToString(SEPARATOR) { item ->
        if (item.startsWith("$otherKey:")) {
            val text = item.removePrefix("$otherKey:").trim()
            "$otherKey: $text"
        } else item
    }

    // Target is 180 degrees while open, turning the down arrow to point up.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "arrow"
    )

    // animateContentSize animates the height change when the option list appears or goes away.
    Column(modifier = modifier.fillMaxWidth().animateContentSize()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable { expanded = !expanded },
            shape = RoundedCornerShape(8.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, BorderColor)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodySmall, color = LabelColor)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        displayText.ifEmpty { placeholder },
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (displayText.isEmpty()) LabelColor else MaterialTheme.colorScheme.onSurface
                    )
                }
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.rotate(arrowRotation),
                    tint = IconColor
                )
            }
        }

        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, BorderColor)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    options.forEach { option ->
                        val isOther = option.equals(otherKey, true)
                        // The other row's state comes from the parsed entry rather than from
                        // membership, because its stored form may carry text after the key.
                        val checked = if (isOther) otherSelected else option in selected

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Flips the other entry while keeping the current text, so
                                    // unchecking removes it from value and otherText reads ""
                                    // afterwards.
                                    if (isOther) {
                                        onValueChange(
                                            buildSelection(options, otherKey, checkedKnown, !otherSelected, otherText)
                                        )
                                    } else {
                                        // shouldCheck is the inverse of the current state, so a
                                        // row click toggles the option.
                                        toggleKnown(checkedKnown, onValueChange, otherSelected, otherText, options, otherKey, option, option !in checkedKnown)
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = {
                                    if (isOther) {
                                        // it is the new checkbox state, passed straight through as
                                        // the other flag.
                                        onValueChange(buildSelection(options, otherKey, checkedKnown, it, otherText))
                                    } else {
                                        toggleKnown(checkedKnown, onValueChange, otherSelected, otherText, options, otherKey, option, it)
                                    }
                                }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(option, style = MaterialTheme.typography.bodyLarge)
                        }

                        // Every keystroke rebuilds the whole value string through onValueChange.
                        // The field shows the typed text while it matches value once trimmed, and
                        // what the caller passes back in value otherwise.
                        if (isOther && otherSelected) {
                            // Typing "abc " stores "...Outra: abc " and otherText trims it to
                            // "abc". That matches otherTyped once trimmed, so the field keeps the
                            // trailing space under the cursor.
                            OutlinedTextField(
                                value = if (otherTyped.trim() == otherText) otherTyped else otherText,
                                onValueChange = {
                                    otherTyped = it
                                    onValueChange(
                                        buildSelection(options, otherKey, checkedKnown, true, it)
                                    )
                                },
                                label = { Text("Especifique") },
                                singleLine = true,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds or removes one option from the known list and reports the rebuilt string; buildSelection
 * re-sorts by options, so the order of appending does not matter.
 */
private fun toggleKnown(
    checkedKnown: List<String>,
    onValueChange: (String) -> Unit,
    otherSelected: Boolean,
    otherText: String,
    options: List<String>,
    otherKey: String,
    option: String,
    shouldCheck: Boolean
) {
    val newList = if (shouldCheck) checkedKnown + option else checkedKnown - option
    onValueChange(buildSelection(options, otherKey, newList, otherSelected, otherText))
}

/**
 * Empty or blank input gives an empty set, and duplicates collapse because of toSet.
 */
private fun String.parseSelection(): Set<String> =
    if (isBlank()) emptySet()
    else split(SEPARATOR).map { it.trim() }.filter { it.isNotBlank() }.toSet()

/**
 * Example: options [A, B, Outra], checked [B, A] and other selected with "x" give "A, B, Outra:
 * x"; blank text gives "A, B, Outra".
 */
private fun buildSelection(
    options: List<String>,
    otherKey: String,
    checked: List<String>,
    otherSelected: Boolean,
    otherText: String
): String {
    val ordered = mutableListOf<String>()
    // Filtering options rather than iterating checked fixes the order and drops anything not in
    // options.
    options.filter { !it.equals(otherKey, true) && it in checked }.forEach { ordered.add(it) }
    if (otherSelected) {
        // The text is used as passed; from the field it is untrimmed, so spaces can reach value.
        val itemLabel = if (otherText.isNotBlank()) "$otherKey: $otherText" else otherKey
        ordered.add(itemLabel)
    }
    return ordered.joinToString(SEPARATOR)
}

/**
 * Used both to split and to join, so a value built here parses back into the same items.
 */
private const val SEPARATOR = ", "
private val BorderColor = Color(0xFFABABAB)
private val LabelColor = Color(0xFF686B79)
private val IconColor = Color(0xFF070B22)
