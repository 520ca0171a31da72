package com.lanviren.swkrylzj.exception

/**
 * The server answered with an HTTP error, or with an error code and its message.
 */
class ServerException(message: String?) : Exception(message)
