package br.com.drarenex.totem.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.drarenex.totem.di.ServiceLocator
import kotlinx.coroutines.flow.first

/**
 * Destino inicial: lê uma vez a sessão salva e segue para "identify" (sessão presente)
 * ou "login" (sem sessão), removendo "boot" da pilha.
 */
@Composable
fun BootRoute(controller: NavHostController) {
    // null enquanto a sessão não foi lida; a navegação roda no efeito seguinte, na thread da UI.
    val hasSession by produceState<Boolean?>(null) {
        value = ServiceLocator.sessionStore.session.first() != null
    }
    LaunchedEffect(hasSession) {
        val stored = hasSession ?: return@LaunchedEffect
        controller.navigate(if (stored) "identify" else "login") {
            popUpTo("boot") { inclusive = true }
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
