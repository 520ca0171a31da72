package unnamed

import com.lanviren.swkrylzj.repository.MenuRepository
import com.lanviren.swkrylzj.ui.menu.MenuViewModel

/** Maps menu data through [MenuRepository] with the loading handler; [kind] picks the variant. */
class MenuMapper(
    @JvmField val viewModel: MenuViewModel,
    @JvmField val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return when (kind) {
            0 -> {
                // A null map fails here with NullPointerException.
                val map = obj as Map<*, *>?
                MenuRepository.changePassword(map!!, viewModel.loadingHandler)
            }
            else -> {
                val (first, second) = obj as Pair<*, *>
                // The loading handler is passed only when the pair's second value is true.
                // Otherwise null is passed, and a non-Boolean value throws.
                MenuRepository.getShareInfo(
                    first as Map<*, *>,
                    if (second as Boolean) viewModel.loadingHandler else null
                )
            }
        }
    }
}
