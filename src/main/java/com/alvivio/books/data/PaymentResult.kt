package com.alvivio.books.data

/**
 * payments.php answers with a message, or an error, like the other endpoints.
 */
typealias PaymentResult = MessageResponse
