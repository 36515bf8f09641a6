/*
 * Builds the printer test screen: a Compose layout that reads one state object from
 * PrintTestViewModel and sends every user action back to it through method references. Each
 * recomposition takes its values from `uiState`: the chosen model and transport, the printer
 * state, `isPrinting`, `canPrint`, `wifiAvailable` and a pending snackbar text. The private
 * helpers are stateless and get only what they display plus callbacks. `PrinterState` drives the
 * badge, the helper line and the search button. `isPrinting` locks the pickers, the search button
 * and the bottom back button while a print runs.
 */
package br.com.drarenex.totem.ui.printtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintTestScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    viewModel: PrintTestViewModel = viewModel(factory = PrintTestViewModel.Factory),
) {
    // Collects the flow only while the lifecycle is at least STARTED, and each new state value
    // triggers a recomposition of everything that reads `uiState`.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // `remember` keeps one host across recompositions; a new host on each recomposition would lose
    // the snackbar that is showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // Shows transient messages in a Snackbar, then tells the ViewModel it was
    // shown so it can clear `snackbarMessage` in `onSnackbarShown()`.
    LaunchedEffect(uiState.snackbarMessage) {
        // A null message ends the effect at once. If the message changes while a snackbar is
        // showing, the effect is cancelled and restarted with the new key, so `onSnackbarShown()`
        // is never called for the old one.
        val message = uiState.snackbarMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        // Runs only after `showSnackbar` returns, which happens when the snackbar is dismissed or
        // times out, so the message stays set for as long as it is visible.
        viewModel.onSnackbarShown()
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .height(44.dp),
                    ) {
                        // This top-bar button calls the same `onBack` as the bottom "Voltar"
                        // button, but it has no `enabled` flag, so it stays usable while printing.
                        Text("Voltar")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = "DrareNex Totem",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // The subtitle reads `model.displayName`, so it changes as soon as a different model
            // chip is selected.
            Text(
                text = "Teste de impressão — ${uiState.model.displayName}",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(32.dp))

            // Model / transport pickers, disabled while printing.
            ModelSelector(
                model = uiState.model,
                enabled = !uiState.isPrinting,
                onModelSelected = viewModel::onModelSelected,
            )
            Spacer(Modifier.height(12.dp))
            // Two separate checks apply: `enabled` turns off both chips, while `wifiAvailable`
            // turns off only the Wi-Fi chip inside the selector.
            TransportSelector(
                transport = uiState.transport,
                wifiAvailable = uiState.wifiAvailable,
                enabled = !uiState.isPrinting,
                onTransportSelected = viewModel::onTransportSelected,
            )

            Spacer(Modifier.height(24.dp))
            // The badge depends only on `printerState`; `isPrinting` does not change it.
            PrinterStatusBadge(state = uiState.printerState)

            Spacer(Modifier.height(48.dp))

            // `canPrint` comes straight from the state, and the screen adds no condition of its
            // own. `loading` follows `isPrinting`, which shows the "Imprimindo…" text.
            MyKidsButton(
                text = "Testar impressão",
                onClick = viewModel::onTestPrintClick,
                enabled = uiState.canPrint,
                loading = uiState.isPrinting,
                loadingText = "Imprimindo…",
                icon = {
                    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
                },
            )

            Spacer(Modifier.height(12.dp))

            // This button uses the same `canPrint` gate as the test print but passes no `loading`,
            // so a calibration print shows no progress text on the button.
            MyKidsButton(
                text = "Calibrar cantos (TL/TR/BL/BR)",
                onClick = viewModel::onCalibrationPrintClick,
                variant = MyKidsButtonVariant.Secondary,
                enabled = uiState.canPrint,
                icon = {
                    Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                },
            )

            Spacer(Modifier.height(16.dp))

            // "Searching" is not a separate flag. It is true whenever the printer state is
            // `Connecting`, whatever started the connection.
            val isSearching = uiState.printerState is PrinterState.Connecting
            // Disabled while connecting or printing. The icon switches to Refresh once the state
            // is `Ready`, and shows Search in every other state.
            MyKidsButton(
                text = "Buscar impressora",
                onClick = viewModel::onSearchPrinterClick,
                variant = MyKidsButtonVariant.Secondary,
                enabled = !isSearching && !uiState.isPrinting,
                loading = isSearching,
                loadingText = "Buscando impressora…",
                icon = {
                    Icon(
                        imageVector = if (uiState.printerState is PrinterState.Ready)
                            Icons.Default.Refresh
                        else
                            Icons.Default.Search,
                        contentDescription = null,
                    )
                },
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = helperTextFor(uiState.printerState, uiState.model, uiState.transport),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(24.dp))

            // Unlike the top-bar button, this back button is disabled while `isPrinting` is true.
            MyKidsButton(
                text = "Voltar",
                onClick = onBack,
                variant = MyKidsButtonVariant.Secondary,
                enabled = !uiState.isPrinting,
                icon = {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                },
            )
        }
    }
}

/**
 * Status badge: colour, icon and label for the current printer state.
 */
@Composable
private fun PrinterStatusBadge(state: PrinterState) {
    val colors = MaterialTheme.colorScheme
    // The `when` is an expression with no `else`, so the compiler requires it to cover every
    // `PrinterState`. A new state will not compile until it is handled here and in
    // `helperTextFor`.
    val (label, accent, icon) = when (state) {
        is PrinterState.Ready -> Triple(
            "Impressora pronta • ${state.modelName}",
            colors.secondary,
            Icons.Default.Check,
        )
        is PrinterState.Connecting -> Triple(
            "Conectando…",
            colors.tertiary,
            Icons.Default.Info,
        )
        // `NotDetected` is matched by equality rather than `is`, so it is a single instance with
        // no data of its own.
        PrinterState.NotDetected -> Triple(
            "Impressora não detectada",
            colors.error,
            Icons.Default.Warning,
        )
        is PrinterState.Error -> Triple(
            state.reason.toPtBrMessage(),
            colors.error,
            Icons.Default.Warning,
        )
    }

    // A 999.dp corner radius is clamped to half the badge height, which gives a pill shape. The
    // background is the accent colour at 12% alpha, and `contentColor` passes the full accent down
    // to the icon and text.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = accent.copy(alpha = 0.12f),
        contentColor = accent,
    ) {
        // This padding sets the pill's size around the label: 16dp on each side and 10dp above and
        // below.
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // `BadgeLabel` sets no colours itself, so its icon and text take the accent colour
            // from the surrounding Surface.
            BadgeLabel(label, icon)
        }
    }
}

/**
 * Icon followed by the label, as shown inside the status badge.
 */
@Composable
private fun BadgeLabel(label: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is fixed at 18dp so it lines up with the medium-weight label text.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text(text = label, fontWeight = FontWeight.Medium)
    }
}

/**
 * Helper line below the action buttons, depending on the printer state and
 * the configured model/transport.
 */
private fun helperTextFor(
    state: PrinterState,
    model: PrinterModelPref,
    transport: PrinterTransport,
): String = when (state) {
    is PrinterState.Ready ->
        "Toque no botão para imprimir uma etiqueta de teste."
    // Matched by equality, as in the badge. The inner `when` must cover every `PrinterTransport`,
    // so a new transport also fails to compile here.
    PrinterState.Connecting -> when (transport) {
        PrinterTransport.USB -> "Aguardando permissão de acesso USB…"
        PrinterTransport.WIFI -> "Conectando à impressora na rede…"
    }
    // For example, with USB and a model whose `displayName` is "X", the result is "Conecte a X via
    // USB."
    PrinterState.NotDetected -> when (transport) {
        PrinterTransport.USB ->
            "Conecte a ${model.displayName} via USB."
        PrinterTransport.WIFI ->
            "Procurando ${model.displayName} na rede Wi-Fi…"
    }
    is PrinterState.Error -> "Verifique a impressora e tente novamente."
}

/**
 * Tap-only model picker: one `FilterChip` per `PrinterModelPref` entry, the
 * active one shown as selected.
 */
@Composable
private fun ModelSelector(
    model: PrinterModelPref,
    enabled: Boolean,
    onModelSelected: (PrinterModelPref) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Modelo:",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(12.dp))
        // Chips appear in the enum's declaration order. The spacer is added only before chips
        // after the first, so three entries give two 8dp gaps.
        PrinterModelPref.entries.forEachIndexed { index, option ->
            if (index > 0) Spacer(Modifier.width(8.dp))
            // `removePrefix` removes the fixed prefix only when the name starts with it and
            // returns other names unchanged. For example, "Brother X" becomes "X".
            FilterChip(
                selected = model == option,
                onClick = { onModelSelected(option) },
                enabled = enabled,
                label = { Text(option.displayName.removePrefix("Brother ")) },
                leadingIcon = if (model == option) {
                    { Icon(Icons.Default.Check, contentDescription = null) }
                } else {
                    // Unselected chips get no leading icon, so only the selected chip shows the
                    // check mark.
                    null
                },
            )
        }
    }
}

/**
 * Tap-only transport picker. Wi-Fi can only be chosen when `wifiAvailable`
 * is true.
 */
@Composable
private fun TransportSelector(
    transport: PrinterTransport,
    wifiAvailable: Boolean,
    enabled: Boolean,
    onTransportSelected: (PrinterTransport) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Conexão:",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(12.dp))
        // The USB chip depends only on `enabled`, so it can always be chosen when no print is
        // running.
        FilterChip(
            selected = transport == PrinterTransport.USB,
            onClick = { onTransportSelected(PrinterTransport.USB) },
            enabled = enabled,
            label = { Text("USB") },
            leadingIcon = if (transport == PrinterTransport.USB) {
                { Icon(Icons.Default.Check, contentDescription = null) }
            } else {
                null
            },
        )
        Spacer(Modifier.width(8.dp))
        // Needs both flags. If Wi-Fi is already the selected transport while `wifiAvailable` is
        // false, the chip still shows as selected but cannot be tapped.
        FilterChip(
            selected = transport == PrinterTransport.WIFI,
            onClick = { onTransportSelected(PrinterTransport.WIFI) },
            enabled = enabled && wifiAvailable,
            label = { Text("Wi-Fi") },
            leadingIcon = if (transport == PrinterTransport.WIFI) {
                { Icon(Icons.Default.Check, contentDescription = null) }
            } else {
                null
            },
        )
    }
}
