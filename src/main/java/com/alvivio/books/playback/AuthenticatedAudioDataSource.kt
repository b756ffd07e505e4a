package com.alvivio.books.playback

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.alvivio.books.data.BooksApiFactory

/**
 * Streams http(s) through the API's client, so every request carries the sign-in header, and
 * plays downloaded files directly.
 */
fun authenticatedAudioDataSource(context: Context): DataSource.Factory =
    DefaultDataSource.Factory(context, OkHttpDataSource.Factory(BooksApiFactory(context).httpClient()))
