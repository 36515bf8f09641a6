/*
 * Full-screen message for a guardian who was found but has no linked children. It shows a centered
 * greeting built from the first word of the name, an explanatory paragraph, two equal buttons and
 * the logo at the bottom. The screen holds no state. Cancel calls onCancel and "Cadastrar criança"
 * calls onGoToRegistration, leaving all navigation to the caller.
 */
package br.com.drarenex.totem.ui.identify

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drarenex.totem.R
import br.com.drarenex.totem.ui.components.MyKidsButton
import br.com.drarenex.totem.ui.components.MyKidsButtonVariant
import br.com.drarenex.totem.ui.theme.myKidsPurple

/**
 * Responsável encontrado, mas sem crianças cadastradas. Cumprimenta pelo primeiro nome e oferece
 * cancelar (volta à identificação) ou cadastrar uma criança.
 */
@Composable
fun NoChildrenScreen(
    guardianName: String,
    onCancel: () -> Unit,
    onGoToRegistration: () -> Unit,
) {
    // Only the first word is shown, so a full name such as "Maria da Silva" greets "Maria".
    val firstName = guardianName.trim().substringBefore(' ')
    // Modifier order matters here. The background is applied before systemBarsPadding, so the
    // white fill reaches under the system bars, while the 32dp side padding applies inside the
    // safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // trim runs before the split, so leading spaces do not produce an empty first word. A
        // blank guardianName falls back to the plain "Olá!".
        Text(
            text = if (firstName.isNotEmpty()) "Olá, $firstName!" else "Olá!",
            modifier = Modifier.fillMaxWidth(),
            color = myKidsPurple,
            fontSize = 36.sp,
            lineHeight = 44.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // widthIn(max = 720.dp) followed by fillMaxWidth lets the paragraph fill narrow screens
        // but stop at 720dp on wide ones. The button row below uses the same cap so both line up.
        Text(
            text = "Não encontramos nenhuma criança vinculada ao seu cadastro. " +
                "Cadastre uma criança para realizar o check-in.",
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
            color = Color(0xFF070B22),
            fontSize = 22.sp,
            lineHeight = 30.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(40.dp))
        // Both buttons take weight(1f), so they split the capped row width equally after the 16dp
        // gap between them.
        Row(
            modifier = Modifier.widthIn(max = 720.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MyKidsButton(
                text = "Cancelar",
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                variant = MyKidsButtonVariant.Secondary,
            )
            MyKidsButton(
                text = "Cadastrar criança",
                onClick = onGoToRegistration,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(48.dp))
        // contentDescription is null, so accessibility services treat the logo as decorative and
        // skip it.
        Image(
            painter = painterResource(R.drawable.logo_mykids),
            contentDescription = null,
            modifier = Modifier.size(120.dp),
        )
    }
}
