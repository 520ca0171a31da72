/*
 * Binds native aes_whitebox CTR routines, loaded when the object is first used; results fill
 * caller-supplied arrays.
 */
package com.lanviren.swkrylzj.util

object SecurityUtils {
    init { System.loadLibrary("aes_whitebox") }
    external fun decryptAESWhiteboxCTR(nonce: ByteArray, ciphertext: ByteArray, len: Int, plaintext: ByteArray)
    external fun encryptAESWhiteboxCTR(nonce: ByteArray, plaintext: ByteArray, len: Int, ciphertext: ByteArray)
}
