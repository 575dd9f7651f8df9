/*
 * Extension helpers for the mobile pay screens: painting a root layout's background from
 * AppConfig, fading text and views in, animating text color, setting fonts on dialogs, and two
 * small null-handling utilities. The background helper prefers a remote image loaded by Glide,
 * then a two-color gradient built by parseColors, then a single color. The fade helpers share one
 * shape: an AlphaAnimation from 0 to 1 with a decelerating interpolator. Its end marks the view
 * VISIBLE, and its duration is read from an integer resource.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R

import lib.common.core.ui.text.font.FontFamily
import lib.common.core.ui.text.font.FontHelper
import lib.common.core.ui.text.font.FontStyle

/**
 * Only the first and last entries are used, so a list of three colors keeps just the outer two,
 * and a one-item list gives the same color twice. A null list gives null. An empty list or an
 * unparseable string also gives null, because first() and parseColor throw into the catch.
 */
private fun parseColors(colors: List<String>?) = colors?.run {
    try {
        intArrayOf(Color.parseColor(first()), Color.parseColor(last()))
    } catch (_: Exception) {
        // we can't parse the given color values, so we will return null
        null
    }
}

/**
 * With an image URL, the gradient or plain color is applied only after Glide fails or clears the
 * load. Without a URL, a gradient that fails to parse falls back to backgroundColor.
 * backgroundColor is parsed outside any try, so a malformed value throws IllegalArgumentException.
 */
fun FragmentActivity.applyBackground(rootLayout: ViewGroup) {
    if (AppConfig.backgroundImageUrl != null) {
        GlideApp.with(this).asBitmap()
            .load(ApiClient.imageUrl(AppConfig.backgroundImageUrl))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The layout must contain an ImageView with id background. It is made visible
                    // only when the bitmap arrives.
                    rootLayout.findViewById<ImageView>(R.id.background).apply {
                        visibility = View.VISIBLE
                        setImageBitmap(resource)
                    }
                }

                // Glide calls this when the request is cleared and the bitmap released. The root
                // then gets the same gradient-or-color fallback as on failure.
                override fun onLoadCleared(placeholder: Drawable?) {
                    parseColors(AppConfig.gradientColors)?.let {
                        rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, it)
                    } ?: AppConfig.backgroundColor?.let {
                        rootLayout.setBackgroundColor(Color.parseColor(it))
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    parseColors(AppConfig.gradientColors)?.let {
                        rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, it)
                    } ?: AppConfig.backgroundColor?.let {
                        rootLayout.setBackgroundColor(Color.parseColor(it))
                    }
                }
            })
    } else if (AppConfig.gradientColors != null) {
        parseColors(AppConfig.gradientColors)?.let {
            rootLayout.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, it)
        } ?: AppConfig.backgroundColor?.let {
            rootLayout.setBackgroundColor(Color.parseColor(it))
        }
    } else if (AppConfig.backgroundColor != null) {
        rootLayout.setBackgroundColor(Color.parseColor(AppConfig.backgroundColor))
    }

}


fun TextView.setTextWithFade(@StringRes string: Int, @IntegerRes fadeTimeRes: Int) {
    setTextFadeIn(context.getString(string), fadeTimeRes)
}

/**
 * Returns null and starts nothing when the target color already equals currentTextColor. Otherwise
 * it starts an ObjectAnimator on the textColor property and returns Unit. ArgbEvaluator blends
 * each color channel separately instead of interpolating the packed int.
 */
fun TextView.animateTextColor(@ColorRes colorRes: Int, @IntegerRes fadeTimeRes: Int) =
    (ContextCompat.getColor(context, colorRes)
        .takeIf { it != currentTextColor }
        ?.let {
            ObjectAnimator.ofObject(
                this,
                "textColor",
                ArgbEvaluator(),
                currentTextColor,
                it
            ).apply {
                duration = resources.getInteger(fadeTimeRes).toLong()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // onAnimationEnd also follows a cancel, so the target color is still applied
                    // if the animation is cut short.
                    override fun onAnimationEnd(animation: Animator?) {
                        setTextColor(it)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }.start()
        })

/**
 * The text changes at once, and then the view fades in from fully transparent. duration is an
 * integer resource id that is resolved to milliseconds, not a time in itself.
 */
fun TextView.setTextFadeIn(string: String, @IntegerRes duration: Int) {
    text = string
    AlphaAnimation(0f, 1f).apply {
        interpolator = DecelerateInterpolator()
        setDuration(resources.getInteger(duration).toLong())
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }.also { startAnimation(it) }
}


/**
 * The message and the three standard dialog buttons are looked up in the dialog window. The
 * message gets the regular weight and the buttons the bold one. A null window or a missing view is
 * skipped silently.
 */
fun androidx.appcompat.app.AlertDialog.applyTypefaceToAlert(typeface: FontFamily) {
    when (typeface) {
        FontFamily.ROBOTO -> {
            window?.findViewById<TextView>(android.R.id.message)?.let {
                FontHelper.applyFont(it, FontStyle.ROBOTO_REGULAR)
            }
            window?.findViewById<TextView>(android.R.id.button1)?.let {
                FontHelper.applyFont(it, FontStyle.ROBOTO_BOLD)
            }
            window?.findViewById<TextView>(android.R.id.button2)?.let {
                FontHelper.applyFont(it, FontStyle.ROBOTO_BOLD)
            }
            window?.findViewById<TextView>(android.R.id.button3)?.let {
                FontHelper.applyFont(it, FontStyle.ROBOTO_BOLD)
            }
        }
        FontFamily.MONTSERRAT -> {
            window?.findViewById<TextView>(android.R.id.message)?.let {
                FontHelper.applyFont(it, FontStyle.MONTSERRAT_REGULAR)
            }
            window?.findViewById<TextView>(android.R.id.button1)?.let {
                FontHelper.applyFont(it, FontStyle.MONTSERRAT_BOLD)
            }
            window?.findViewById<TextView>(android.R.id.button2)?.let {
                FontHelper.applyFont(it, FontStyle.MONTSERRAT_BOLD)
            }
            window?.findViewById<TextView>(android.R.id.button3)?.let {
                FontHelper.applyFont(it, FontStyle.MONTSERRAT_BOLD)
            }
        }
    }
}

/**
 * Same lookup as applyTypefaceToAlert, but only the message text is restyled.
 */
fun ProgressDialog.applyTypefaceToProgress(typeface: FontFamily) {
    when (typeface) {
        FontFamily.ROBOTO -> {
            window?.findViewById<TextView>(android.R.id.message)?.let {
                FontHelper.applyFont(it, FontStyle.ROBOTO_REGULAR)
            }
        }
        FontFamily.MONTSERRAT -> {
            window?.findViewById<TextView>(android.R.id.message)?.let {
                FontHelper.applyFont(it, FontStyle.MONTSERRAT_REGULAR)
            }
        }
    }
}

/**
 * Same fade as setTextFadeIn for any view, without changing content. The duration defaults to the
 * mobile_pay_short_animation resource.
 */
fun View.fadeIn(@IntegerRes animTime: Int = R.integer.mobile_pay_short_animation) {
    AlphaAnimation(0F, 1F).apply {
        interpolator = DecelerateInterpolator()
        duration = resources.getInteger(animTime).toLong()
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {}
        })
    }.also { anim -> startAnimation(anim) }
}

/**
 * Calls f only when both arguments are non-null and passes them as non-null types. For example,
 * letBoth(a, null) { x, y -> x } returns null without running f, and f may itself return null.
 */
inline fun <T1: Any, T2: Any, R: Any> letBoth(o1: T1?, o2: T2?, f: (T1, T2) -> R?): R? {
    return if (o1 != null && o2 != null) f(o1, o2) else null
}

// Cached function that does nothing, used in place of null callbacks.
private val defaultCallback: (Any) -> Unit = {}

/**
 * Every call returns the same instance, so two results are equal by reference.
 */
fun getDefaultCallback(): (Any) -> Unit = defaultCallback
