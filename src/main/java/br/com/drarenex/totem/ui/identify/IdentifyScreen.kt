/*
 * Builds the kiosk's identification screen in Jetpack Compose: a hero image, a card for searching
 * by country, phone and birth date, and a register call to action, all driven by the uiState flow
 * of IdentifyViewModel. IdentifyScreen collects that state and passes field values and view model
 * callbacks down to CheckinCard. It turns the flags foundReady, showNoChildren, showNotFound and
 * generalError into navigation callbacks or a dialog. All sizes come from identifyDimensFor, which
 * picks a compact or regular IdentifyDimens from the space BoxWithConstraints measures. When a
 * field gains focus, the screen scrolls to the card top that CheckinCard reports through
 * onCardTopChanged.
 */
package br.com.drarenex.totem.ui.identify

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.BiasAlignment
import br.com.drarenex.totem.R
import br.com.drarenex.totem.ui.admin.adminGesture
import br.com.drarenex.totem.ui.admin.AdminPinDialog
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.DateMaskVisualTransformation
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant
import br.com.drarenex.totem.ui.components.PhoneMaskVisualTransformation
import br.com.drarenex.totem.ui.components.TotemOutlinedTextField
import br.com.drarenex.totem.ui.register.Pais
import br.com.drarenex.totem.ui.components.PaisDropdown
import br.com.drarenex.totem.ui.status.SocketStatusBanner
import br.com.drarenex.totem.ui.theme.myKidsPurple

/**
 * Boas-vindas. Hero + card com busca (telefone + data de nasc + botão
 * pesquisar) + CTA "Cadastrar". Ao encontrar (foundReady) navega.
 *
 * Fluxos exclusivos:
 *  - Usuário encontrado -> `foundReady` -> [onFound].
 *  - Nenhum resultado -> `showNoChildren` -> [onNoChildren] com o nome do
 *    guardian.
 *  - Erro do endpoint ou cadastro não encontrado -> diálogo, sem navegar.
 *
 * Layout responsivo:
 *
 *  - Hero usa uma fração da altura DISPONÍVEL via [BoxWithConstraints], com cap
 *    em dp.
 *  - Conteúdo limitado a [widthIn]=720dp centralizado.
 *  - Em layout COMPACTO (altura < 780dp ou largura < 600dp) hero, fontes e
 *    gaps são reduzidos.
 *  - Em layout REGULAR o respiro entre hero e card é generoso.
 */
@Composable
fun IdentifyScreen(
    modifier: Modifier = Modifier,
    onFound: () -> Unit,
    onRegister: (phoneDigits: String, dobDigits: String) -> Unit,
    onNoChildren: (guardianName: String) -> Unit,
    onOpenPrinterConfig: () -> Unit,
    /** Quando true, limpa os campos de busca e avisa via [onClearConsumed]. */
    clearFields: Boolean = false,
    onClearConsumed: () -> Unit = {},
    viewModel: IdentifyViewModel = viewModel(factory = IdentifyViewModel.Factory),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The effect is keyed on the flag, so it runs again only when clearFields changes. Calling
    // onClearConsumed lets the caller set the flag back to false, so a later true restarts the
    // effect; a value that stays true never clears the fields twice.
    LaunchedEffect(clearFields) {
        if (clearFields) {
            viewModel.clearSearchFields()
            onClearConsumed()
        }
    }
    // remember keeps one mask instance across recompositions, so the date field always gets the
    // same transformation object.
    val dateMask = remember { DateMaskVisualTransformation() }
    // The content Column and the focus effect below share this scroll state: the Column owns the
    // scrolling, and the effect animates it.
    val scrollState = rememberScrollState()

    // Y do topo do card (capturado via onGloballyPositioned).
    // Usado pra rolar até o card quando um campo ganha foco.
    var cardTopPx by remember { mutableIntStateOf(0) }
    // The two focus flags are written by CheckinCard's onFocusChanged callbacks.
    var phoneFocused by remember { mutableStateOf(false) }
    var dobFocused by remember { mutableStateOf(false) }
    // anyFocused is recomputed on each recomposition. As a LaunchedEffect key, it restarts the
    // effect only when it flips between false and true.
    val anyFocused = phoneFocused || dobFocused
    // Set to true either by the admin gesture on the root Box or by the gear button. It stays true
    // until the PIN dialog reports dismiss or success.
    var showAdminPin by remember { mutableStateOf(false) }
    // Altura da área rolável, em px.
    var viewportHeightPx by remember { mutableIntStateOf(0) }
    // Needed to convert viewportHeightPx into dp for the bottom spacer.
    val density = LocalDensity.current

    // Enquanto algum campo está focado, rola até o topo do card (limitado ao
    // máximo do scroll).
    LaunchedEffect(anyFocused) {
        // snapshotFlow emits once at start and again whenever cardTopPx or scrollState.maxValue
        // changes; each emission animates to the card top clamped to the scroll range. For
        // example, a card top of 900px with maxValue 600 scrolls to 600. When anyFocused goes
        // false, the effect is cancelled and collection stops, but the scroll position is left
        // where it is.
        if (anyFocused) {
            snapshotFlow { cardTopPx to scrollState.maxValue }
                .collect { (top, max) ->
                    scrollState.animateScrollTo(top.coerceAtMost(max))
                }
        }
    }

    // Navegação one-shot.
    LaunchedEffect(uiState.foundReady) {
        // consumeNavigation runs before onFound. Because the effect is keyed on foundReady, it
        // fires again only after the flag has changed back to false and then to true.
        if (uiState.foundReady) {
            viewModel.consumeNavigation()
            onFound()
        }
    }
    LaunchedEffect(uiState.showNoChildren) {
        if (uiState.showNoChildren) {
            // The name is read into a local before consumeNoChildren, so onNoChildren gets the
            // name from the state that raised the flag.
            val guardianName = uiState.guardianName
            viewModel.consumeNoChildren()
            onNoChildren(guardianName)
        }
    }

    // The root Box fills the screen, paints it white and insets its content for the system bars.
    // The admin gesture covers the whole area, and the gear button drawn later in this Box sits on
    // top of the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .adminGesture { showAdminPin = true },
    ) {
        // The banner takes its own height. weight(1f) below gives all remaining height to
        // BoxWithConstraints, so maxHeight is measured under the banner.
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            SocketStatusBanner()

            // Conteúdo centralizado em coluna máx 720dp e ocupando todo o restante
            // do espaço (abaixo do banner).
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Dimensions are recomputed from the current constraints on every layout pass. For
                // example, 800x360dp gives the compact set.
                val dimens = identifyDimensFor(maxHeight, maxWidth)

                // onGloballyPositioned is placed before verticalScroll, so it reports the visible
                // viewport height rather than the taller scrolled content. fillMaxSize inside
                // widthIn keeps the column at most 720dp wide, centered by TopCenter.
                Column(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .align(Alignment.TopCenter)
                        .fillMaxSize()
                        .onGloballyPositioned { viewportHeightPx = it.size.height }
                        .verticalScroll(scrollState),
                ) {
                    HeroSection(dimens = dimens)
                    Spacer(Modifier.height(dimens.gapHeroToCard))

                    // Field edits and search go straight to view model method references. The top
                    // and focus callbacks only write the local state that drives auto-scroll.
                    CheckinCard(
                        uiState = uiState,
                        dateMask = dateMask,
                        dimens = dimens,
                        onPaisChange = viewModel::onPaisChange,
                        onPhoneChange = viewModel::onPhoneChange,
                        onDobChange = viewModel::onDobChange,
                        onSearch = viewModel::search,
                        onCardTopChanged = { cardTopPx = it },
                        onPhoneFocusChanged = { phoneFocused = it },
                        onDobFocusChanged = { dobFocused = it },
                    )

                    Spacer(Modifier.height(dimens.gapCardToHint))

                    // The lambda reads uiState when it is clicked, so the register flow gets the
                    // digits as typed at that moment. The button is disabled during a search.
                    RegisterHint(
                        // Passa o telefone e a data digitados pra o cadastro
                        // pré-preencher os campos.
                        onRegister = {
                            onRegister(uiState.phoneDigits, uiState.dobDigits)
                        },
                        secondaryEnabled = !uiState.isSearching,
                    )

                    // Com um campo focado, dá folga no fim pra o card poder subir.
                    if (anyFocused) {
                        // Adds empty space equal to the viewport height, which raises maxValue so
                        // the card top can reach the viewport top even when little content
                        // follows. For example, a 1000px viewport adds 1000px of scroll range. The
                        // change in maxValue also makes the focus effect emit again, and the
                        // spacer goes away when focus leaves.
                        Spacer(Modifier.height(with(density) { viewportHeightPx.toDp() }))
                    }
                }
            }
        }

        // Botão admin discreto no canto superior direito.
        FilledTonalIconButton(
            onClick = { showAdminPin = true },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
        ) {
            // The gear text is the button's only content. It opens the same PIN dialog as the
            // gesture.
            Text("⚙")
        }
    }

    // Success first closes the dialog and then calls onOpenPrinterConfig. Dismissal only closes
    // it.
    if (showAdminPin) {
        AdminPinDialog(
            onDismiss = { showAdminPin = false },
            onSuccess = {
                showAdminPin = false
                onOpenPrinterConfig()
            },
        )
    }

    // Erro do endpoint ou cadastro não encontrado viram diálogo.
    val errorMsg = when {
        // generalError takes precedence over showNotFound for the message text. The title is
        // chosen from showNotFound alone.
        uiState.generalError != null -> uiState.generalError
        uiState.showNotFound ->
            "Não encontramos seu cadastro. Toque em \"Cadastrar\" abaixo."
        else -> null
    }
    // The dialog stays up as long as either flag is set in uiState. The OK button and outside
    // dismissal both call dismissDialog, and the dialog disappears only when a state without those
    // flags arrives.
    if (errorMsg != null) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog() },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissDialog() }) { Text("OK") }
            },
            title = {
                Text(if (uiState.showNotFound) "Cadastro não encontrado" else "Atenção")
            },
            text = { Text(errorMsg) },
        )
    }
}

/**
 * Draws a box of fixed height heroMaxHeight with rounded bottom corners. It fills the box with a
 * cropped illustration, biased slightly below center vertically, and places the welcome text over
 * the image at its top. The parameter lets a caller override the breakpoint height.
 */
@Composable
internal fun HeroSection(
    dimens: IdentifyDimens,
    /**
     * Sobrescreve a altura máx do hero. Por padrão vale
     * [IdentifyDimens.heroMaxHeight] calculado pelo breakpoint.
     */
    heroMaxHeight: Dp = dimens.heroMaxHeight,
) {
    // Bordas INFERIORES arredondadas.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroMaxHeight)
            .clip(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)),
    ) {
        // Ilustração do checkin por toda a largura. Crop pra preencher e cortar
        // excesso vertical quando o hero ficar pequeno.
        Image(
            painter = painterResource(R.drawable.hero_checkin),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = BiasAlignment(horizontalBias = 0f, verticalBias = 0.35f),
            contentScale = ContentScale.Crop,
        )
        // Box stacks children, so this Column is drawn over the image. It has horizontal padding
        // and top padding but no bottom padding.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dimens.contentPaddingH,
                    top = dimens.heroTopPadding,
                    end = dimens.contentPaddingH,
                ),
        ) {
            Text(
                text = "Bem-vindo",
                color = myKidsPurple,
                fontSize = dimens.welcomeFontSize,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = dimens.welcomeLineHeight,
            )
            // Only the regular layout shows the subtitle; the compact set turns it off to save
            // height.
            if (dimens.showHeroSubtitle) {
                Text(
                    text = "Realize o check-in da criança",
                    color = myKidsPurple,
                    fontSize = dimens.subtitleFontSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Stateless form: every value comes from uiState and every change goes out through a callback. The
 * country picker, both fields and the search button are all disabled while isSearching is true.
 */
@Composable
internal fun CheckinCard(
    uiState: IdentifyUiState,
    dateMask: DateMaskVisualTransformation,
    dimens: IdentifyDimens,
    onPaisChange: (Pais) -> Unit,
    onPhoneChange: (String) -> Unit,
    onDobChange: (String) -> Unit,
    onSearch: () -> Unit,
    /** Reporta a posição Y do topo do card no pai, pra rolar até ela
     * quando o usuário foca um campo. */
    onCardTopChanged: (Int) -> Unit,
    onPhoneFocusChanged: (Boolean) -> Unit,
    onDobFocusChanged: (Boolean) -> Unit,
) {
    // positionInParent gives the card's Y inside the scrolling Column's content, which scrolling
    // does not shift. That is why the value can be used directly as an animateScrollTo target. The
    // callback fires on each layout pass in which the card is placed.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                // positionInParent dá o Y do card dentro do pai.
                onCardTopChanged(coords.positionInParent().y.toInt())
            },
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimens.contentPaddingH, vertical = dimens.cardPaddingV),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title color is a fixed ARGB value rather than a theme color.
            Text(
                text = "Para realizar o check-in, localize seu cadastro",
                color = Color(0xFF070B22),
                fontSize = dimens.cardTitleFontSize,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = dimens.cardTitleLineHeight,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Use o telefone e a data de nascimento do responsável",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )

            // The gap after the subtitle is 16dp in compact and 32dp in regular.
            Spacer(Modifier.height(dimens.gapAfterSubtitle))

            Text(
                text = "Digite o seu telefone",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))

            // Top alignment keeps the dropdown's top level with the phone field when supporting
            // text makes the field taller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // paisWidth is 140dp in both breakpoint sets. The selected country is also passed
                // to the phone mask below.
                PaisDropdown(
                    pais = uiState.pais,
                    onPaisChange = onPaisChange,
                    modifier = Modifier.width(dimens.paisWidth),
                    enabled = !uiState.isSearching,
                )
                // Copied to a local so it can be smart-cast to non-null inside the supportingText
                // lambda. With no error, supportingText is null and no supporting row is shown.
                val phoneError = uiState.phoneError
                // The field holds raw digits, and the mask built from uiState.pais only changes
                // how they are displayed. NumberPassword shows a numeric keyboard, and the Next
                // action moves focus toward the date field.
                TotemOutlinedTextField(
                    value = uiState.phoneDigits,
                    onValueChange = onPhoneChange,
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { onPhoneFocusChanged(it.isFocused) },
                    enabled = !uiState.isSearching,
                    label = { Text("Telefone") },
                    supportingText = if (phoneError != null) {
                        { Text(phoneError) }
                    } else null,
                    isError = uiState.phoneError != null,
                    visualTransformation = PhoneMaskVisualTransformation(uiState.pais),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                )
            }

            Spacer(Modifier.height(dimens.gapBetweenFieldBlocks))

            Text(
                text = "Preencha sua data de nascimento",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            // Same local copy for the smart cast as phoneError.
            val dobError = uiState.dobError
            // The value is the digit string and dateMask formats it on screen; the placeholder
            // appears only while the field is empty. The Done action is declared here, but no
            // keyboardActions are given to this field.
            TotemOutlinedTextField(
                value = uiState.dobDigits,
                onValueChange = onDobChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { onDobFocusChanged(it.isFocused) },
                enabled = !uiState.isSearching,
                label = { Text("Data de nascimento") },
                placeholder = { Text("DD/MM/AAAA") },
                supportingText = if (dobError != null) {
                    { Text(dobError) }
                } else null,
                isError = uiState.dobError != null,
                visualTransformation = dateMask,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
            )

            Spacer(Modifier.height(dimens.gapBeforeSearch))

            // While searching, the button is disabled and shows the loading text, so it cannot
            // start a second search.
            MyKidsButton(
                text = "Pesquisar",
                onClick = onSearch,
                enabled = !uiState.isSearching,
                loading = uiState.isSearching,
                loadingText = "Buscando…",
                leading = { Icon(Icons.Filled.Search, contentDescription = null) },
            )
        }
    }
}

/**
 * A short prompt plus a fixed 240x56dp secondary button. The caller enables it only when no search
 * is running.
 */
@Composable
internal fun RegisterHint(
    onRegister: () -> Unit,
    secondaryEnabled: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Não possui cadastro? Clique no botão abaixo.",
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        MyKidsButton(
            text = "Cadastrar",
            onClick = onRegister,
            modifier = Modifier
                .width(240.dp)
                .height(56.dp),
            variant = MyKidsButtonVariant.Secondary,
            enabled = secondaryEnabled,
        )
    }
}

// ============================================================
// Breakpoints
// ============================================================

internal data class IdentifyDimens(
    val heroMaxHeight: Dp,
    val heroTopPadding: Dp,
    val welcomeFontSize: TextUnit,
    val welcomeLineHeight: TextUnit,
    val subtitleFontSize: TextUnit,

    val gapHeroToCard: Dp,

    val contentPaddingH: Dp,
    val cardPaddingV: Dp,
    val gapAfterSubtitle: Dp,
    val gapBetweenFieldBlocks: Dp,

    val cardTitleFontSize: TextUnit,
    val cardTitleLineHeight: TextUnit,
    val paisWidth: Dp,

    val gapBeforeSearch: Dp,
    val gapCardToHint: Dp,
    val bottomPadding: Dp,
    /** Folga entre o topo da tela (ou final do banner) e o início do hero. */
    val gapHeroTop: Dp,

    val showHeroSubtitle: Boolean,
)

/**
 * Escolhe dimens:
 *  - COMPACTO (altura < 780dp ou largura < 600dp): hero reduzido, fontes
 *    menores, gaps menores e sem subtítulo no hero.
 *  - REGULAR (altura >= 780dp e largura >= 600dp): hero grande, respiro
 *    entre hero e card.
 */
internal fun identifyDimensFor(
    availableHeight: Dp,
    availableWidth: Dp,
): IdentifyDimens {
    /**
     * Compact if either dimension is small. For example, 1100x720dp is compact because of its
     * height, while 700x840dp is regular.
     */
    val isCompact = availableHeight < 780.dp || availableWidth < 600.dp

    // Hero ocupa uma fração da altura disponível, com teto em dp.
    val heroFraction = if (isCompact) 0.24f else 0.34f
    val heroCap = if (isCompact) 210.dp else 360.dp
    /**
     * The hero height is a fraction of the available height, capped. For example, 800x360 compact
     * gives 360*0.24=86.4dp, 700x840 regular gives 840*0.34=285.6dp, and the regular cap of 360dp
     * applies only above about 1059dp of height.
     */
    val heroMax = (availableHeight * heroFraction).coerceAtMost(heroCap)

    /**
     * heroMaxHeight is the only value that scales continuously; everything else is one of two
     * fixed sets.
     */
    return if (isCompact) IdentifyDimens(
        heroMaxHeight          = heroMax,
        heroTopPadding         = 4.dp,
        welcomeFontSize        = 34.sp,
        welcomeLineHeight      = 40.sp,
        subtitleFontSize       = 16.sp,
        gapHeroToCard          = 12.dp,
        contentPaddingH        = 16.dp,
        cardPaddingV           = 8.dp,
        gapAfterSubtitle       = 16.dp,
        gapBetweenFieldBlocks  = 16.dp,
        cardTitleFontSize      = 22.sp,
        cardTitleLineHeight    = 28.sp,
        paisWidth              = 140.dp,
        gapBeforeSearch        = 16.dp,
        gapCardToHint          = 20.dp,
        bottomPadding          = 16.dp,
        gapHeroTop             = 20.dp,
        showHeroSubtitle       = false,
    ) else IdentifyDimens(
        heroMaxHeight          = heroMax,
        heroTopPadding         = 12.dp,
        welcomeFontSize        = 64.sp,
        welcomeLineHeight      = 72.sp,
        subtitleFontSize       = 22.sp,
        gapHeroToCard          = 32.dp,
        contentPaddingH        = 40.dp,
        cardPaddingV           = 24.dp,
        gapAfterSubtitle       = 32.dp,
        gapBetweenFieldBlocks  = 32.dp,
        cardTitleFontSize      = 32.sp,
        cardTitleLineHeight    = 40.sp,
        paisWidth              = 140.dp,
        gapBeforeSearch        = 24.dp,
        gapCardToHint          = 40.dp,
        bottomPadding          = 32.dp,
        gapHeroTop             = 32.dp,
        showHeroSubtitle       = true,
    )
}

// ============================================================
// Previews
// ============================================================

@Composable
private fun IdentifyContentPreview(state: IdentifyUiState) {
    // Replica o layout da tela real: hero usa a fração da altura DISPONÍVEL
    // via BoxWithConstraints e o form aparece logo abaixo.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Mirrors the screen's layout, but has no banner, scrolling, focus handling, admin access
        // or dialogs, and no view model is involved.
        val dimens = identifyDimensFor(maxHeight, maxWidth)
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .align(Alignment.TopCenter)
                .fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            HeroSection(dimens = dimens)
            Spacer(Modifier.height(dimens.gapHeroToCard))
            // A new mask is created each composition here, which is acceptable because this only
            // renders a preview.
            val dateMask = DateMaskVisualTransformation()
            CheckinCard(
                uiState = state,
                dateMask = dateMask,
                dimens = dimens,
                onPaisChange = {},
                onPhoneChange = {},
                onDobChange = {},
                onSearch = {},
                onCardTopChanged = {},
                onPhoneFocusChanged = {},
                onDobFocusChanged = {},
            )
            Spacer(Modifier.height(dimens.gapCardToHint))
            RegisterHint(onRegister = {}, secondaryEnabled = true)
        }
    }
}

/**
 * 800x360dp is compact by both rules, giving an 86.4dp hero with no subtitle.
 */
@Preview(showBackground = true, widthDp = 800, heightDp = 360, name = "Phone landscape")
@Composable
private fun IdentifyScreenPreview() {
    IdentifyContentPreview(IdentifyUiState())
}

/**
 * 700x840dp is regular, so the hero is 840*0.34=285.6dp and the subtitle is shown.
 */
@Preview(showBackground = true, widthDp = 700, heightDp = 840, name = "Tablet portrait")
@Composable
private fun IdentifyScreenTabletPreview() {
    IdentifyContentPreview(IdentifyUiState())
}

/**
 * 1100x720dp is compact because the height is under 780dp, giving a 172.8dp hero.
 */
@Preview(showBackground = true, widthDp = 1100, heightDp = 720, name = "Tablet landscape")
@Composable
private fun IdentifyScreenTabletLandscapePreview() {
    IdentifyContentPreview(IdentifyUiState())
}

// ============================================================
// Estados de erro / resultado
// ============================================================

@Preview(showBackground = true, name = "Card - erro validação DOB")
@Composable
private fun IdentifyCardErrorPreview() {
    // Sets only dobError, so the date field shows its supporting text and error state while the
    // phone field does not.
    val state = IdentifyUiState(
        phoneDigits = "1198765",
        dobDigits = "32010000",
        dobError = "Data de nascimento inválida.",
    )
    val dateMask = DateMaskVisualTransformation()
    // A width of exactly 600dp is not below 600, and 900dp of height is enough, so the card uses
    // the regular set.
    val dimens = identifyDimensFor(availableHeight = 900.dp, availableWidth = 600.dp)
    CheckinCard(
        uiState = state,
        dateMask = dateMask,
        dimens = dimens,
        onPaisChange = {},
        onPhoneChange = {},
        onDobChange = {},
        onSearch = {},
        onCardTopChanged = {},
        onPhoneFocusChanged = {},
        onDobFocusChanged = {},
    )
}

@Preview(showBackground = true, name = "Card - não encontrado")
@Composable
private fun IdentifyCardNotFoundPreview() {
    // CheckinCard does not read showNotFound, so this renders like a filled card. The not-found
    // dialog is raised only by IdentifyScreen.
    val state = IdentifyUiState(
        phoneDigits = "11987654321",
        dobDigits = "01012000",
        showNotFound = true,
    )
    val dateMask = DateMaskVisualTransformation()
    // 700dp of height is below 780, so this card uses the compact set.
    val dimens = identifyDimensFor(availableHeight = 700.dp, availableWidth = 600.dp)
    CheckinCard(
        uiState = state,
        dateMask = dateMask,
        dimens = dimens,
        onPaisChange = {},
        onPhoneChange = {},
        onDobChange = {},
        onSearch = {},
        onCardTopChanged = {},
        onPhoneFocusChanged = {},
        onDobFocusChanged = {},
    )
}
