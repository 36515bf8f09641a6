/*
 * Identification screen that shows a hero over a check-in card and a register hint, fed by the
 * view model's state. Field edits and the search action go straight to the view model. Focus
 * changes from the two fields set local flags, and the measured height of the block below the hero
 * feeds back into the hero's height on the next recomposition. Registration passes the current
 * phone and birth date digits to the caller.
 */
package br.com.drarenex.totem.ui.identify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.ui.components.DateMaskVisualTransformation

@Composable
fun IdentifyScreen(
    viewModel: IdentifyViewModel,
    onRegister: (String, String) -> Unit,
) {
    // Each new state emitted by the view model triggers a recomposition of the screen.
    val uiState by viewModel.uiState.collectAsState()
    // Kept across recompositions so the card always receives the same mask instance.
    val dateMask = remember { DateMaskVisualTransformation() }

    var phoneFocused by remember { mutableStateOf(false) }
    var dobFocused by remember { mutableStateOf(false) }

    // While either field has focus, the hero drops to its natural height, leaving more room for
    // the card while the keyboard is open.
    val anyFocused = phoneFocused || dobFocused

    var cardTopPx by remember { mutableIntStateOf(0) }
    // Altura medida de tudo que fica abaixo do hero (card + dica + margens)
    var belowHeroPx by remember { mutableIntStateOf(0) }

    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // Sizes are derived from the space left after the system bar insets.
        val dimens = identifyDimensFor(maxHeight, maxWidth)

        // Either dimension being small is enough: a 800x700 dp window counts as compact because
        // its height is under 780 dp.
        val isCompact = maxWidth < 600.dp || maxHeight < 780.dp

        // Em telas grandes, com o teclado fechado e o conteúdo já medido, o hero
        // ocupa o espaço que sobra acima do card, entre a altura natural e
        // metade da altura disponível. Caso contrário usa a altura natural.
        val measuredBelowHeroDp = with(density) { belowHeroPx.toDp() }
        // Keeps the upper bound at or above heroMaxHeight, because coerceIn throws when its
        // minimum exceeds its maximum.
        val effectiveHeroMax = maxOf(dimens.heroMaxHeight, maxHeight * 0.5f)
        // A zero value means the content below the hero has not been measured yet, so the first
        // frame uses the natural height. Example: maxHeight 1000 dp, heroMaxHeight 300 dp and 400
        // dp measured below gives 600 dp, which is coerced into 300..500 and yields 500 dp.
        val heroHeight = if (!anyFocused && belowHeroPx != 0 && !isCompact) {
            (maxHeight - measuredBelowHeroDp).coerceIn(dimens.heroMaxHeight, effectiveHeroMax)
        } else {
            dimens.heroMaxHeight
        }

        // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport and
        // the card can be scrolled into view.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HeroSection(dimens, heroHeight)
            // onSizeChanged writes belowHeroPx, which triggers a recomposition that recomputes
            // heroHeight from the new measurement.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        belowHeroPx = size.height
                    }
                    .onGloballyPositioned { coords ->
                        cardTopPx = coords.positionInParent().y.toInt()
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(modifier = Modifier.height(dimens.gapHeroToCard))
                // The two focus lambdas keep phoneFocused and dobFocused in step with the fields.
                CheckinCard(
                    uiState,
                    dateMask,
                    dimens,
                    viewModel::onPaisChange,
                    viewModel::onPhoneChange,
                    viewModel::onDobChange,
                    viewModel::search,
                    {},
                    { phoneFocused = it },
                    { dobFocused = it },
                )
                Spacer(modifier = Modifier.height(dimens.gapCardToHint))
                // Disabled while a search runs; registration receives the phone and birth date
                // digits typed so far.
                RegisterHint(
                    onRegister = { onRegister(uiState.phoneDigits, uiState.dobDigits) },
                    secondaryEnabled = !uiState.isSearching,
                )
                // The bottom padding is counted in the measured height, so it also reduces the
                // space the hero may take.
                Spacer(modifier = Modifier.height(dimens.bottomPadding))
            }
        }
    }
}
