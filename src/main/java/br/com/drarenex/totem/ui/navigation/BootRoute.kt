package br.com.drarenex.totem.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
    LaunchedEffect(Unit) {
        val session = ServiceLocator.sessionStore.session.first()
        controller.navigate(if (session != null) "identify" else "login") {
            popUpTo("boot") { inclusive = true }
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
