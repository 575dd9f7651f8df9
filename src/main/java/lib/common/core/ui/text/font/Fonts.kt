package lib.common.core.ui.text.font

import android.graphics.Typeface
import android.widget.TextView

/** The app's two type families: the system's Roboto, and Montserrat for the pay screens. */
enum class FontFamily { ROBOTO, MONTSERRAT }

/** A family at a weight. No font file ships with the app, so each is a system sans-serif face. */
enum class FontStyle(val typeface: Typeface) {
    ROBOTO_REGULAR(Typeface.create("sans-serif", Typeface.NORMAL)),
    ROBOTO_BOLD(Typeface.create("sans-serif", Typeface.BOLD)),
    MONTSERRAT_REGULAR(Typeface.create("sans-serif", Typeface.NORMAL)),
    MONTSERRAT_MEDIUM(Typeface.create("sans-serif-medium", Typeface.NORMAL)),
    MONTSERRAT_BOLD(Typeface.create("sans-serif", Typeface.BOLD))
}

object FontHelper {
    fun applyFont(textView: TextView, style: FontStyle) {
        textView.typeface = style.typeface
    }
}
