/*
 * Robolectric tests for sign-up, sign-in, account refresh and sign-out, run against the stub
 * server from Launcher. Each test drives BooksViewModel through its public calls, waits on its
 * state with Launcher.idleUntil, and checks the messages shown along with the server's token
 * table. Launcher.setOnline simulates a lost network. Stopping the stub simulates a server outage,
 * and a finally block always restarts it so later tests still reach it.
 */
package com.alvivio.books

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvivio.books.data.TokenStore
import com.alvivio.books.worker.PendingLogoutWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Shared lazy stub; the first use starts it once for the whole process.
     */
    private val server = Launcher.server

    @Test
    fun createAccountThenSignInWithItsErrors() {
        val viewModel = Launcher.launch()
        // Loading stays true until the start's refresh ends, so the dialog checks begin after it.
        Launcher.idleUntil { !viewModel.state.value.loading }
        viewModel.openAuth(register = true)
        assertTrue(viewModel.state.value.authOpen && viewModel.state.value.registerMode)
        viewModel.setRegisterMode(false)
        assertFalse(viewModel.state.value.registerMode)
        viewModel.closeAuth()
        assertFalse(viewModel.state.value.authOpen)

        val email = Launcher.signUp(viewModel)
        assertEquals("Your account is ready.", viewModel.state.value.message)
        assertEquals("Asha Reader", viewModel.state.value.user?.fullName)
        // The token saved on the device must map, on the server, to the new user's id.
        assertEquals(viewModel.state.value.user?.id, server.tokens[viewModel.repository.tokenStore.read()])
        assertTrue(viewModel.repository.tokenStore.readUser()!!.contains(email))

        // Clears the last message first, so the wait below ends on this attempt's answer and not
        // on a stale one.
        fun signIn(email: String, password: String): String? {
            viewModel.clearMessage()
            viewModel.authenticate("", "", email, password, register = false)
            Launcher.idleUntil { viewModel.state.value.message != null || viewModel.state.value.error != null }
            return viewModel.state.value.error ?: viewModel.state.value.message
        }
        assertEquals("Incorrect email or password.", signIn(email, "wrong"))
        // An email of only spaces counts as missing.
        assertEquals("Email and password are required.", signIn(" ", "secret"))
        assertEquals("You are signed in.", signIn(email, "secret"))
        Launcher.setOnline(false)
        // Offline, even correct credentials are refused with a connection message.
        assertEquals("An internet connection is required to sign in or create an account.", signIn(email, "secret"))
    }

    @Test
    fun refreshAccountAndSignOutOnline() {
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        viewModel.refreshAccount()
        Launcher.idleUntil { viewModel.state.value.message == "Your account and library are up to date." }
        viewModel.clearMessage()
        // With the server stopped the refresh must end in an error and no success message.
        server.stop()
        try {
            viewModel.refreshAccount()
            Launcher.idleUntil { !viewModel.state.value.submitting }
        } finally {
            server.start()
        }
        assertNotNull(viewModel.state.value.error)
        assertNull(viewModel.state.value.message)
        // Offline, refresh answers with a message, not an error.
        Launcher.setOnline(false)
        viewModel.refreshAccount()
        Launcher.idleUntil { viewModel.state.value.message == "Connect to the internet to refresh your account." }

        Launcher.setOnline(true)
        val token = viewModel.repository.tokenStore.read()
        viewModel.signOut()
        Launcher.idleUntil { viewModel.state.value.message == "You have signed out." }
        assertNull(viewModel.state.value.user)
        assertNull(viewModel.repository.tokenStore.read())
        // Online sign-out revokes the token on the server at once and leaves nothing pending.
        assertFalse(token in server.tokens)
        assertNull(viewModel.repository.tokenStore.readPendingLogout())
    }

    @Test
    fun offlineSignOutRevokesTheTokenLaterAndRetriesWhileTheServerIsOut() {
        val app = RuntimeEnvironment.getApplication()
        // The synchronous executor runs enqueued work on the calling thread, so the worker's
        // effect can be awaited with idleUntil.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        val token = viewModel.repository.tokenStore.read()!!
        Launcher.setOnline(false)
        viewModel.signOut()
        Launcher.idleUntil { viewModel.state.value.message == "You have signed out." }
        // Offline sign-out clears the session but keeps the token in the pending slot, still valid
        // on the server.
        assertEquals(token, TokenStore(app).readPendingLogout())
        assertTrue(token in server.tokens)

        server.stop()
        try {
            // Run directly while the server is down, the worker's failed call yields retry and the
            // token stays pending.
            assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<PendingLogoutWorker>(app).build().doWork() })
        } finally {
            server.start()
        }
        Launcher.setOnline(true)
        // Sign-out enqueued unique work under this name; it is held by constraints until the test
        // driver marks them met.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("books-pending-logout").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Once it runs, the worker revokes the token on the server and clears the pending slot.
        Launcher.idleUntil { token !in server.tokens }
        assertNull(TokenStore(app).readPendingLogout())
    }
}
