/*
 * Finds the overflow menu button by its content description on each layout pass, replaces its icon
 * and tints it with a theme color, then unregisters itself. If no match is found, the listener
 * stays and tries again on the next layout.
 */
package com.valnorel.android.preferences

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.widget.AppCompatImageView

import com.zoiperpremium.android.app.R

import valnorel.removeGlobalLayoutListener
import valnorel.ThemeFactory

class OverflowIconTinter(private val decor: ViewGroup, private val overflowDescription: String) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val possibleViews = ArrayList<View>()
        decor.findViewsWithText(possibleViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)

        if (possibleViews.isEmpty()) {
            return
        }

        // Uses the first view whose content description matches and expects it to be an
        // AppCompatImageView.
        val overflow = possibleViews[0] as AppCompatImageView
        overflow.setImageResource(R.drawable.ic_more_vert_white_24dp)
        overflow.setColorFilter(
            ThemeFactory.getInstance().getColor(R.color.reverse_primary_light),
            PorterDuff.Mode.MULTIPLY
        )

        decor.removeGlobalLayoutListener(this)
    }
}
