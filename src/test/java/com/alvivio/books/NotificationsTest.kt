/*
 * Robolectric tests for notifications marked read or deleted. The mark is stored on the device at
 * once and reaches the stub server right away when online, or on the next account refresh when it
 * was made offline. signedIn waits for the two notifications the stub gives a new account and then
 * for an explicit load to complete. It returns their ids in display order.
 */
package com.alvivio.books

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val server = Launcher.server

    private fun signedIn(): Pair<BooksViewModel, List<Long>> {
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        Launcher.idleUntil { runBlocking { viewModel.notifications.first() }.size == 2 }
        // loadNotifications returns a job, and the wait on its completion puts the load before the
        // marks made next.
        val load = viewModel.loadNotifications()
        Launcher.idleUntil { load.isCompleted }
        return viewModel to runBlocking { viewModel.notifications.first() }.map { it.id }
    }

    /**
     * Looks up the stub's copy; first throws if the id is unknown.
     */
    private fun onServer(id: Long) = server.notifications.first { it.id == id }

    @Test
    fun markReadAndDeleteOnline() {
        val (viewModel, ids) = signedIn()
        viewModel.markNotificationRead(ids[0])
        viewModel.deleteNotification(ids[1])
        Launcher.idleUntil { onServer(ids[0]).isRead == 1 && onServer(ids[1]).deleted }
        val shown = runBlocking { viewModel.notifications.first() }
        // The deleted notification is left out of the list, and the read one keeps its flag.
        assertEquals(listOf(ids[0]), shown.map { it.id })
        assertTrue(shown.single().isRead)
    }

    @Test
    fun offlineMarksReachTheServerOnTheNextRefresh() {
        val (viewModel, ids) = signedIn()
        Launcher.setOnline(false)
        viewModel.markNotificationRead(ids[0])
        viewModel.deleteNotification(ids[1])
        Launcher.idleUntil { runBlocking { viewModel.notifications.first() }.map { it.id } == listOf(ids[0]) }
        // Offline marks change only the device; the server copy still reads 0 until a refresh.
        assertEquals(0, onServer(ids[0]).isRead)

        Launcher.setOnline(true)
        viewModel.refreshAccount()
        Launcher.idleUntil { onServer(ids[0]).isRead == 1 && onServer(ids[1]).deleted }
        assertTrue(runBlocking { viewModel.notifications.first() }.single().isRead)
    }
}
