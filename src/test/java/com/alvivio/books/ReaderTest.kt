/*
 * Robolectric tests for the PDF reader. They cover the access check, downloading and caching a
 * bought eBook, and offline reading of cached copies only. They also check that page numbers are
 * clamped to the document.
 */
package com.alvivio.books

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BookServer

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @Test
    fun openAProtectedPdfOnlineThenOffline() {
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        viewModel.openPdf(runBlocking { viewModel.dao.book(1)!! })
        // The access check answers at once, so these asserts need no wait.
        assertTrue(viewModel.state.value.showAccessDenied)
        assertEquals("pdf", viewModel.state.value.accessDeniedFormat)
        assertNull(viewModel.state.value.pdfPath)

        Launcher.buy(viewModel, 1, "pdf")
        // Book 3 is bought but never opened online, so it has no cached copy for the offline check
        // below.
        Launcher.buy(viewModel, 3, "pdf")
        viewModel.openPdf(runBlocking { viewModel.dao.book(1)!! })
        Launcher.idleUntil { viewModel.state.value.screen == AppScreen.READER }
        val pdf = File(viewModel.state.value.pdfPath!!)
        // The file on disk matches, byte for byte, what the stub serves for that title, and its
        // path is stored on the book row.
        assertArrayEquals(BookServer.pdf("The River Keeper"), pdf.readBytes())
        assertEquals(pdf.absolutePath, runBlocking { viewModel.dao.book(1)!! }.cachedPdfPath)

        Launcher.setOnline(false)
        viewModel.setScreen(AppScreen.LIBRARY)
        // Offline, book 1 opens from its cached file, while book 3, owned but not cached, fails
        // with an error.
        viewModel.openPdf(runBlocking { viewModel.dao.book(1)!! })
        Launcher.idleUntil { viewModel.state.value.screen == AppScreen.READER }
        viewModel.openPdf(runBlocking { viewModel.dao.book(3)!! })
        Launcher.idleUntil { viewModel.state.value.error != null }
        assertEquals("An internet connection is required while this eBook is not offline.", viewModel.state.value.error)
    }

    @Test
    fun pagesStayWithinTheDocument() {
        // Pages are zero-based: with 3 pages, 5 clamps to 2 and -1 to 0. No network is needed for
        // this.
        val viewModel = Launcher.launch(online = false)
        viewModel.setPdfPages(3)
        viewModel.setPage(5)
        assertEquals(2, viewModel.state.value.page)
        viewModel.setPage(-1)
        assertEquals(0, viewModel.state.value.page)
    }
}
