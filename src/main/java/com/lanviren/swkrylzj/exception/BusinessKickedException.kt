package com.lanviren.swkrylzj.exception

/**
 * The server answered code 6666: the account signed in elsewhere and this token was replaced.
 */
class BusinessKickedException(message: String?) : Exception(message) {
    companion object {
        const val CODE = 6666
    }
}
