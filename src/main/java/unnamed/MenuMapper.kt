package unnamed

import com.lanviren.swkrylzj.repository.MenuRepository
import com.lanviren.swkrylzj.ui.menu.MenuViewModel

/** Maps menu data through [MenuRepository] using the view model's filter; [kind] picks the variant. */
class MenuMapper(
    @JvmField val viewModel: MenuViewModel,
    @JvmField val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return when (kind) {
            0 -> {
                // A null map fails here with NullPointerException.
                val map = obj as Map<*, *>?
                MenuRepository.applyFilter(map!!, viewModel.filter)
            }
            else -> {
                val (first, second) = obj as Pair<*, *>
                // The view model's filter is applied only when the pair's second value is true.
                // Otherwise null is passed, and a non-Boolean value throws.
                MenuRepository.applyOptionalFilter(
                    first as Map<*, *>,
                    if (second as Boolean) viewModel.filter else null
                )
            }
        }
    }
}
