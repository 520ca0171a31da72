package unnamed

import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.DragStartHelper
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment

public class ModeSwitchTouchListener(
    private val target: Any,
    private val kind: Int
) : View.OnTouchListener {
    public override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                return (target as DragStartHelper).onTouch(view, event)
            }
            else -> {
                val fragment = target as HomeFragment
                val trackWidth = fragment.modeSwitchTrack.getWidth()
                // Travel range of the thumb: track 200 and thumb 80 give 120.
                var maxWidth = (trackWidth - fragment.modeSwitchThumb.getWidth()).toFloat()
                when (event.getAction()) {
                    // ACTION_DOWN stores the raw finger X and the thumb's current translation; raw
                    // coordinates stay stable while the view itself moves.
                    MotionEvent.ACTION_DOWN -> {
                        fragment.isDraggingThumb = true
                        fragment.touchStartX = event.getRawX()
                        fragment.thumbStartTranslationX = view.getTranslationX()
                        // Consuming DOWN is needed for MOVE and UP to keep arriving here.
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Moves without a preceding DOWN are ignored but still consumed.
                        if (fragment.isDraggingThumb) {
                            // Start translation 30 plus a 50 px drag gives 80, clamped to 0..120,
                            // so the ratio passed on is about 0.67.
                            val position = (
                                (event.getRawX() - fragment.touchStartX) + fragment.thumbStartTranslationX
                            ).coerceIn(0f, maxWidth)
                            view.setTranslationX(position)
                            val fastModeText = fragment.tvModeFast
                            val globalModeText = fragment.tvModeGlobal
                            val accentColor = ContextCompat.getColor(
                                fragment.requireContext(), R.color.colorAccent
                            )
                            val textColor = ContextCompat.getColor(
                                fragment.requireContext(), R.color.colorText
                            )
                            fastModeText.setTextColor(
                                fragment.thumbAnimationManager.blendColors(
                                    position / maxWidth, accentColor, textColor
                                )
                            )
                            globalModeText.setTextColor(
                                fragment.thumbAnimationManager.blendColors(
                                    position / maxWidth, textColor, accentColor
                                )
                            )
                        }
                        return true
                    }
                    // UP and CANCEL both end the drag and snap the thumb.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (fragment.isDraggingThumb) {
                            fragment.isDraggingThumb = false
                            // Snap the thumb to whichever end is nearer
                            val half = maxWidth / 2
                            // maxWidth becomes the snap target: 0 for the left half, the full
                            // travel otherwise.
                            if (view.getTranslationX() < half) {
                                maxWidth = 0f
                            }
                            val prevRouteMode = fragment.selectedRouteMode
                            // Mode 0 for the left end, 1 for the right end.
                            fragment.selectedRouteMode = if (maxWidth < half) 0 else 1
                            fragment.thumbAnimationManager.animateThumb(
                                fragment.modeSwitchThumb, fragment.modeSwitchTrack, view.getTranslationX(),
                                maxWidth, fragment.tvModeFast, fragment.tvModeGlobal
                            )
                            // ROUTE_MODE is written, and a reconnect offered while loading is
                            // true, only when the mode actually changed.
                            if (prevRouteMode != fragment.selectedRouteMode) {
                                MmkvDataManager.mmkv.putInt("ROUTE_MODE", fragment.selectedRouteMode)
                                if (YunbaoApplication.loadingState.value == true) {
                                    fragment.showReconnectDialog()
                                }
                            }
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }
    }
}
