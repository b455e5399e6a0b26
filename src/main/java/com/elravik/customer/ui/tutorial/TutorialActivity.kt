/*
 * Shows the tutorial pages in an auto-scrolling pager with a linked dot indicator, and records in
 * shared preferences that the first launch has happened. onCreate inflates the layout first, then
 * sets up the adapter and then the dots, so the pager already has its adapter when the dots are
 * bound to it.
 */
package com.elravik.customer.ui.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.rd.animation.type.AnimationType
import com.elravik.customer.R
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.IS_FIRST_LAUNCH
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : AppCompatActivity() {
    lateinit var adapter: TutorialAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        initAdapter()
        setTutorialDots()

        // The flag is saved as soon as the tutorial opens, not when the user finishes it, so
        // leaving early still counts as the first launch being done.
        SharedPrefs.with(this).save(IS_FIRST_LAUNCH, false)
    }

    fun initAdapter() {
        adapter = TutorialAdapter(this)
        vpTutorial.adapter = adapter
        // A new page every 5000 ms, which is five seconds.
        vpTutorial.startAutoScroll(5000)
        vpTutorial.scrollFactor = 5.0
    }

    private fun setTutorialDots() {
        dotsTutorial.count = 3
        //Setting radius, padding and colors here
        dotsTutorial.radius = 4
        dotsTutorial.padding = 8
        dotsTutorial.unselectedColor = ContextCompat.getColor(this, R.color.color_tutorial_dot)
        dotsTutorial.selectedColor = ContextCompat.getColor(this, R.color.white)
        dotsTutorial.setAnimationType(AnimationType.FILL)
        dotsTutorial.setInteractiveAnimation(true)
        // Binding the indicator to vpTutorial makes the selected dot follow the pager's current
        // page.
        dotsTutorial.setViewPager(vpTutorial)
        dotsTutorial.count = 3
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TutorialActivity::class.java))
        }
    }
}
