package com.alvivio.books

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * The start: creates the app's BooksViewModel, which restores the sign-in and refreshes from the
 * server. Its state is the app's surface.
 */
class MainActivity : ComponentActivity() {
    lateinit var viewModel: BooksViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[BooksViewModel::class.java]
    }
}
