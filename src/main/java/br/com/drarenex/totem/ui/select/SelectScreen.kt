/*
 * Renders the check-in selection screen from SelectViewModel state and sends the user's choices
 * back to it. SelectScreen collects uiState and shows one of two layouts: a "not configured"
 * notice when there are no children, or the guardian card next to a grid of child cards. Taps on a
 * card call onToggle. Confirm calls onSubmit with the current socket status. When the state
 * reports a finished submit, the screen clears that flag and passes the expected label count to
 * onPrintTicket. A failure message opens a dialog that can be dismissed by the user or closes on a
 * timer. Avatar and initialsOf draw each person's photo, initials, or a generic icon.
 */
package br.com.drarenex.totem.ui.select

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant
import br.com.drarenex.totem.ui.status.isSocketOnline
import br.com.drarenex.totem.ui.theme.myKidsBlue
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * Screen palette. TextStrong and TextMedium are internal rather than private, so other files in
 * the module can reuse them.
 */
private val Bg = Color.White
private val CardBg = Color(0xFFF5F5F8)
private val TextDark = Color(0xFF070B22)
internal val TextStrong = Color(0xFF151515)
internal val TextMedium = Color(0xFF686B79)
private val TextLight = Color(0xFFABABAB)

/**
 * Entry point of the screen. Navigation is left to the caller through onPrintTicket and onBack,
 * and all selection and submit logic stays in the view model.
 */
@Composable
fun SelectScreen(
    modifier: Modifier = Modifier,
    onPrintTicket: (expectedLabels: Int) -> Unit,
    onBack: () -> Unit,
    viewModel: SelectViewModel = viewModel(factory = SelectViewModel.Factory),
) {
    // State collection pauses while the lifecycle is below STARTED, so the view model is not
    // observed while the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Read on every composition. The same value enables the confirm button and is passed to
    // onSubmit, so the view model sees the socket status the user saw.
    val socketOnline = isSocketOnline()

    // Keyed on the flag, so it runs once per switch to true. The label count is read before
    // consumeSubmitted(), so onPrintTicket gets the value from the submit that fired, whatever
    // consuming changes. Consuming first stops a later recomposition from firing the callback a
    // second time.
    LaunchedEffect(state.submitted) {
        if (state.submitted) {
            val expectedLabels = state.expectedLabels
            viewModel.consumeSubmitted()
            onPrintTicket(expectedLabels)
        }
    }

    // The dialog exists only while failuresMessage is non-null. The timer, the outside tap and the
    // OK button all call dismissFailureDialog, which is expected to clear the message and remove
    // the dialog.
    state.failuresMessage?.let { msg ->
        // The failure dialog closes by itself after 30 seconds.
        LaunchedEffect(msg) {
            delay(30_000)
            viewModel.dismissFailureDialog()
        }
        AlertDialog(
            onDismissRequest = viewModel::dismissFailureDialog,
            confirmButton = {
                TextButton(onClick = viewModel::dismissFailureDialog) {
                    Text("OK")
                }
            },
            title = { Text("Erro") },
            text = { Text(msg) },
        )
    }

    // The actions sit in bottomBar so they stay pinned to the bottom. innerPadding keeps the
    // content above them.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {},
        bottomBar = {
            SelectActions(
                errorMessage = state.errorMessage,
                submitting = state.isSubmitting,
                socketOnline = socketOnline,
                onBack = onBack,
                onConfirm = { viewModel.onSubmit(socketOnline) },
            )
        },
        containerColor = Bg,
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The side padding scales with the width, at 2% per side. For example, 1280dp wide
            // gives 25.6dp on each side.
            val horizontalPadding = maxWidth * 0.02f
            val spacing = 16.dp

            // With no children loaded (no check-in snapshot), the "not configured" notice is shown.
            when {
                state.criancas.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = "O totem ainda não foi configurado",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = TextDark,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Faça o login com permissões de administrador para vincular este dispositivo ao restaurante.",
                            fontSize = 14.sp,
                            color = TextLight,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                        if (!socketOnline) {
                            Spacer(modifier = Modifier.height(24.dp))
                            Text(
                                text = "Socket Desconectado",
                                fontSize = 14.sp,
                                color = TextLight,
                            )
                        }
                    }
                }

                else -> {
                    // Estimates the width of the content row: the total width minus both side
                    // paddings and the one gap between the two columns. It is clamped so very
                    // narrow layouts never produce a negative size.
                    val estimatedWidth = (maxWidth - horizontalPadding * 2 - spacing).coerceAtLeast(0.dp)
                    // The minimum cell width for GridCells.Adaptive, derived from the whole row.
                    // The grid itself gets only the 8/11 share, so it fits fewer columns than
                    // three. For example, at 1280dp the row is 1212.8dp and the minimum cell is
                    // about 399dp. The grid's share of about 882dp, with 12dp gaps, then fits two
                    // columns.
                    val gridCellMinSize = ((estimatedWidth - spacing) / 3f).coerceAtLeast(0.dp)

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = horizontalPadding),
                    ) {
                        // weight(1f) gives the row all the height left after the optional
                        // disconnected notice below it, so the notice never pushes the grid off
                        // screen.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(spacing),
                        ) {
                            // The guardian column and the children column share the row width in a
                            // 3:8 ratio.
                            Column(
                                modifier = Modifier.weight(3f),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                SectionTitle(text = "Responsável")
                                ResponsavelCard(
                                    nome = state.responsavelNome,
                                    fotoUrl = state.responsavelFotoUrl,
                                )
                            }

                            Column(
                                modifier = Modifier.weight(8f),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                SectionTitle(text = "Quem vai almoçar hoje?")
                                // The grid scrolls on its own inside its column, so a long list of
                                // children does not grow the page.
                                LazyVerticalGrid(
                                    columns = GridCells.Adaptive(gridCellMinSize),
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Items are keyed by child id, which keeps each card's
                                    // identity stable when the list changes. Ids must be unique,
                                    // because lazy grids reject duplicate keys. A card is disabled
                                    // when the child has a disabledReason or while a submit is
                                    // running.
                                    items(
                                        items = state.criancas,
                                        key = { it.crianca.id },
                                    ) { item ->
                                        CriancaCard(
                                            item = item,
                                            selected = item.crianca.id in state.selectedIds,
                                            enabled = item.disabledReason == null && !state.isSubmitting,
                                            onClick = { viewModel.onToggle(item.crianca.id) },
                                        )
                                    }
                                }
                            }
                        }

                        // In this layout the disconnected notice sits under the grid, inside the
                        // padded column.
                        if (!socketOnline) {
                            Text(
                                text = "Socket Desconectado",
                                fontSize = 14.sp,
                                color = TextLight,
                                modifier = Modifier.padding(bottom = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 24.sp,
        color = TextStrong,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Shows the guardian with the photo if there is one. A blank name is shown as a dash, and all its
 * text uses the light colour.
 */
@Composable
private fun ResponsavelCard(nome: String, fotoUrl: String?) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = CardBg,
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Avatar(
                photoUrl = fotoUrl,
                fallbackInitials = initialsOf(nome),
                accent = TextLight,
            )
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = nome.ifBlank { "—" },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextLight,
                    maxLines = 1,
                )
                Text(
                    text = "Responsável",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = TextLight,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * One selectable child. Clickability, text colour, border and check badge all follow enabled and
 * selected, and taps are reported only through onClick.
 */
@Composable
internal fun CriancaCard(
    item: CriancaItem,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled child whose id is still in selectedIds shows no border and no check mark.
    val border = if (selected && enabled) BorderStroke(2.dp, myKidsBlue) else null

    // With enabled false, clickable ignores taps, so a disabled child cannot be toggled from the
    // card.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = CardBg,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // No photo URL is passed for children, so their avatar always shows initials, or the
            // person icon when the name has none.
            Avatar(
                photoUrl = null,
                fallbackInitials = initialsOf(item.crianca.nome),
                accent = myKidsBlue,
            )
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = item.crianca.nome,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (enabled) TextDark else TextLight,
                    maxLines = 1,
                )
                // Picks the second line in priority order: the disabledReason first, then the age,
                // then the room. Age 1 reads "1 ano" and age 4 reads "4 anos". With no reason, no
                // age and no room, the result is an empty string.
                val secondary = item.disabledReason ?: item.ageYears?.let {
                    "$it ${if (it == 1) "ano" else "anos"}"
                } ?: item.crianca.sala.orEmpty()
                // An empty or blank second line is skipped entirely, so the name stays alone in
                // the card. The line turns the error colour only when it shows a disabledReason.
                if (secondary.isNotBlank()) {
                    Text(
                        text = secondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = if (item.disabledReason != null) MaterialTheme.colorScheme.error else TextMedium,
                        maxLines = 1,
                    )
                }
            }
            // The check badge uses the same condition as the border, so the two always appear
            // together.
            if (selected && enabled) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(myKidsBlue),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Selecionada",
                        tint = Color.White,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/**
 * Rodapé da seleção: mensagem de erro do view model (se houver), "Voltar" e "Confirmar check-in".
 * Confirmar fica desabilitado com o socket de impressão offline e mostra o carregando durante o envio.
 */
@Composable
private fun SelectActions(
    errorMessage: String?,
    submitting: Boolean,
    socketOnline: Boolean,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Error text first, then the buttons centered below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spacer is added only together with the message, so there is no gap when there is no
        // error.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Back is disabled while a submit is in flight, so the screen cannot be left mid-send.
            MyKidsButton(
                text = "Voltar",
                onClick = onBack,
                variant = MyKidsButtonVariant.Secondary,
                enabled = !submitting,
            )
            // Confirm's enabled flag depends only on socketOnline. During a submit, loading swaps
            // in the "Enviando…" text.
            MyKidsButton(
                text = "Confirmar check-in",
                onClick = onConfirm,
                enabled = socketOnline,
                loading = submitting,
                loadingText = "Enviando…",
            )
        }
    }
}

/**
 * Draws a 56dp circle on a 15% tint of the accent colour. The content is chosen in order: the
 * photo when photoUrl is not blank, then the initials, then a person icon.
 */
@Composable
private fun Avatar(
    photoUrl: String?,
    fallbackInitials: String,
    accent: Color,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            !photoUrl.isNullOrBlank() -> {
                // The Coil request is built with the composition's Context and fades the image in
                // once it loads.
                val model = ImageRequest.Builder(context)
                    .data(photoUrl)
                    .crossfade(true)
                    .build()
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            fallbackInitials.isNotBlank() -> Text(
                text = fallbackInitials,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = accent,
            )
            else -> Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/**
 * Builds up to two uppercase initials from the first and last words of the name. For example, "
 * ana maria souza " gives "AS", "joão" gives "J", and a blank name gives "", which makes Avatar
 * fall back to its icon.
 */
private fun initialsOf(nome: String): String {
    // Splitting on runs of whitespace and dropping blank pieces means repeated spaces never create
    // empty words.
    val parts = nome.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (parts.isEmpty()) return ""
    val first = parts.first().firstOrNull()?.uppercaseChar() ?: return ""
    // Uses the last word, not the second, so middle names are skipped. A one-word name leaves last
    // null.
    val last = if (parts.size > 1) parts.last().firstOrNull()?.uppercaseChar() else null
    return if (last != null) "$first$last" else first.toString()
}
