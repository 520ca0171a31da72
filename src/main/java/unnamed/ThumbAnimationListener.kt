package unnamed

import android.animation.ValueAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.util.ThumbAnimationManager

public class ThumbAnimationListener(
    private val thumb: ImageView,
    private val track: ImageView,
    private val thumbAnimationManager: ThumbAnimationManager,
    private val fastModeText: TextView,
    private val globalModeText: TextView
) : ValueAnimator.AnimatorUpdateListener {
    public override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.getAnimatedValue() as Float
        thumb.setTranslationX(value)
        // Fraction of travel: track 200, thumb 80 and value 60 give 60 / 120 = 0.5.
        val progress = value / (track.getWidth() - thumb.getWidth())
        val accentColor = ContextCompat.getColor(
            thumb.getContext(),
            R.color.colorAccent
        )
        val textColor = ContextCompat.getColor(
            thumb.getContext(),
            R.color.colorText
        )
        // The colour arguments are swapped between the two labels, so one fades while the other
        // strengthens.
        fastModeText.setTextColor(thumbAnimationManager.blendColors(progress, accentColor, textColor))
        globalModeText.setTextColor(thumbAnimationManager.blendColors(progress, textColor, accentColor))
    }
}
