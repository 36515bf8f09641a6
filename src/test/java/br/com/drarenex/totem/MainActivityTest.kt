/*
 * Launches MainActivity with no seeded session and checks that the login screen appears: it waits
 * up to ten seconds for the configuration hint, then looks for the ENTRAR button.
 */
package br.com.drarenex.totem

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginWithoutStoredSession() {
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Para configurar o totem", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("ENTRAR").assertExists()
    }
}
