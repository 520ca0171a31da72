package com.lanviren.swkrylzj.model

import okhttp3.RequestBody

/**
 * An encrypted request: the nonce it was encrypted with and the body to send.
 */
data class RequestData(val nValue: String, val body: RequestBody)
