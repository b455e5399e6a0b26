package com.elravik.utilities

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elravik.customer.R
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File

private const val ROUNDED_CORNER_RADIUS_DP = 8

// Receivers are nullable (findViewById results); a null view loads nothing.

fun ImageView?.setImageUrl(url: String?) {
    if (this == null) return
    Glide.with(this).load(url).into(this)
}

/**
 * Loads the image with rounded corners.
 */
fun ImageView?.setImageUrlRound(url: String?) {
    if (this == null) return
    val radius = Utils.dpToPx(ROUNDED_CORNER_RADIUS_DP).toInt()
    Glide.with(this)
        .load(url)
        .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(radius, 0)))
        .into(this)
}

fun ImageView?.setRoundProfileUrl(url: String?) {
    if (this == null) return
    Glide.with(this).load(url).apply(profileOptions()).into(this)
}

/**
 * The drawer header's profile picture.
 */
fun ImageView?.setRoundProfileNavigationUrl(url: String?) {
    if (this == null) return
    Glide.with(this).load(url).apply(profileOptions()).into(this)
}

fun ImageView?.setRoundProfilePic(file: File?) {
    if (this == null) return
    Glide.with(this).load(file).apply(profileOptions()).into(this)
}

/**
 * Circle crop, with the profile placeholder while loading and when there is no picture.
 */
private fun profileOptions(): RequestOptions = RequestOptions.circleCropTransform()
    .placeholder(R.drawable.ic_profile_placeholder)
    .error(R.drawable.ic_profile_placeholder)
    .fallback(R.drawable.ic_profile_placeholder)
