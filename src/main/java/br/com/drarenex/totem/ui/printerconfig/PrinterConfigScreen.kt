/*
 * Builds the printer configuration screen from one ViewModel state object. The form reads lists,
 * selections and flags from uiState, and each user choice goes back through a ViewModel call such
 * as onSelectTemplate, onTransportSelected, onSave or onLogout. One-shot outcomes (saved, logged
 * out, test-print message) arrive as state flags. LaunchedEffect blocks turn them into snack bars
 * or navigation and then clear them with the matching consume call. A private badge maps
 * PrinterState to a colored pill, and a helper derives the orientation label from the template's
 * dimensions.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.model.TemplateSummary
import br.com.drarenex.totem.ui.components.LabeledChip
import br.com.drarenex.totem.ui.components.LabeledDropdown
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant
import br.com.drarenex.totem.ui.printtest.toPtBrMessage

/**
 * "Configuração da Impressora". Wires the ViewModel to the form and the
 * status area, and surfaces save / print-test outcomes as snack bars.
 *
 * @param onBack invoked by the back actions.
 * @param onOpenPrintTest opens the "Teste de impressão" screen.
 * @param onLoggedOut invoked once the logout has completed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable  fun PrinterConfigScreen(
    onBack: () -> Unit,
    onOpenPrintTest: () -> Unit,
    onOpenHardwareKeyParser: () -> Unit = {},
    onLoggedOut: () -> Unit,
    viewModel: PrinterConfigViewModel = viewModel(factory = PrinterConfigViewModel.Factory),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Because
    // state is a delegated property, every state.x read below goes through getValue.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The confirmation dialog's visibility lives only in this composition, not in the ViewModel.
    // It uses remember rather than rememberSaveable, so a configuration change closes the dialog.
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // The flag is cleared before navigating, so the ViewModel no longer reports loggedOut once
    // onLoggedOut has moved away. The key then changes back to false, which restarts this effect
    // as a no-op.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) {
            viewModel.consumeLoggedOut()
            onLoggedOut()
        }
    }
    // showSnackbar suspends until the snack bar is dismissed, so consumeSaved runs only
    // afterwards. If the flag were cleared first, the key would flip to false and restart the
    // effect, cancelling the coroutine that is showing the message.
    LaunchedEffect(state.saved) {
        if (state.saved) {
            snackbarHostState.showSnackbar("Configuração salva.")
            viewModel.consumeSaved()
        }
    }
    // The effect is keyed on the message text itself. A snack bar is launched when saveError
    // changes to a non-null value, and nothing is consumed here.
    LaunchedEffect(state.saveError) {
        state.saveError?.let { snackbarHostState.showSnackbar(it) }
    }
    // This follows the same order as the saved flag: show, wait for dismissal, then consume.
    // Clearing the message earlier would cancel the running snack bar.
    LaunchedEffect(state.testPrintMessage) {
        state.testPrintMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeTestPrintMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Configure a impressora",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Voltar")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.White,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Printer display card.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFFE4E4E4), RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.Print, null, Modifier.size(40.dp),
                            tint = Color(0xFF151515)
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Impressora 1",
                            color = Color(0xFF151515),
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp
                        )
                    }
                    // The printer model is shown read-only. This chip has no selection callback.
                    LabeledChip("Impressora", state.model.displayName)
                    // The selected template's id is passed to the ViewModel. The list only shows
                    // the loading placeholder while isLoadingTemplates is true and nothing is
                    // selected.
                    LabeledDropdown(
                        label = "Etiqueta",
                        selected = state.activeTemplate,
                        items = state.templates,
                        onSelected = { viewModel.onSelectTemplate(it.id) },
                        itemLabel = { it.nome },
                        selectedLabel = { it.nome.uppercase() },
                        placeholder = if (state.isLoadingTemplates) "Carregando…" else "Selecione um template",
                    )
                    // A template load failure is shown directly below the template dropdown.
                    state.templatesError?.let { ErrorText(it) }
                    // This dropdown lists printers under the label "QR Code". Picking one hands
                    // its id to onPrinterSelected.
                    LabeledDropdown(
                        label = "QR Code",
                        selected = state.selectedPrinter,
                        items = state.printers,
                        onSelected = { viewModel.onPrinterSelected(it.id) },
                        itemLabel = { it.name },
                        selectedLabel = { it.name.uppercase() },
                        placeholder = if (state.isLoadingPrinters) "Carregando…" else "Selecione a impressora",
                    )
                    // A printer list failure is shown below the printer dropdown.
                    state.printersError?.let { ErrorText(it) }
                    // Transport mode picker (USB vs Wi-Fi).
                    LabeledDropdown(
                        label = "Comunicação",
                        selected = state.transport,
                        items = PrinterTransport.entries,
                        onSelected = { viewModel.onTransportSelected(it) },
                        itemLabel = {
                            when (it) {
                                PrinterTransport.USB -> "USB"
                                PrinterTransport.WIFI -> "Wi-Fi"
                            }
                        },
                    )
                    // The orientation is recomputed from the active template on every
                    // recomposition. It is null when there is no template or either dimension is
                    // missing.
                    LabeledChip("Orientação", orientationOf(state.activeTemplate))
                    Spacer(Modifier.height(16.dp))
                    // A test print can only be sent while the printer state is Ready. The button
                    // shows "Enviando…" while isPrintingTest is true.
                    MyKidsButton(
                        text = "Enviar teste",
                        onClick = { viewModel.onSendTestPrint() },
                        variant = MyKidsButtonVariant.Secondary,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.printerState is PrinterState.Ready,
                        loading = state.isPrintingTest,
                        loadingText = "Enviando…",
                    )
                    // This button only navigates to the print test screen and does not touch the
                    // ViewModel.
                    MyKidsButton(
                        text = "Teste de impressão",
                        onClick = onOpenPrintTest,
                        variant = MyKidsButtonVariant.Secondary,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // The badge reflects the live printerState from the ViewModel, separate from the saved
            // configuration.
            PrinterStatusBadge(state.printerState)

            // Actions row: Voltar + Salvar.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leaving the screen is disabled while a save is in progress. The custom content
                // replaces the default label so the button sizes to the padded text.
                MyKidsButton(
                    text = "Voltar",
                    onClick = onBack,
                    variant = MyKidsButtonVariant.Secondary,
                    // No fillMaxWidth: sizes to its content.
                    content = {
                        Text(
                            "Voltar",
                            modifier = Modifier.padding(horizontal = 32.dp),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Medium,
                        )
                    },
                    enabled = !state.isSaving,
                )
                // The weight of 1f makes Salvar take all the row width left after Voltar. Whether
                // saving is allowed is decided entirely by canSave in the state.
                MyKidsButton(
                    text = "Salvar configuração",
                    onClick = { viewModel.onSave() },
                    modifier = Modifier.weight(1f),
                    enabled = state.canSave,
                    loading = state.isSaving,
                    loadingText = "Salvando…",
                )
            }

            // Logout — pill, full-width, destructive (error) style.
            Button(
                onClick = { showLogoutConfirm = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !state.isLoggingOut,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                // While isLoggingOut is true, the button is disabled and shows a spinner with
                // "Saindo…" instead of the icon and label.
                if (state.isLoggingOut) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onError,
                        strokeWidth = 3.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Saindo…")
                } else {
                    Icon(Icons.Default.Logout, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Sair da aplicação")
                }
            }

            HorizontalDivider()

            // Template preview, only when a template is active.
            if (state.activeTemplateId != null) {
                Text(
                    "Pré-visualização",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                when {
                    state.isLoadingPreview -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Carregando pré-visualização…")
                        }
                    }

                    state.previewError != null -> {
                        Text(
                            state.previewError!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    state.previewHtml != null -> {
                        // The HTML is passed through as the ViewModel produced it. The same
                        // smart-cast limit requires !! here.
                        TemplateHtmlPreview(
                            html = state.previewHtml!!,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = "Versão 1.0.8",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF9E9E9E),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
        }

        // The dialog is placed inside the Scaffold content lambda, outside the scrolling column.
        // Both dismiss paths only hide it, and confirm hides it before calling onLogout.
        // Completion is then reported back through state.loggedOut and the effect near the top.
        if (showLogoutConfirm) {
            AlertDialog(
                onDismissRequest = { showLogoutConfirm = false },
                title = { Text("Sair da aplicação?") },
                text = {
                    Text("Você terá de informar os dados novamente para configurar novamente")
                },
                confirmButton = {
                    TextButton(onClick = {
                        showLogoutConfirm = false; viewModel.onLogout()
                    }) { Text("Sair") }
                },
                dismissButton = {
                    TextButton(onClick = { showLogoutConfirm = false }) { Text("Cancelar") }
                },
            )
        }
    }
}

/** Falha ao carregar uma das listas, logo abaixo dela. */
@Composable
private fun ErrorText(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Renders one rounded pill for the current printer state. The label, color and icon are chosen
 * together per case.
 */
@Composable
private fun PrinterStatusBadge(state: PrinterState) {
    val colorScheme = MaterialTheme.colorScheme
    // The when is used as an expression with no else, so these four branches must cover every
    // PrinterState. For example, Ready with modelName "X" yields "Impressora pronta • X" in the
    // secondary color.
    val (label, color, icon) = when (state) {
        is PrinterState.Ready -> Triple("Impressora pronta • ${state.modelName}", colorScheme.secondary, Icons.Default.Check)
        is PrinterState.Connecting -> Triple("Conectando…", colorScheme.tertiary, Icons.Default.Info)
        is PrinterState.Error -> Triple(state.reason.toPtBrMessage(), colorScheme.error, Icons.Default.Warning)
        PrinterState.NotDetected -> Triple("Impressora não detectada", colorScheme.error, Icons.Default.Warning)
    }
    // The background is the state color at 12% alpha, and the icon and text use the full color
    // through contentColor.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.12f),
        contentColor = color,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text(label, fontWeight = FontWeight.Medium)
        }
    }
}

/** Derives the orientation ("PORTRAIT"/"LANDSCAPE") from the template's width/height, or null. */
private fun orientationOf(template: TemplateSummary?): String? {
    // If widthMm is non-null, template must also be non-null, which lets the next line read
    // template.heightMm without a safe call.
    val w = template?.widthMm ?: return null
    val h = template.heightMm ?: return null
    // Equal sides count as landscape. For example, 100×50 gives LANDSCAPE, 50×50 gives LANDSCAPE
    // and 50×100 gives PORTRAIT.
    return if (w >= h) "LANDSCAPE" else "PORTRAIT"
}
