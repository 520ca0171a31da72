package unnamed

import androidx.activity.result.ActivityResultCallerLauncher
import androidx.lifecycle.CoroutineLiveData
import androidx.lifecycle.SavedStateHandlesProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.lanviren.swkrylzj.ui.ShareFragment
import com.lanviren.swkrylzj.ui.ShareMenuViewModelLambda
import com.lanviren.swkrylzj.ui.line.LineListFragment
import com.lanviren.swkrylzj.ui.line.LineListLineNodeViewModelLambda
import com.lanviren.swkrylzj.ui.line.LineNodeActivity
import com.lanviren.swkrylzj.ui.line.LineNodeLineNodeViewModelLambda
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.login.LoginLoginViewModelLambda
import com.lanviren.swkrylzj.ui.login.SignupActivity
import com.lanviren.swkrylzj.ui.login.SignupLoginViewModelLambda
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.ui.menu.ChangePwdMenuViewModelLambda
import com.lanviren.swkrylzj.ui.menu.DeleteAccountActivity
import com.lanviren.swkrylzj.ui.menu.DeleteAccountLoginViewModelLambda
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.time.AbstractLongTimeSource
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import okhttp3.Handshake
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import retrofit2.Call

/**
 * Merged no-argument lambdas; [kind] selects which one runs on [target].
 */
class LazyProviderFunction(@JvmField val target: Any, @JvmField val kind: Int) : () -> Any? {
    /**
     * Each kind casts target to one fixed type, so a mismatched target throws ClassCastException.
     * Any kind above 16, or below 0, takes the SignupActivity branch.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> AbstractLongTimeSource.a(target as AbstractLongTimeSource)
        1 -> ActivityResultCallerLauncher.a(target as ActivityResultCallerLauncher<*, *>)
        // Kind 2 returns target unchanged.
        2 -> target as Call<*>
        3 -> {
            target as ChangePwdActivity; ChangePwdMenuViewModelLambda(target)
        }
        4 -> {
            // Every element is cast to X509Certificate. Any other element type throws
            // ClassCastException.
            target as Handshake; target.a().map { it as X509Certificate }
        }
        5 -> CoroutineLiveData.a(target as CoroutineLiveData<*>)
        6 -> {
            target as DeleteAccountActivity; DeleteAccountLoginViewModelLambda(target)
        }
        7 -> {
            target as () -> Any?

            try {
                // Only SSLPeerUnverifiedException becomes an empty list. A null result is passed
                // through, and other exceptions propagate.
                target() as List<*>?
            } catch (e: SSLPeerUnverifiedException) {
                emptyList<Any?>()
            }
        }
        8 -> {
            target as Http2Connection

            // An IOException here is not rethrown. It is passed to p with PROTOCOL_ERROR as both
            // codes, and the result is Unit either way.
            try {
                target.w.u(2, 0, false)
            } catch (e: IOException) {
                target.p(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
            }
            Unit
        }
        9 -> {
            target as LineListFragment; LineListLineNodeViewModelLambda(target)
        }
        10 -> {
            target as LineNodeActivity; LineNodeLineNodeViewModelLambda(target)
        }
        11 -> {
            target as LoginActivity; LoginLoginViewModelLambda(target)
        }
        12 -> PolymorphicSerializer.a(target as PolymorphicSerializer<*>)
        13 -> SavedStateHandlesProvider.a(target as ViewModelStoreOwner)
        14 -> SavedStateRegistryController.create(target as SavedStateRegistryOwner)
        15 -> SerialDescriptorImpl.a(target as SerialDescriptorImpl)
        16 -> {
            target as ShareFragment; ShareMenuViewModelLambda(target)
        }
        else -> {
            target as SignupActivity; SignupLoginViewModelLambda(target)
        }
    }
}
