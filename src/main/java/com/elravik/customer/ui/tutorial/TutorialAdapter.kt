/*
 * Supplies the tutorial pager's pages from three parallel arrays of image, title and text
 * resources, all indexed by page position. Each page view is inflated on demand, added to the
 * container and returned as its own key object. The view is removed again when the pager drops
 * that page.
 */
package com.elravik.customer.ui.tutorial

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.elravik.customer.R
import kotlinx.android.synthetic.main.item_tutorial_page.view.*

/**
 * The three tutorial pages (TutorialActivity shows three dots), each an image, a title and a
 * short text.
 */
class TutorialAdapter(private val context: Context) : PagerAdapter() {

    // The three arrays must keep the same length. getCount uses images.size, so a shorter titles
    // or texts array would throw at that position.
    private val images = intArrayOf(R.drawable.s1_tutorial_1, R.drawable.s1_tutorial_2, R.drawable.s1_tutorial_3)
    private val titles = intArrayOf(
        R.string.s1_tutorial_title_1,
        R.string.s1_tutorial_title_2,
        R.string.s1_tutorial_title_3
    )
    private val texts = intArrayOf(
        R.string.s1_tutorial_text_1,
        R.string.s1_tutorial_text_2,
        R.string.s1_tutorial_text_3
    )

    override fun getCount(): Int = images.size

    // True only for the view that instantiateItem returned, since that view itself is the page's
    // key.
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tutorial_page, container, false)
        view.ivTutorial.setImageResource(images[position])
        view.tvTutorialTitle.setText(titles[position])
        view.tvTutorialText.setText(texts[position])
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is the page view, so it can be cast back and removed directly.
        container.removeView(`object` as View)
    }
}
