/*
 * Checks under Robolectric that application startup stores a client id in MMKV, clears the
 * first-launch flag and leaves the connection state false. Running onCreate again must keep the
 * same id. A second test sends parameters through RequestHelper's encryption and the matching
 * decryption, and checks that they come back signed.
 */
package com.lanviren.swkrylzj

import android.os.Looper
import com.google.gson.JsonParser
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.Utils
import com.tencent.mmkv.MMKV
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YunbaoApplicationTest {
    /**
     * This is a getter, so each access reads the application Robolectric created for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as YunbaoApplication

    @Test
    fun firstLaunchStoresIdentityAndASecondStartKeepsIt() {
        // Runs the work startup posted to the main looper before the stored state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Swkrylzj", app.getString(R.string.app_name))
        val id = MmkvDataManager.getClientId()
        assertFalse(id.isNullOrEmpty())
        assertFalse(MmkvDataManager.getUserMmkv()!!.decodeBool("IS_FIRST_LAUNCH", true))
        assertEquals(false, YunbaoApplication.loadingState.value)

        // A second onCreate on the same stores must reuse the stored id rather than make a new
        // one.
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, MmkvDataManager.getClientId())
        // The store is read back from its backing file when it is opened again.
        assertEquals(id, MMKV.mmkvWithID("MAIN", 2).decodeString("CLIENT_ID", null))
    }

    @Test
    fun encryptedRequestDecryptsBackToSignedParameters() {
        val params = RequestHelper.buildCommonParams(app)
        params["line_id"] = "3"
        // Copied before encryptRequest, whose decrypted output carries an extra sign entry; the
        // expected signature is computed from this copy.
        val plain = params.toMutableMap()
        val request = RequestHelper.encryptRequest(params)
        // Writes the request body into an okio Buffer to get its raw bytes, which must not read as
        // the plain parameters.
        val bytes = Buffer().also { request.body.writeTo(it) }.readByteArray()
        assertNotEquals(plain.toString(), String(bytes))

        val json = JsonParser.parseString(RequestHelper.decryptResponse(bytes, request.nValue)).asJsonObject
        assertEquals("3", json["line_id"].asString)
        assertEquals(Utils.sign(Utils.concatenateParameters(plain) + "SIGN_SECRET_PLACEHOLDER"), json["sign"].asString)
    }
}
