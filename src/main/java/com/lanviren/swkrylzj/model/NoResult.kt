package com.lanviren.swkrylzj.model

/**
 * A successful answer that carries only the server's message.
 */
data class NoResult(val message: String?)
