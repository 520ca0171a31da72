package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.common.CustomDialogFragment
import com.lanviren.swkrylzj.ui.ChromeViewActivity
import com.lanviren.swkrylzj.ui.ShareFragment
import com.lanviren.swkrylzj.ui.ShareDialogClickListener
import com.lanviren.swkrylzj.ui.WebViewActivity
import com.lanviren.swkrylzj.ui.line.LineNodeActivity
import com.lanviren.swkrylzj.ui.login.PwdLoginFragment

/**
 * kind fixes the expected type of target; a mismatch throws ClassCastException on click.
 */
public class ClickActionHandler(
    private val target: Any,
    private val kind: Int
) : View.OnClickListener {
    public override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val activity = target as ChromeViewActivity
                val chromeView = activity.chromeview
                // Back steps through web history first; only when none remains does the activity
                // finish with RESULT_OK (-1).
                if (chromeView.canGoBack()) {
                    chromeView.goBack()
                } else {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
            1 -> { (target as CustomDialogFragment).dismiss() }
            2 -> { (target as LineNodeActivity).finish() }
            3 -> {
                val activity = target as Activity
                activity.startActivity(Intent(activity, LineNodeActivity::class.java))
            }
            4 -> {
                val fragment = target as PwdLoginFragment
                // Throws if clicked after the binding has been cleared.
                val current = fragment.binding!!
                // Toggle between hidden (129) and visible (145) password input
                if (fragment.passwordVisible) {
                    current.passwordEdit.inputType = 129
                    current.eyeToggle.setBackgroundResource(R.drawable.input_icon_eyeclose)
                } else {
                    current.passwordEdit.inputType = 145
                    current.eyeToggle.setBackgroundResource(R.drawable.input_icon_eyeopen)
                }
                // Keeps the cursor at the end of the text after inputType changes.
                current.passwordEdit.setSelection(current.passwordEdit.text.length)
                // Flipped after applying the new input type.
                fragment.passwordVisible = !fragment.passwordVisible
            }
            5 -> {
                val fragment = target as ShareFragment
                CommonDialogFragment.newInstance(
                    "",
                    fragment.getString(R.string.share_link_msg),
                    fragment.getString(R.string.cancel),
                    fragment.getString(R.string.share_now),
                    ShareDialogClickListener(fragment)
                ).show(fragment.getChildFragmentManager(), "ShareDialogFragment")
            }
            else -> {
                // Every kind not matched above is treated as closing a WebViewActivity.
                val activity = target as WebViewActivity
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }
}
