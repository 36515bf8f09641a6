/*
 * Runs the multi-step guardian-and-children registration form. RegisterScreen gets a
 * RegisterViewModel built with the prefilled phone and date, collects its uiState, and renders the
 * current step through StepContent. Every edit goes back to the view model as a copy-transform
 * lambda, so it owns all form data, step order and validation errors. Back, Avançar and Enviar
 * call previousStep, nextStep and submit. A LaunchedEffect on submitted passes the label count to
 * onRegistered. Photo capture and the partial-failure dialog are drawn after the main column
 * whenever their state fields are non-null.
 */
package br.com.drarenex.totem.ui.register

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.drarenex.totem.ui.components.DateMaskVisualTransformation
import br.com.drarenex.totem.ui.components.MultiSelectDropdown
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant
import br.com.drarenex.totem.ui.components.MyKidsProgressBar
import br.com.drarenex.totem.ui.components.PaisDropdown
import br.com.drarenex.totem.ui.components.PhoneMaskVisualTransformation
import br.com.drarenex.totem.ui.components.TotemOutlinedTextField
import br.com.drarenex.totem.ui.theme.myKidsPurple

/**
 * Cadastro de responsável + crianças em passos ([RegisterStep]), conduzido pelo
 * [RegisterViewModel]. Voltar no primeiro passo chama [onCancel]; o envio concluído chama
 * [onRegistered] com a quantidade de etiquetas esperadas.
 */
@Composable
fun RegisterScreen(
    prefilledPhone: String?,
    prefilledDate: String?,
    onRegistered: (labels: Int) -> Unit,
    onCancel: () -> Unit,
) {
    // viewModel returns the existing instance for this owner across recompositions. The prefilled
    // values therefore take effect only when the instance is first created.
    val viewModel: RegisterViewModel = viewModel(factory = RegisterViewModel.Factory(prefilledPhone, prefilledDate))
    // Each new uiState value triggers recomposition. Collection pauses while the lifecycle is
    // below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Sem câmera no aparelho, o view model pula os passos de foto.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the camera check runs once each time the screen enters composition.
        // FEATURE_CAMERA_ANY counts front, back and external cameras.
        viewModel.setCameraAvailable(context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
    }
    // Reruns whenever submitted changes. successCount is copied before consumeSubmitted is called,
    // so onRegistered receives the count read from the submitted state.
    LaunchedEffect(state.submitted) {
        if (state.submitted) {
            val labels = state.successCount
            viewModel.consumeSubmitted()
            onRegistered(labels)
        }
    }

    // The first step depends on the camera. With photo steps the flow starts at RESP_FOTO; without
    // them it starts at RESP_IDENTIDADE. Only on that step does back leave the registration.
    val isFirstStep = state.step == RegisterStep.RESP_FOTO ||
        (state.step == RegisterStep.RESP_IDENTIDADE && !state.hasPhotoSteps)
    val onBack = { if (isFirstStep) onCancel() else viewModel.previousStep() }
    // The system back gesture and the secondary button share onBack, so both cancel on the first
    // step and step back everywhere else.
    BackHandler(onBack = onBack)

    // systemBarsPadding and then imePadding keep the content clear of the system bars and push the
    // button row above the on-screen keyboard instead of letting the keyboard cover it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives the scrolling form all height left after the button row, so the buttons
        // stay pinned at the bottom while the form scrolls. The width is capped at 720dp.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ChurchLogo(state.igrejaLogoBase64)
            // Progress is (ordinal + 1) divided by the number of steps; with the ten steps handled
            // below, ordinal 2 gives 0.3. It is based on the enum position, so skipped photo steps
            // still count in the total.
            MyKidsProgressBar(progress = (state.step.ordinal + 1f) / RegisterStep.entries.size)
            // configError is copied to a local so the null check smart-casts; the delegated state
            // property cannot be smart-cast. A config error takes priority over loading. The step
            // content renders only once the bundle is present.
            val configError = state.configError
            when {
                configError != null -> Message(configError)
                state.loadingConfig || state.bundle == null -> CircularProgressIndicator(color = myKidsPurple)
                else -> StepContent(state, viewModel)
            }
            // A submit error is shown under whatever step is current, not only on the review step.
            state.submitError?.let { ErrorText(it) }
        }
        Row(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Disabled while a submission is in flight, so the button cannot move away
            // mid-request.
            MyKidsButton(
                text = if (isFirstStep) "Cancelar" else "Voltar",
                onClick = onBack,
                modifier = Modifier.weight(1f),
                variant = MyKidsButtonVariant.Secondary,
                enabled = !state.isSubmitting,
            )
            // On REVISAO the primary button submits, and on every other step it advances. Both
            // stay disabled until the bundle is loaded and while a photo upload is running.
            if (state.step == RegisterStep.REVISAO) {
                MyKidsButton(
                    text = "Enviar",
                    onClick = viewModel::submit,
                    modifier = Modifier.weight(1f),
                    enabled = state.bundle != null && !state.isUploadingFoto,
                    loading = state.isSubmitting,
                    loadingText = "Enviando…",
                )
            } else {
                MyKidsButton(
                    text = "Avançar",
                    onClick = viewModel::nextStep,
                    modifier = Modifier.weight(1f),
                    enabled = state.bundle != null && !state.isUploadingFoto,
                )
            }
        }
    }

    // Drawn after the main column, so it appears on top of the form. key(target) gives each photo
    // target its own PhotoCapture instance, so switching from the guardian to a child starts the
    // capture fresh.
    state.showPhotoCaptureFor?.let { target ->
        key(target) { PhotoCapture(onCaptured = viewModel::onPhotoCaptured, onCancel = viewModel::cancelPhotoCapture) }
    }

    // The dialog stays as long as failureMessage is non-null. OK and an outside tap both call
    // dismissFailureDialog.
    state.failureMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::dismissFailureDialog,
            confirmButton = { TextButton(onClick = viewModel::dismissFailureDialog) { Text("OK") } },
            title = { Text("Nem todos os cadastros foram concluídos") },
            text = { Text(msg) },
        )
    }
}

/**
 * Chooses the content for state.step. Child steps edit the child at editingChildIndex, and
 * guardian steps edit responsavel.
 */
@Composable
private fun StepContent(state: RegisterUiState, viewModel: RegisterViewModel) {
    val index = state.editingChildIndex
    // getOrNull with default forms means an index outside the list renders an empty child form
    // with no errors instead of throwing.
    val crianca = state.criancas.getOrNull(index) ?: CriancaForm()
    val kidErrors = state.criancaErrors.getOrNull(index) ?: CriancaErrors()
    val resp = state.responsavel
    val respErrors = state.responsavelErrors
    // For index 0 and nome "Ana" this gives "Criança 1 — Ana"; a blank name gives just "Criança
    // 1".
    val kidTitle = "Criança ${index + 1}" + crianca.nome.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
    when (state.step) {
        RegisterStep.RESP_FOTO -> {
            Title("Foto do responsável")
            PhotoStep(PhotoTarget.Responsavel, resp.fotoBytes, state, viewModel)
        }
        RegisterStep.RESP_IDENTIDADE -> {
            Title("Dados do responsável")
            // Each callback copies only its own field into the current guardian, so the other
            // fields and the photo are kept.
            Identity(resp.nome, resp.dobDigits, resp.sexo, respErrors.nome, respErrors.dob, respErrors.sexo,
                onNome = { v -> viewModel.onResponsavelChange { it.copy(nome = v) } },
                onDob = { v -> viewModel.onResponsavelChange { it.copy(dobDigits = v) } },
                onSexo = { v -> viewModel.onResponsavelChange { it.copy(sexo = v) } })
        }
        RegisterStep.RESP_CONTATO -> {
            Title("Contato do responsável")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                PaisDropdown(
                    pais = resp.pais,
                    onPaisChange = { p -> viewModel.onResponsavelChange { it.copy(pais = p) } },
                    modifier = Modifier.width(140.dp),
                )
                // The stored phone keeps only digits, capped at the maxPhoneDigits of the country
                // already in the view model's guardian. The mask formats the digits for the
                // country shown.
                Field(resp.telefone, { v ->
                    viewModel.onResponsavelChange { it.copy(telefone = v.filter(Char::isDigit).take(it.pais.maxPhoneDigits)) }
                }, "Telefone", respErrors.telefone, Modifier.weight(1f), KeyboardType.NumberPassword,
                    PhoneMaskVisualTransformation(resp.pais))
            }
            // Trimming on every keystroke removes spaces as they are typed at either end of the
            // address.
            Field(resp.email, { v -> viewModel.onResponsavelChange { it.copy(email = v.trim()) } },
                "E-mail", respErrors.email, keyboardType = KeyboardType.Email)
        }
        RegisterStep.KID_FOTO -> {
            Title("Foto da criança", kidTitle)
            PhotoStep(PhotoTarget.Crianca(index), crianca.fotoBytes, state, viewModel)
        }
        RegisterStep.KID_IDENTIDADE -> {
            Title("Dados da criança", kidTitle)
            Identity(crianca.nome, crianca.dobDigits, crianca.sexo, kidErrors.nome, kidErrors.dob, kidErrors.sexo,
                onNome = { v -> viewModel.onCurrentCriancaChange { it.copy(nome = v) } },
                onDob = { v -> viewModel.onCurrentCriancaChange { it.copy(dobDigits = v) } },
                onSexo = { v -> viewModel.onCurrentCriancaChange { it.copy(sexo = v) } })
        }
        RegisterStep.KID_EXTRAS -> {
            Title("Documentos e endereço", kidTitle)
            // Each extra field appears only when its church config flag is true. With neither flag
            // set, this step shows just the title.
            val config = state.bundle?.config
            if (config?.cpfObrigatorioCadastroKids == true) {
                // Input is reduced to digits: at most 11 for CPF and 8 for CEP. Número takes free
                // text and has no error slot.
                Field(crianca.cpf, { v -> viewModel.onCurrentCriancaChange { it.copy(cpf = v.filter(Char::isDigit).take(11)) } },
                    "CPF", kidErrors.cpf, keyboardType = KeyboardType.NumberPassword)
            }
            if (config?.enderecoKidsObrigatorio == true) {
                Field(crianca.cep, { v -> viewModel.onCurrentCriancaChange { it.copy(cep = v.filter(Char::isDigit).take(8)) } },
                    "CEP", kidErrors.cep, keyboardType = KeyboardType.NumberPassword)
                Field(crianca.logradouro, { v -> viewModel.onCurrentCriancaChange { it.copy(logradouro = v) } },
                    "Logradouro", kidErrors.logradouro)
                Field(crianca.numero, { v -> viewModel.onCurrentCriancaChange { it.copy(numero = v) } }, "Número")
            }
        }
        RegisterStep.KID_ALERGIAS -> {
            Title("Alergias e restrições alimentares", kidTitle)
            // The option lists are fixed here. alergias and restricoesAlimentares hold the
            // selection as a single string, which the review step later drops when blank.
            MultiSelectDropdown(
                label = "Alergias",
                options = listOf("Amendoim", "Leite", "Ovo", "Glúten", "Frutos do mar", "Soja", "Medicamentos", "Outra"),
                value = crianca.alergias,
                onValueChange = { v -> viewModel.onCurrentCriancaChange { it.copy(alergias = v) } },
            )
            MultiSelectDropdown(
                label = "Restrições alimentares",
                options = listOf("Sem lactose", "Sem glúten", "Sem açúcar", "Vegetariana", "Vegana", "Outra"),
                value = crianca.restricoesAlimentares,
                onValueChange = { v -> viewModel.onCurrentCriancaChange { it.copy(restricoesAlimentares = v) } },
            )
        }
        RegisterStep.KID_NECESSIDADES -> {
            Title("Necessidades especiais e observações", kidTitle)
            Field(crianca.necessidadesEspeciais, { v -> viewModel.onCurrentCriancaChange { it.copy(necessidadesEspeciais = v) } },
                "Necessidades especiais", singleLine = false)
            Field(crianca.observacao, { v -> viewModel.onCurrentCriancaChange { it.copy(observacao = v) } },
                "Observações", singleLine = false)
        }
        // The title, instructions and body come from the bundle's term. If the term is missing, a
        // default title and an empty body are shown, and blank instructions are hidden.
        RegisterStep.TERMO -> {
            val termo = state.bundle?.termo
            Title(termo?.descricao ?: "Termo de consentimento")
            termo?.instrucoes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF4F4F6), modifier = Modifier.fillMaxWidth()) {
                Text(termo?.termo.orEmpty(), modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
            }
            CheckRow("Li e aceito o termo de consentimento", state.termoAceito, state.termoErrors.termoAceito,
                viewModel::setTermoAceito)
            // The "(obrigatório)" suffix appears only when the term requires image use. Any error
            // shown comes from termoErrors in the view model.
            CheckRow(
                "Autorizo o uso de imagem" + if (termo?.usoImagemObrigatorio == true) " (obrigatório)" else "",
                state.usoImagem, state.termoErrors.usoImagem, viewModel::setUsoImagem,
            )
        }
        RegisterStep.REVISAO -> {
            Title("Revise os dados")
            // The first line joins the formatted date and the sexo label, and the second shows
            // "+ddi" followed by the raw phone digits. ReviewCard drops blank lines, so an empty
            // email does not appear.
            ReviewCard(
                title = "Responsável: ${resp.nome}",
                lines = listOf(formatDob(resp.dobDigits) + " · " + resp.sexo?.label.orEmpty(), "+${resp.ddi} ${resp.telefone}", resp.email),
                onEdit = viewModel::editResponsavelFromReview,
            )
            // Optional child fields are listed only when not blank. Remover is offered only while
            // there is more than one child, so this screen never removes the last one.
            state.criancas.forEachIndexed { i, c ->
                ReviewCard(
                    title = "Criança ${i + 1}: ${c.nome}",
                    lines = listOf(formatDob(c.dobDigits) + " · " + c.sexo?.label.orEmpty()) +
                        listOf(c.alergias, c.restricoesAlimentares, c.necessidadesEspeciais, c.observacao).filter { it.isNotBlank() },
                    onEdit = { viewModel.editCriancaFromReview(i) },
                    onRemove = if (state.criancas.size > 1) ({ viewModel.removeCrianca(i) }) else null,
                )
            }
            // Disabled during submission, so the child list cannot change while a request is in
            // flight.
            MyKidsButton(text = "Adicionar criança", onClick = viewModel::addCriancaFromReview,
                variant = MyKidsButtonVariant.Secondary, enabled = !state.isSubmitting)
        }
    }
}

/**
 * The preview comes from local bytes only (url is null). Remover foto is hidden during an upload,
 * so the photo being uploaded cannot be cleared.
 */
@Composable
private fun PhotoStep(target: PhotoTarget, bytes: ByteArray?, state: RegisterUiState, viewModel: RegisterViewModel) {
    AvatarUploader(
        url = null,
        loading = state.isUploadingFoto,
        onPickPhoto = { viewModel.requestPhotoCapture(target) },
        bytes = bytes,
    )
    Text("Toque na imagem para tirar a foto", style = MaterialTheme.typography.bodyLarge)
    state.photoError?.let { ErrorText(it) }
    if (bytes != null && !state.isUploadingFoto) {
        TextButton(onClick = { viewModel.clearFoto(target) }) { Text("Remover foto") }
    }
}

/**
 * Shared by the guardian and child identity steps. The birth date is stored as raw digits, and
 * only its display is masked.
 */
@Composable
private fun Identity(
    nome: String,
    dobDigits: String,
    sexo: Sexo?,
    nomeError: String?,
    dobError: String?,
    sexoError: String?,
    onNome: (String) -> Unit,
    onDob: (String) -> Unit,
    onSexo: (Sexo) -> Unit,
) {
    // remember reuses one mask instance across recompositions.
    val dateMask = remember { DateMaskVisualTransformation() }
    Field(nome, onNome, "Nome completo", nomeError)
    // Keeping only the first 8 digits matches the mask's own limit, so the stored and displayed
    // dates agree, for example "31122015" shown as 31/12/2015.
    Field(dobDigits, { onDob(it.filter(Char::isDigit).take(8)) }, "Data de nascimento", dobError,
        keyboardType = KeyboardType.NumberPassword, visualTransformation = dateMask, placeholder = "DD/MM/AAAA")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // One chip is shown per Sexo entry. A null sexo leaves every chip unselected until one is
        // tapped.
        Sexo.entries.forEach { s ->
            FilterChip(selected = sexo == s, onClick = { onSexo(s) }, label = { Text(s.label, fontSize = 18.sp) })
        }
    }
    sexoError?.let { ErrorText(it) }
}

/**
 * A non-null error both turns on error styling and shows the message as supporting text. A null
 * error shows neither.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    placeholder: String? = null,
    singleLine: Boolean = true,
) {
    // The placeholder and supporting slots are passed as null when there is no text, so the field
    // reserves no space for them.
    TotemOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
    )
}

/**
 * A checkbox row that also shows its own validation message.
 */
@Composable
private fun CheckRow(text: String, checked: Boolean, error: String?, onChange: (Boolean) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A tap anywhere on the row toggles the value, while the checkbox itself passes its new
        // value directly. Both routes end in the same onChange.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) },
        ) {
            Checkbox(checked = checked, onCheckedChange = onChange)
            Text(text, style = MaterialTheme.typography.bodyLarge)
        }
        error?.let { ErrorText(it) }
    }
}

/**
 * A review card in which blank lines are skipped and Remover appears only when onRemove is given.
 */
@Composable
private fun ReviewCard(title: String, lines: List<String>, onEdit: () -> Unit, onRemove: (() -> Unit)? = null) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            lines.filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
            Row {
                TextButton(onClick = onEdit) { Text("Editar") }
                onRemove?.let { TextButton(onClick = it) { Text("Remover", color = MaterialTheme.colorScheme.error) } }
            }
        }
    }
}

/**
 * Step heading in purple, with an optional centered subtitle beneath it.
 */
@Composable
private fun Title(text: String, subtitle: String? = null) {
    Text(text, color = myKidsPurple, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    subtitle?.let { Text(it, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center) }
}

@Composable
private fun Message(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
}

@Composable
private fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** Logo da igreja guardado em base64 na sessão; nada aparece se não decodificar. */
@Composable
private fun ChurchLogo(base64: String?) {
    // Keyed on base64, so decoding reruns only when the string changes. substringAfter(",") drops
    // a "data:...;base64," prefix and keeps the whole string when there is no comma.
    val logo = remember(base64) {
        base64?.let {
            // runCatching turns malformed base64 into null. decodeByteArray also returns null for
            // bytes that are not an image, and either case leaves logo null.
            runCatching { Base64.decode(it.substringAfter(","), Base64.DEFAULT) }.getOrNull()
                ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    // With a null logo nothing is drawn, so the column starts directly with the progress bar.
    logo?.let { Image(bitmap = it, contentDescription = "Logo da igreja", modifier = Modifier.size(96.dp)) }
}

/** "31122015" → "31/12/2015"; incompleto fica como digitado. */
private fun formatDob(digits: String): String =
    if (digits.length == 8) "${digits.substring(0, 2)}/${digits.substring(2, 4)}/${digits.substring(4)}" else digits
