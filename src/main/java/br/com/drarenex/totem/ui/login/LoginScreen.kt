/*
 * Draws the totem's admin login screen and connects it to a LoginViewModel, whose uiState flow
 * drives every field, the error text, the submit button and the church picker. Text edits, submit
 * and picker choices go back to the view model through method references. A success flag in the
 * state triggers navigation through onLoginSuccess. Password visibility is the one piece of state
 * kept locally in the composable. The hero and logo sizes are picked from the screen width.
 */
package br.com.drarenex.totem.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.drarenex.totem.R
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.UnderlineTextField
import br.com.drarenex.totem.ui.theme.myKidsPurple

/**
 * Tela de login: hero com logo, formulario de login e footer.
 */
@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    onLoginSuccess: () -> Unit,
    onConfigurePrinter: () -> Unit,
    onBack: () -> Unit = {},
    model: LoginViewModel = viewModel(factory = LoginViewModel.Factory),
) {
    // Collects the flow only while the lifecycle is at least STARTED, and recomposes the screen on
    // every new LoginUiState.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Held with remember rather than in the view model, so it starts hidden again whenever
    // LoginScreen re-enters composition.
    var passwordVisible by remember { mutableStateOf(false) }

    // Telas estreitas (<600dp) usam hero e logo menores.
    val configuration = LocalConfiguration.current
    // The cut-off is exclusive: a 411dp-wide phone gets 280dp and 120dp, while exactly 600dp or
    // the 920dp preview width gets 560dp and 180dp.
    val heroHeight = if (configuration.screenWidthDp < 600) 280.dp else 560.dp
    val logoHeight = if (configuration.screenWidthDp < 600) 120.dp else 180.dp

    // Keyed on loginSuccess, so the block runs again only when the flag changes. consumeSuccess is
    // called before onLoginSuccess so the view model learns the event was handled before
    // navigation removes this screen.
    LaunchedEffect(uiState.loginSuccess) {
        if (uiState.loginSuccess) {
            model.consumeSuccess()
            onLoginSuccess()
        }
    }

    // The Scaffold's content padding is applied to the scrolling column. The column scrolls so the
    // tall hero and form still fit on short screens.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = Color.White,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            HeroSection(heroHeight = heroHeight, logoHeight = logoHeight)
            // Takes the whole view model so the form can bind its input and submit callbacks
            // directly. The toggle lambda flips the local passwordVisible state.
            FormSection(
                state = uiState,
                model = model,
                passwordVisible = passwordVisible,
                onTogglePassword = { passwordVisible = !passwordVisible },
            )
            // Centred on its own inside the column and not tied to isSubmitting, so it stays
            // tappable during a login attempt.
            TextButton(
                onClick = onConfigurePrinter,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Configurar impressora") }
            Spacer(Modifier.height(32.dp))
            PoweredByFooter()
            Spacer(Modifier.height(24.dp))
        }
        // Seleção de igreja quando o estado pede o picker.
        if (uiState.showIgrejaPicker) {
            // Drawn after the column inside the Scaffold content, so it sits over the form. No
            // dismiss callback is passed, so it closes only when showIgrejaPicker turns false in
            // the state.
            IgrejaPickerDialog(
                igrejas = uiState.igrejas,
                onSelect = model::onIgrejaSelected,
            )
        }
    }
}

/**
 * Purple banner with only the bottom corners rounded. clip comes before background so the fill
 * takes the rounded shape. The default sizes equal the wide-screen values, and the preview relies
 * on them.
 */
@Composable
private fun HeroSection(
    heroHeight: Dp = 560.dp,
    logoHeight: Dp = 180.dp,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroHeight)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(myKidsPurple),
        contentAlignment = Alignment.Center,
    ) {
        // The logo spans 65% of the banner width at the given height and is centred by the Box's
        // contentAlignment.
        Image(
            painter = painterResource(id = R.drawable.logo_mykids_ministerio),
            contentDescription = "mykids Ministério",
            modifier = Modifier
                .fillMaxWidth(0.65f)
                .height(logoHeight),
        )
    }
}

/**
 * Stateless view of LoginUiState. Both fields are disabled while isSubmitting is true, and the
 * button's enabled state comes straight from canSubmit.
 */
@Composable
private fun FormSection(
    state: LoginUiState,
    model: LoginViewModel,
    passwordVisible: Boolean,
    onTogglePassword: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Para configurar o totem, conecte-se com sua conta de administrador",
            color = Color(0xFF151515),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(24.dp))

        // Each keystroke goes to onUserChange, and the field shows whatever state.user then holds.
        UnderlineTextField(
            value = state.user,
            onValueChange = model::onUserChange,
            label = "Email",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmitting,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
        )

        Spacer(Modifier.height(16.dp))

        // The password is masked by PasswordVisualTransformation unless passwordVisible is true.
        // The stored value is never changed by this.
        UnderlineTextField(
            value = state.password,
            onValueChange = model::onPasswordChange,
            label = "Senha",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmitting,
            visualTransformation =
                if (passwordVisible) VisualTransformation.None
                else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            trailingIcon = {
                IconButton(onClick = onTogglePassword) {
                    // The icon shows the action a tap will take: VisibilityOff while the password
                    // is shown, Visibility while it is hidden.
                    Icon(
                        imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                        else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) "Ocultar senha" else "Mostrar senha",
                        tint = Color(0xFF686B79),
                    )
                }
            },
        )

        // The spacer sits inside let, so a null error adds no extra gap above the button.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(32.dp))

        // While loading is true the button gets "Entrando…" as its loadingText. Taps go to
        // onSubmit.
        MyKidsButton(
            text = "Entrar",
            onClick = model::onSubmit,
            enabled = state.canSubmit,
            loading = state.isSubmitting,
            loadingText = "Entrando…",
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 328.dp),
            containerColor = myKidsPurple,
            contentColor = Color.White,
        )
    }
}

/**
 * Wraps PoweredBy in a transparent full-width Surface so the footer spans the screen without
 * adding a background colour.
 */
@Composable
private fun PoweredByFooter() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent,
    ) {
        PoweredBy()
    }
}

// =====================================================================
// Preview
// =====================================================================

@Preview(showBackground = true, widthDp = 920, heightDp = 540, backgroundColor = 0xFFFFFFFF)
@Composable
private fun LoginScreenPreview() {
    // Sem dependência de ViewModel — preview estático com hero e footer.
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // Uses HeroSection's default sizes, so the preview shows the wide-screen layout without a
        // view model.
        HeroSection()
        Spacer(Modifier.height(32.dp))
        PoweredByFooter()
    }
}
