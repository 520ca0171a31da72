package com.lanviren.swkrylzj.exception

/**
 * The request did not reach the server or its answer did not arrive (network failure).
 */
class ClientException(cause: Throwable? = null) : Exception(cause?.message, cause)
