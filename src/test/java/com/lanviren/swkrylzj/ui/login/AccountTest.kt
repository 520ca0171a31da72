/*
 * Robolectric tests of the account flows (sign-up, login, password change, deletion and a stale
 * token being kicked) run against an ApiServer stub on a fixed port. Setup fakes a release phone
 * through ShadowBuild, clears the login state and opens MainActivity on the profile tab. Helpers
 * chain together: openFromProfile clicks a profile entry, checks which activity was started and
 * builds it from that intent. login fills PwdLoginFragment and waits for either a finish or the
 * button coming back. signUp walks profile, login, "no account" and signup, checks validation and
 * the eye toggle, then hands the signup result back to the login screen. Accounts made by signUp
 * stay on the stub for the rest of the test, so later logins check them.
 */
package com.lanviren.swkrylzj.ui.login

import com.lanviren.swkrylzj.waitFor
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.ui.MyFragment
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.ui.menu.DeleteAccountActivity
import com.lanviren.swkrylzj.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: ApiServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = ApiServer.start(23518)
        // A phone, not an emulator: the signup screen refuses emulators.
        ShadowBuild.setFingerprint("google/panther/panther:14/UQ1A/1:user/release-keys")
        // Every Build field the sign-up screen may inspect is set to one device profile, so none
        // of them reads as an emulator.
        ShadowBuild.setModel("Pixel 7")
        ShadowBuild.setProduct("panther")
        ShadowBuild.setDevice("panther")
        ShadowBuild.setHardware("panther")
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setTags("release-keys")
        // The helper needs an Activity, and main is not built yet, so a throwaway activity is
        // used.
        Utils.clearLoginState(Robolectric.buildActivity(Activity::class.java).get())
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the profile tab creates MyFragment, which profile() and openFromProfile depend
        // on.
        main.bottomNavigationView.selectedItemId = R.id.nav_profile
        idle()
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs every task already posted to the main looper, such as fragment transactions and click
     * follow-ups.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /**
     * first() throws if the profile fragment was never added, which makes a wrong tab fail loudly.
     */
    private fun profile() = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().first()

    /** Clicks a profile entry and builds the activity it starts. */
    private fun <T : Activity> openFromProfile(id: Int, type: Class<T>): T {
        // The started activity is not created by Robolectric, so the intent is read back and the
        // activity is built from it, keeping any extras.
        profile().requireView().requireViewById<View>(id).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun text(activity: Activity, id: Int, value: String) =
        activity.requireViewById<EditText>(id).setText(value)

    private fun loginFragment(activity: LoginActivity): PwdLoginFragment {
        var fragment: PwdLoginFragment? = null
        // The login fragment is added after the activity is set up, so it is polled until it has a
        // view.
        waitFor("the login form") {
            fragment = activity.supportFragmentManager.fragments.filterIsInstance<PwdLoginFragment>().firstOrNull { it.view != null }
            fragment != null
        }
        return fragment!!
    }

    /** Logs in on a LoginActivity; returns whether it closed (success). */
    private fun login(activity: LoginActivity, name: String, password: String): Boolean {
        val fragment = loginFragment(activity)
        fragment.binding!!.etUsername.setText(name)
        fragment.binding!!.passwordEdit.setText(password)
        fragment.binding!!.btnLogin.performClick()
        // The button is off while the request runs. Success finishes the activity and failure
        // turns the button back on, so either condition ends the wait and isFinishing tells which
        // one happened.
        waitFor("the login answer") { activity.isFinishing || fragment.binding!!.btnLogin.isEnabled }
        return activity.isFinishing
    }

    /** Profile -> login -> "no account" -> signup; returns the login screen. */
    private fun signUp(name: String, password: String): LoginActivity {
        val login = openFromProfile(R.id.tvUserName, LoginActivity::class.java)
        login.requireViewById<View>(R.id.tvNoAccount).performClick()
        // Signup is started for a result, and its intent is reused so the signup screen sees what
        // the login screen sent.
        val forResult = shadowOf(login).nextStartedActivityForResult
        val signup = Robolectric.buildActivity(SignupActivity::class.java, forResult.intent).setup().get()

        // Clicking with an empty form must set the email error on the field and leave the button
        // usable without sending anything.
        signup.binding.signupButton.performClick()
        assertEquals(signup.getString(R.string.check_input_email), signup.binding.usernameInput.error)
        assertTrue(signup.binding.signupButton.isEnabled)

        text(signup, R.id.usernameInput, name)
        text(signup, R.id.passwordInput, password)
        // The eye shows the password and does not block the sign-up.
        signup.binding.passwordToggle.performClick()
        // The toggle switches the field to visible plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, signup.binding.passwordInput.inputType)
        signup.binding.signupButton.performClick()
        waitFor("the signup answer") { signup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signup).resultCode)
        // Built activities do not pass results to each other, so the signup's OK is delivered by
        // hand, and the login screen must then finish.
        shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        return login
    }

    @Test
    fun signUpCreatesAccountAndLogsIn() {
        signUp("alice01", "secret1")
        assertTrue(MmkvDataManager.getUserToken()!!.isNotEmpty())
        assertEquals("alice01", MmkvDataManager.getUserName())
        // Signing up again with the name fails with the server's message.
        Utils.clearLoginState(main)
        val login = openFromProfile(R.id.tvUserName, LoginActivity::class.java)
        login.requireViewById<View>(R.id.tvNoAccount).performClick()
        val signup = Robolectric.buildActivity(SignupActivity::class.java,
            shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        text(signup, R.id.usernameInput, "alice01")
        text(signup, R.id.passwordInput, "other12")
        signup.binding.signupButton.performClick()
        // The button turns back on when the failed answer arrives, and the screen stays open.
        waitFor("the signup answer") { signup.binding.signupButton.isEnabled }
        assertFalse(signup.isFinishing)
        // This toast text comes from the stub's answer, not from app resources.
        assertEquals("This username is already taken", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginStoresTokenAndProfileShowsUser() {
        signUp("bob_user", "secret2")
        Utils.clearLoginState(main)
        assertNull(MmkvDataManager.getUserToken())
        // A guest is not offered the account settings.
        profile().refreshUserInfo()
        assertEquals(View.GONE, profile().requireView().requireViewById<View>(R.id.llChangePwd).visibility)
        assertEquals(View.GONE, profile().requireView().requireViewById<View>(R.id.llDeleteAccount).visibility)

        val login = openFromProfile(R.id.tvUserName, LoginActivity::class.java)
        val fragment = loginFragment(login)
        // Client checks run in order: an empty username gets the email error first, then a missing
        // password gets the password error, and the button stays enabled after each.
        fragment.binding!!.btnLogin.performClick()
        assertEquals(login.getString(R.string.check_input_email), fragment.binding!!.etUsername.error)
        fragment.binding!!.etUsername.setText("bob_user")
        fragment.binding!!.btnLogin.performClick()
        assertEquals(login.getString(R.string.input_login_pwd_tips), fragment.binding!!.passwordEdit.error)
        assertTrue(fragment.binding!!.btnLogin.isEnabled)
        fragment.binding!!.eyeToggle.performClick()
        assertTrue(fragment.passwordVisible)

        // A wrong password fails, shows the stub's message and stores no token.
        assertFalse(login(login, "bob_user", "wrong99"))
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        assertNull(MmkvDataManager.getUserToken())

        assertTrue(login(login, "bob_user", "secret2"))
        assertTrue(MmkvDataManager.getUserToken()!!.isNotEmpty())
        assertEquals("bob_user", MmkvDataManager.getUserName())
        profile().refreshUserInfo()
        assertEquals("bob_user", profile().requireView().requireViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(View.VISIBLE, profile().requireView().requireViewById<View>(R.id.llChangePwd).visibility)
        assertEquals(View.VISIBLE, profile().requireView().requireViewById<View>(R.id.llDeleteAccount).visibility)
    }

    @Test
    fun loginAfterRecreateShowsLoadingOnTheNewScreen() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java, Intent(main, LoginActivity::class.java)).setup()
        // After recreate, controller.get() is the new instance, and the loading dialog must belong
        // to it rather than the destroyed one.
        controller.recreate()
        assertFalse(login(controller.get(), "nobody", "secret4"))
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's context is a wrapper whose base context must be the recreated activity.
        assertSame(controller.get(), (loading.context as ContextWrapper).baseContext)
    }

    @Test
    fun changePasswordLogsOutAndOnlyNewPasswordWorks() {
        signUp("carol_x", "oldpass")
        val change = openFromProfile(R.id.llChangePwd, ChangePwdActivity::class.java)
        text(change, R.id.originalPasswordInput, "oldpass")
        text(change, R.id.newPasswordInput, "newpass")
        // The confirmation differs by one letter, so the mismatch toast appears and no request is
        // sent.
        text(change, R.id.confirmPasswordInput, "newpas")
        change.binding.saveButton.performClick()
        assertEquals(change.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast())

        // A wrong original password reaches the stub, and its message is shown in errorText rather
        // than as a toast.
        text(change, R.id.originalPasswordInput, "badpass")
        text(change, R.id.confirmPasswordInput, "newpass")
        change.binding.saveButton.performClick()
        waitFor("the failure") { change.binding.errorText.visibility == View.VISIBLE }
        assertEquals("Wrong username or password", change.binding.errorText.text.toString())

        text(change, R.id.originalPasswordInput, "oldpass")
        change.binding.saveButton.performClick()
        // A successful change logs out, finishes the screen and starts login with the username
        // filled in.
        waitFor("the change") { change.isFinishing }
        assertNull(MmkvDataManager.getUserToken())
        val intent = shadowOf(change).nextStartedActivity
        assertEquals("carol_x", intent.getStringExtra("extra_prefill_username"))

        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertFalse(login(login, "carol_x", "oldpass"))
        assertTrue(login(login, "carol_x", "newpass"))
    }

    @Test
    fun deleteAccountGoesBackToLoginAndAccountIsGone() {
        signUp("dave_del", "delpass")
        val delete = openFromProfile(R.id.llDeleteAccount, DeleteAccountActivity::class.java)
        // With the spam box ticked, confirming shows delete_tip3 and keeps delete disabled, and
        // unticking then confirming enables it.
        delete.binding.checkboxSpam.isChecked = true
        delete.binding.confirmButton.performClick()
        assertEquals(delete.getString(R.string.delete_tip3), delete.binding.deleteInfoText.text.toString())
        assertFalse(delete.binding.deleteButton.isEnabled)
        delete.binding.checkboxSpam.isChecked = false
        delete.binding.confirmButton.performClick()
        assertTrue(delete.binding.deleteButton.isEnabled)

        delete.binding.deleteButton.performClick()
        // With no password typed, the delete button only shows a toast.
        assertEquals(delete.getString(R.string.delete_account_password_required), ShadowToast.getTextOfLatestToast())
        text(delete, R.id.passwordInput, "delpass")
        delete.binding.deleteButton.performClick()
        // Idling lets the confirmation dialog be added before it is looked up by tag.
        idle()
        val dialog = delete.supportFragmentManager.findFragmentByTag("DeleteAccountDialog") as DialogFragment
        dialog.requireView().requireViewById<View>(R.id.btnConfirm).performClick()
        waitFor("the deletion") { delete.isFinishing }
        assertNull(MmkvDataManager.getUserToken())
        val intent = shadowOf(delete).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // After deletion the same name and password no longer log in.
        assertFalse(login(login, "dave_del", "delpass"))
    }

    @Test
    fun kickedAnswerLogsOutAndShowsKickedDialog() {
        signUp("erin_k", "kickme1")
        // The second login gets a new token from the stub, and writing the old one back leaves
        // this device holding a token the stub has replaced.
        val oldToken = MmkvDataManager.getUserToken()!!
        // The account logs in elsewhere: this device's token is replaced on the server.
        Utils.clearLoginState(main)
        assertTrue(login(openFromProfile(R.id.tvUserName, LoginActivity::class.java), "erin_k", "kickme1"))
        MmkvDataManager.setUserToken(oldToken)

        val change = openFromProfile(R.id.llChangePwd, ChangePwdActivity::class.java)
        text(change, R.id.originalPasswordInput, "kickme1")
        text(change, R.id.newPasswordInput, "kickme2")
        text(change, R.id.confirmPasswordInput, "kickme2")
        change.binding.saveButton.performClick()
        // Any request made with the replaced token must clear the local token and show
        // KickedDialog, and the screen stays open.
        waitFor("the kicked dialog") { change.supportFragmentManager.findFragmentByTag("KickedDialog") != null }
        assertNull(MmkvDataManager.getUserToken())
        assertFalse(change.isFinishing)
    }

    @Test
    fun signupRefusedOnEmulator() {
        // Only the hardware value changes from setup's phone profile, and that alone makes the
        // sign-up screen treat the device as an emulator.
        ShadowBuild.setHardware("ranchu")
        val signup = Robolectric.buildActivity(SignupActivity::class.java,
            Intent(main, SignupActivity::class.java)).setup().get()
        text(signup, R.id.usernameInput, "frank_e")
        text(signup, R.id.passwordInput, "secret3")
        signup.binding.signupButton.performClick()
        // The refusal appears as a coded toast, and the screen does not finish.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[E_URL_108"))
        assertFalse(signup.isFinishing)
    }
}
