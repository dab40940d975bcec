/*
 * Extension functions and properties shared across views, location, text and timing code. The view
 * helpers animate a thumbnail zooming into a larger image, animate a view's width open or closed,
 * fade views in and out and set their visibility. Other helpers convert between dp and px and
 * between coordinate types, build a square search box around a point, parse and mask currency
 * text, compare timestamps and start activities with slide transitions. The animation helpers call
 * visible() and gone(), and the helpers share no state.
 */
package com.quaderio.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.UiThread

import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.RectangularBounds
import com.mobapps.driver.gocar.R
import com.parse.ParseGeoPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Loads the uri circle-cropped into expandedImageView and animates it from the thumbnail's
 * on-screen rect to the root view's rect by moving and scaling it. A click on the expanded view
 * plays the animation in reverse, hides the expanded view and shows the thumbnail again.
 */
fun ImageView.zoomImageFromThumb(expandedImageView: ImageView, rootView: View, imageResId: Uri)
{
    val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    Glide.with(context).load(imageResId).circleCrop().into(expandedImageView)
    val startBounds = Rect()
    val finalBounds = Rect()
    val globalOffset = Point()

    this.getGlobalVisibleRect(startBounds)
    rootView.getGlobalVisibleRect(finalBounds, globalOffset)
    // Both rects are shifted by the root view's global offset so they share its origin, which is
    // the space the X and Y animations use.
    startBounds.offset(-globalOffset.x, -globalOffset.y)
    finalBounds.offset(-globalOffset.x, -globalOffset.y)

    val startBoundsF = RectF(startBounds)
    val finalBoundsF = RectF(finalBounds)

    val startScale: Float
    // Widens the start rect to the final rect's aspect ratio so scaling does not distort the
    // image. For example, with a 1000x2000 final rect and a 100x100 thumbnail, 0.5 > 1 is false,
    // so startScale = 100/1000 = 0.1, startHeight = 200, deltaHeight = 50, and the start rect
    // grows to 100x200.
    if ((finalBoundsF.width() / finalBoundsF.height() > startBoundsF.width() / startBoundsF.height()))
    {
        startScale = startBoundsF.height() / finalBoundsF.height()
        val startWidth = startScale * finalBoundsF.width()
        val deltaWidth = (startWidth - startBoundsF.width()) / 2
        startBoundsF.left -= deltaWidth.toInt()
        startBoundsF.right += deltaWidth.toInt()
    }
    else
    {
        startScale = startBoundsF.width() / finalBoundsF.width()
        val startHeight = startScale * finalBoundsF.height()
        val deltaHeight = (startHeight - startBoundsF.height()) / 2
        startBoundsF.top -= deltaHeight.toInt()
        startBoundsF.bottom += deltaHeight.toInt()
    }

    // The thumbnail is hidden while its enlarged copy covers it.
    this.alpha = 0f
    expandedImageView.visible()
    expandedImageView.bringToFront()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        expandedImageView.elevation = 30f

    // With the pivot at the top-left corner, scaling by startScale at startBoundsF.left/top puts
    // the image exactly over the widened start rect.
    expandedImageView.pivotX = 0f
    expandedImageView.pivotY = 0f

    // Shared by the open animation and the close animation started on click, so a click during the
    // zoom-in cancels it first.
    var currentAnimator: Animator? = null

    currentAnimator = AnimatorSet().apply {
        play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBoundsF.left, finalBoundsF.left))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBoundsF.top, finalBoundsF.top))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f))
        duration = shortAnimationDuration
        interpolator = DecelerateInterpolator()
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                currentAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                currentAnimator = null
            }
        })
    }.apply { start() }


    expandedImageView.setOnClickListener(object: View.OnClickListener{
        override fun onClick(view: View?) {
            currentAnimator?.cancel()

            currentAnimator = AnimatorSet().apply {
                // Single-value ofFloat animates from the view's current value, so a close started
                // mid-zoom begins where the view is.
                play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBoundsF.left))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBoundsF.top))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale))
                duration = shortAnimationDuration
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    // Cancel and end do the same work, so the thumbnail's alpha is restored and
                    // the expanded view is hidden however the close stops.
                    override fun onAnimationCancel(animation: Animator) {
                        alpha = 1f
                        expandedImageView.visibility = View.GONE
                        currentAnimator = null
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        alpha = 1f
                        expandedImageView.visibility = View.GONE
                        currentAnimator = null
                    }
                })
            }.apply {
                start()
            }
        }
    })
}

/**
 * Measures the view with no width constraint and animates layoutParams.width from that measured
 * width, not the current width.
 */
fun View.collapseWidth(duration: Long = 1000, callback: (() -> Unit) = {})
{
    this.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)))

    // Animates down to 1 px, not 0, and the callback fires once, on the animation's last frame.
    val animator = ValueAnimator.ofInt(measuredWidth, 1)
    // Each frame writes the new width into layoutParams, and requestLayout makes the parent apply
    // it.
    animator.addUpdateListener {
        val value = it.animatedValue as Int
        layoutParams.width = value
        requestLayout()

        if (it.animatedFraction == 1f)
        {
            callback()
        }
    }
    animator.interpolator = DecelerateInterpolator()
    animator.duration = duration
    animator.start()
}

// Parses a value such as "R$ 1.234,56" shown in the text
fun TextView.convertValueToDouble(): Double
{
    val value = text.toString()
        .replaceFirst(Regex("R\\$"), "")
        .replaceFirst(Regex("\\s+"), "")

    // After "R$" and the first whitespace are removed, a value of 8 characters or more is taken to
    // have thousands dots. "10.234,56" becomes "10.234.56", then every dot but the last is dropped,
    // giving 10234.56. Shorter values only have the comma turned into a dot, so "12,50" becomes 12.5.
    if (value.length >= 8)
    {
        return value.replace(Regex(","), ".").replace(Regex("\\.(?=.*\\.)"), "").toDouble()
    }

    return value.replace(Regex(","), ".").toDouble()
}

/**
 * Returns a box that reaches mDistanceInMeters on each side of the point, so it is twice that
 * distance across. For 1000 m, latOffset is about 0.00904°. At latitude 60 the cosine is 0.5, so
 * lngOffset roughly doubles to about 0.0181°.
 */
fun LatLng.createBoundsInMeters(mDistanceInMeters: Int): RectangularBounds
{
    // Approximate kilometres per degree of longitude and latitude
    val kmPerLngDegree = Math.cos(Math.toRadians(latitude)) * 110.572833
    // Dividing by 1000.0 keeps the result fractional, so 500 gives 0.5 km rather than 0.
    val distanceInKm = mDistanceInMeters / 1000.0
    val latOffset = distanceInKm / 110.574235
    val lngOffset = distanceInKm / kmPerLngDegree

    val minLat = latitude-latOffset
    val minLng = longitude-lngOffset
    val maxLat = latitude+latOffset
    val maxLng = longitude+lngOffset
    Log.d("createBoundsInMeters", "Min: $minLat,$minLng")
    Log.d("createBoundsInMeters", "Max: $maxLat,$maxLng")
    return RectangularBounds.newInstance(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
}

/**
 * Makes the view visible and measures it unconstrained to find its full width, then animates the
 * width from 1 up to that value. The callback runs on the frame where the width reaches
 * targetWidth.
 */
fun View.expandWidth(duration: Long = 1000, callback: (() -> Unit) = {})
{
    this.visible()
    this.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)))

    val targetWidth = measuredWidth
    // Width is set to 0 before the animation starts so the view is not drawn at full width on the
    // next layout pass.
    layoutParams.width = 0

    val animator = ValueAnimator.ofInt(1, targetWidth)
    animator.addUpdateListener {
        val value = it.animatedValue as Int
        layoutParams.width = value
        requestLayout()

        if (layoutParams.width == targetWidth)
        {
            callback()
        }
    }
    animator.interpolator = DecelerateInterpolator()
    animator.duration = duration
    animator.start()
}


@UiThread
fun View.fadeIn(duration: Long = 500) {
    // Alpha is zeroed before the view becomes visible so it never flashes at its old opacity.
    this.alpha = 0f
    visible()
    // ViewPropertyAnimator keeps its listener between animations, so clearing it stops a listener
    // left by fadeOut from running func when this fade-in ends.
    animate().alpha(1f).setDuration(duration).setListener(null)
}

@UiThread
fun View.fadeOut(duration: Long = 500, func: () -> Unit = this::gone) {
    animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            func()
            this@fadeOut.alpha = 1f
        }
    })
}

/**
 * Uses the system display density and truncates, so 10 dp at density 2.75 is 27.5, which becomes
 * 27.
 */
val Int.dpInPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Location.LatLng: LatLng
    get() = LatLng(this.latitude, this.longitude)

val ParseGeoPoint.LatLng: LatLng
    get() = LatLng(this.latitude, this.longitude)

/**
 * Truncates too, so 27 px at density 2.75 is 9.8, which becomes 9. A round trip through dpInPx can
 * lose a unit.
 */
val Int.pxInDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Formats the instant as UTC clock text, then parses that text in the default time zone, giving a
 * Date shifted by the device's offset. On a UTC-3 device, 12:00 local becomes "15:00:00", read
 * back as 15:00 local. Milliseconds are dropped, and null is returned if parsing throws.
 */
fun Date.utcTime(): Date?
{
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    sdf.timeZone = TimeZone.getTimeZone("UTC")

    val utcTime = sdf.format(this)
    var myDate: Date? = null
    try
    {
        val sdf2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        myDate = sdf2.parse(utcTime)
    }
    catch (e: Exception)
    {
        e.printStackTrace()
    }

    return myDate;
}

fun View.gone()
{
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun Context.isValid(): Boolean {
    // Any Context that is not an Activity counts as valid.
    if (this is Activity) {
        return !this.isDestroyed && !this.isFinishing
    }
    return true
}

/**
 * Null returns false. A location also needs coordinates in range and accuracy under 1500.
 */
fun Location?.isValidLocation(): Boolean {
    if(this != null && Math.abs(this.latitude) <= 90 && Math.abs(this.longitude) <= 180
        && this.accuracy < 1500)
    {
        return true
    }

    return false
}

/**
 * Treats the digits typed so far as cents. After each edit it strips the currency symbol, commas,
 * dots and whitespace, divides by 100 and reformats. In a US locale, "$1.23" plus a typed "4"
 * becomes "1234", then 12.34, then "$12.34".
 */
fun EditText.maskMoneyValue() {
    val parser = { value: String ->
        val cleanString = value.replace(String.format("[%s,.\\s]", NumberFormat.getCurrencyInstance().currency?.symbol).toRegex(), "")
        BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(BigDecimal(100), BigDecimal.ROUND_FLOOR)
    }
    inputType = InputType.TYPE_CLASS_NUMBER
    addTextChangedListener(object: TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(editable: Editable?) {
            // The watcher is removed around setText so its own edit does not call afterTextChanged
            // again. It is re-added afterwards.
            removeTextChangedListener(this)
            val formatted = editable
                ?.takeUnless { it.isEmpty() }
                ?.let { NumberFormat.getCurrencyInstance().format(parser(it.toString())) } ?: ""

            setText(formatted)
            // Keeps the cursor at the end, since the whole text is replaced.
            setSelection(formatted.length)
            addTextChangedListener(this)
        }
    })
}

/**
 * The receiver is the delay in milliseconds, as in 500L postDelayed runnable. Handler() binds to
 * the calling thread's Looper, so it must be called on a thread that has one.
 */
infix fun Long.postDelayed(runnable: Runnable): Boolean {
    return Handler().postDelayed(runnable, this)
}

/**
 * Suspends the caller until callback has run on the main dispatcher.
 */
suspend fun runOnMainThread(callback: () -> Unit) {
    withContext(Dispatchers.Main) {
        callback()
    }
}

/**
 * The receiver is in seconds and time is epoch milliseconds. For example, 30 isTimeExpired t is
 * true once 30000 ms have passed since t. The product is Int arithmetic, so the receiver must stay
 * at or below 2147483.
 */
infix fun Int.isTimeExpired(time: Long): Boolean {
    return System.currentTimeMillis().minus(time) >= this * 1000
}

/**
 * Same test as isTimeExpired, using the Date's epoch milliseconds.
 */
infix fun Int.isDateExpired(date: Date): Boolean {
    return System.currentTimeMillis().minus(date.time) >= this * 1000
}

fun <T> Activity.slideLeftToActivity(classIntent: Class<T>) {
    startActivity(Intent(this, classIntent))
    // Called right after startActivity so the slide animations apply to this transition.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
}

fun <T> Activity.slideRightToActivity(classIntent: Class<T>) {
    startActivity(Intent(this, classIntent))
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

/**
 * Adds 3 and wraps 24 to 26 down to 0 to 2, so receivers 0 to 23 stay in 0 to 23. For example, 22
 * gives 25, which becomes 1. Values outside that range are not wrapped, so 27 gives 30.
 */
fun Int.normalizeOffset(): Int {
    return when (val value = this + 3) {
        24 -> 0
        25 -> 1
        26 -> 2
        else -> value
    }
}
