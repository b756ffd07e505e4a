/*
 * Names the six screens; AppUiState holds exactly one as its current screen.
 */
package com.alvivio.books

enum class AppScreen { HOME, LIBRARY, AUDIO, NOTIFICATIONS, ACCOUNT, READER }
