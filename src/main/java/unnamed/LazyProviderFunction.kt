/*
 * Returns a new factory object for the screen held in target, with kind choosing both the expected
 * screen type and the factory built from it. Kind 16 builds a factory with androidx
 * viewModelFactory whose initializer creates a MenuViewModel from the fragment's host activity.
 * Each call to invoke creates a fresh factory, and nothing is cached between calls.
 */
package unnamed

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.ui.ShareFragment
import com.lanviren.swkrylzj.ui.line.LineListFragment
import com.lanviren.swkrylzj.ui.line.LineListFragmentFactory
import com.lanviren.swkrylzj.ui.line.LineNodeActivity
import com.lanviren.swkrylzj.ui.line.LineNodeActivityFactory
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.login.LoginViewModelFactory
import com.lanviren.swkrylzj.ui.login.SignupActivity
import com.lanviren.swkrylzj.ui.login.SignupLoginViewModelFactory
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.ui.menu.ChangePwdMenuViewModelFactory
import com.lanviren.swkrylzj.ui.menu.DeleteAccountActivity
import com.lanviren.swkrylzj.ui.menu.DeleteAccountLoginViewModelFactory
import com.lanviren.swkrylzj.ui.menu.MenuViewModel

/**
 * Merged no-argument lambdas; [kind] selects which one runs on [target].
 */
class LazyProviderFunction(@JvmField val target: Any, @JvmField val kind: Int) : () -> Any? {
    /**
     * Each kind casts target to one fixed type, so a mismatched target throws ClassCastException.
     * Any other kind takes the SignupActivity branch.
     */
    override fun invoke(): Any? = when (kind) {
        3 -> {
            // The bare cast smart-casts target, so the constructor receives the typed screen.
            target as ChangePwdActivity; ChangePwdMenuViewModelFactory(target)
        }
        6 -> {
            target as DeleteAccountActivity; DeleteAccountLoginViewModelFactory(target)
        }
        9 -> {
            target as LineListFragment; LineListFragmentFactory(target)
        }
        10 -> {
            target as LineNodeActivity; LineNodeActivityFactory(target)
        }
        11 -> {
            target as LoginActivity; LoginViewModelFactory(target)
        }
        16 -> {
            // The initializer runs only when the view model is created, so requireActivity is
            // called at that point and throws if the fragment is detached; as? passes null when
            // the host is not a BaseActivity.
            target as ShareFragment; viewModelFactory { initializer { MenuViewModel(target.requireActivity() as? BaseActivity) } }
        }
        else -> {
            target as SignupActivity; SignupLoginViewModelFactory(target)
        }
    }
}
