/*
 * Robolectric tests for the catalogue and purchases. One checks that the catalogue and its cover
 * images survive an offline restart. The other follows the payment flow from the book dialog
 * through the receipt upload to an edition that unlocks only after the stub approves it.
 */
package com.alvivio.books

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private val server = Launcher.server

    @Test
    fun catalogueAndCoversStayOfflineAfterARestart() {
        val viewModel = Launcher.launch()
        val books = { runBlocking { viewModel.books.first() } }
        // Covers are fetched after the catalogue arrives, so the wait needs both the rows and
        // every cachedCoverPath.
        Launcher.idleUntil { books().isNotEmpty() && books().all { it.cachedCoverPath != null } }
        assertTrue(books().all { File(it.cachedCoverPath!!).length() > 0 })

        Launcher.setOnline(false)
        // The offline relaunch finds every book in the database, and an empty library because no
        // one is signed in there.
        val restarted = Launcher.launch(online = false)
        Launcher.idleUntil { !restarted.state.value.loading }
        assertEquals(server.books.size, runBlocking { restarted.books.first() }.size)
        assertEquals(emptyList<Any>(), runBlocking { restarted.library.first() })
    }

    @Test
    fun buyAnEditionThatCountsOnlyOnceApproved() {
        val viewModel = Launcher.launch()
        Launcher.idleUntil { !viewModel.state.value.loading }
        val book = runBlocking { viewModel.books.first() }.first { it.id == 2L }
        viewModel.openBook(book)
        // Signed out, opening payment opens the sign-in dialog instead.
        viewModel.openPayment()
        assertTrue(viewModel.state.value.authOpen)
        Launcher.signUp(viewModel)
        Launcher.idleUntil { runBlocking { viewModel.notifications.first() }.isNotEmpty() } // the sign-up's refresh is done
        viewModel.openPayment()
        viewModel.setEdition("audio")
        assertTrue(viewModel.state.value.paymentOpen)

        val receipt = File(RuntimeEnvironment.getApplication().cacheDir, "receipt.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Offline, the submission is refused with an error message.
        Launcher.setOnline(false)
        viewModel.submitPayment(book, viewModel.state.value.edition, Uri.fromFile(receipt))
        Launcher.idleUntil { viewModel.state.value.error == "An internet connection is required to submit payment." }
        Launcher.setOnline(true)
        viewModel.clearMessage()
        // With the server down the upload fails, and no receipt- copy may be left in the cache
        // directory afterwards.
        server.stop()
        try {
            viewModel.submitPayment(book, viewModel.state.value.edition, Uri.fromFile(receipt))
            Launcher.idleUntil { viewModel.state.value.error != null }
        } finally {
            server.start()
        }
        assertEquals(emptyList<String>(), receipt.parentFile!!.list()!!.filter { it.startsWith("receipt-") })
        viewModel.clearMessage()
        viewModel.submitPayment(book, viewModel.state.value.edition, Uri.fromFile(receipt))
        // A successful upload closes the payment dialog and clears the selected book.
        Launcher.idleUntil { !viewModel.state.value.paymentOpen }
        assertEquals("Your receipt was received and will be reviewed shortly.", viewModel.state.value.message)
        assertNull(viewModel.state.value.selectedBook)
        val payment = server.payments.last()
        assertEquals("audio", payment.productType)
        // The server received the chosen edition and the exact receipt bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), payment.receipt)

        viewModel.refreshAccount()
        Launcher.idleUntil { !viewModel.state.value.submitting }
        // While the payment is pending, a refresh leaves the library empty.
        assertEquals(emptyList<Any>(), runBlocking { viewModel.library.first() })
        server.approve(payment.id)
        viewModel.refreshAccount()
        Launcher.idleUntil { runBlocking { viewModel.library.first() }.isNotEmpty() }
        val owned = runBlocking { viewModel.library.first() }.single()
        // Approving an audio payment grants audio access alone, not the eBook.
        assertTrue(owned.id == 2L && owned.hasAudioAccess)
        assertFalse(owned.hasAccess)
    }
}
