/*
 * Builds the kiosk's navigation graph by mapping string routes to screens and turning each
 * screen's callbacks into NavController calls. The main loop runs from identify to select,
 * register or no_children, then to feedback and back to identify. Calls to popUpTo("identify")
 * keep one identify entry at the base of that loop. Identify and select share a "clear_identify"
 * flag in the identify entry's savedStateHandle: select sets it before popping, and identify reads
 * it and then resets it. Parameterized routes built through Routes must match the patterns
 * declared here.
 */
package br.com.drarenex.totem.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import br.com.drarenex.totem.ui.feedback.FeedbackScreen
import br.com.drarenex.totem.ui.identify.IdentifyScreen
import br.com.drarenex.totem.ui.identify.NoChildrenScreen
import br.com.drarenex.totem.ui.login.LoginScreen
import br.com.drarenex.totem.ui.printerconfig.PrinterConfigScreen
import br.com.drarenex.totem.ui.printtest.PrintTestScreen
import br.com.drarenex.totem.ui.register.RegisterScreen
import br.com.drarenex.totem.ui.select.SelectScreen
import java.net.URLDecoder
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun TotemNavGraph(controller: NavHostController = rememberNavController()) {
    // The graph always opens on "boot", so login is reached only by navigating there, from the
    // boot route or after a logout.
    NavHost(navController = controller, startDestination = "boot") {
        composable("boot") { BootRoute(controller) }
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    controller.navigate("identify") {
                        // Removing login together with the jump to identify means Back from
                        // identify cannot return to the login screen.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onConfigurePrinter = { controller.navigate("printer_config") },
            )
        }
        // The entry is identify's own back stack entry, so its savedStateHandle is the same one
        // select reaches through previousBackStackEntry.
        composable("identify") { entry ->
            // Sinal de tela limpa, enviado pela SelectScreen quando o usuário volta.
            // Nesse caso a identify volta ao estado zero.
            val clearSignal by entry.savedStateHandle.getStateFlow("clear_identify", false)
                .collectAsStateWithLifecycle()
            // onClearConsumed writes false back to the handle, so each true signal clears the
            // fields once instead of on every recomposition.
            IdentifyScreen(
                onFound = { controller.navigate("select") },
                onRegister = { phone, dob -> controller.navigate(Routes.register(phone, dob)) },
                onNoChildren = { guardianName -> controller.navigate(Routes.noChildren(guardianName)) },
                onOpenPrinterConfig = { controller.navigate("printer_config") },
                clearFields = clearSignal,
                onClearConsumed = { entry.savedStateHandle["clear_identify"] = false },
            )
        }
        composable(
            route = "no_children?guardian={guardian}",
            arguments = listOf(
                navArgument("guardian") {
                    type = NavType.StringType
                    nullable = true
                    // When the guardian argument is absent it arrives as an empty string, and
                    // orEmpty below also covers a null value.
                    defaultValue = ""
                },
            ),
        ) { entry ->
            val raw = entry.arguments?.getString("guardian").orEmpty()
            // URLDecoder turns percent escapes back into characters and '+' into a space, so
            // "Ana+Maria" becomes "Ana Maria"; a '%' not followed by two hex digits makes decode
            // throw IllegalArgumentException.
            val guardianName = URLDecoder.decode(raw, "UTF-8")
            NoChildrenScreen(
                guardianName = guardianName,
                onCancel = {
                    controller.navigate("identify") {
                        // Popping identify inclusively and then navigating to it creates a fresh
                        // identify entry whose handle holds no leftover "clear_identify" flag.
                        popUpTo("identify") { inclusive = true }
                    }
                },
                onGoToRegistration = {
                    controller.navigate(Routes.register(phone = null, dob = null))
                },
            )
        }
        // Both arguments are optional and default to null; the no_children path passes null for
        // both, so register opens with no prefilled fields.
        composable(
            route = "register?phone={phone}&dob={dob}",
            arguments = listOf(
                navArgument("phone") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("dob") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry ->
            RegisterScreen(
                prefilledPhone = entry.arguments?.getString("phone"),
                prefilledDate = entry.arguments?.getString("dob"),
                onRegistered = { labels ->
                    // pop saindo para a identify e empilhando o feedback por cima da
                    // identify antiga.
                    controller.navigate(Routes.feedback(labels)) {
                        // Identify itself stays, and everything above it (register and any
                        // no_children) is popped, so the stack becomes identify then feedback.
                        popUpTo("identify") { inclusive = false }
                    }
                },
                onCancel = { controller.popBackStack() },
            )
        }
        // Select reaches this point only from identify, so identify is directly below it, which
        // the back handler depends on.
        composable("select") {
            SelectScreen(
                onPrintTicket = { labels ->
                    controller.navigate(Routes.feedback(labels)) {
                        // Same popUpTo as after registration: select is dropped and feedback sits
                        // directly on the original identify entry.
                        popUpTo("identify") { inclusive = false }
                    }
                },
                onBack = {
                    // Avisa a identify anterior (que esta logo abaixo no back stack) para
                    // limpar o estado mecanico do fluxo antes do usuario ver a tela de novo.
                    controller.previousBackStackEntry?.savedStateHandle?.set("clear_identify", true)
                    controller.popBackStack()
                },
            )
        }
        composable(
            route = "feedback/{expectedLabels}",
            arguments = listOf(
                navArgument("expectedLabels") { type = NavType.IntType },
            ),
        ) { entry ->
            val labels = entry.arguments?.getInt("expectedLabels") ?: 0
            FeedbackScreen(
                expectedLabels = labels,
                onReturn = {
                    // Volta para a identify zerada. Como a navegacao anterior usou
                    // popUpTo("identify") inclusive=false, a entry da identify original
                    // ainda esta no back stack. Usamos navigate(identify) + popUpTo para
                    // garantir que a tela fique sendo o destino unico standby.
                    controller.navigate("identify") {
                        popUpTo("identify") { inclusive = true }
                    }
                },
            )
        }
        composable("printer_config") {
            PrinterConfigScreen(
                onBack = {
                    if (!controller.popBackStack()) {
                        controller.navigate("identify") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                },
                onOpenPrintTest = { controller.navigate("print_test") },
                onLoggedOut = {
                    controller.navigate("login") {
                        // Logging out sends the user to login instead of returning along the back
                        // stack.
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }
        composable("print_test") {
            PrintTestScreen(
                onBack = {
                    if (!controller.popBackStack()) {
                        // Without an entry to pop, print_test falls back to printer_config, not to
                        // identify.
                        controller.navigate("printer_config") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Draws a centered title above a "Voltar" button whose only action is to pop the controller's back
 * stack.
 */
@Composable
private fun Placeholder(title: String, controller: NavController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        OutlinedButton(onClick = { controller.popBackStack() }) { Text("Voltar") }
    }
}
