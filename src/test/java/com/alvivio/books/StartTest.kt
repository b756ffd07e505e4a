/*
 * Robolectric tests for the first moments of a launch. Offline with no sign-in, the app asks for a
 * connection. Online, it lists the stub's catalogue in the server's order, and a later launch has
 * the saved user in state while its refresh is still loading.
 */
package com.alvivio.books

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun offlineFirstLaunchAsksForTheInternet() {
        val viewModel = Launcher.launch(online = false)
        Launcher.idleUntil { !viewModel.state.value.loading }
        assertTrue(viewModel.state.value.offline)
        assertEquals("Connect to the internet to sign in or create an account.", viewModel.state.value.message)
    }

    @Test
    fun startShowsTheCatalogueAndRestoresTheSignInBeforeTheRefresh() {
        val viewModel = Launcher.launch()
        Launcher.idleUntil { !viewModel.state.value.loading }
        assertFalse(viewModel.state.value.offline)
        val titles = runBlocking { viewModel.books.first() }.map { it.title }
        assertEquals(Launcher.server.books.map { it.title }, titles)

        val email = Launcher.signUp(viewModel)
        // Right after the restart the user is already restored from the device while loading is
        // still true.
        val restarted = Launcher.launch()
        assertEquals(email, restarted.state.value.user?.email)
        assertTrue(restarted.state.value.loading)
        Launcher.idleUntil { !restarted.state.value.loading }
    }
}
