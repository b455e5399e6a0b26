/*
 * Hosts a tabbed screen of booking lists: past, upcoming and transfer. Each tab is a
 * BookingsListFragment that receives its category as a "type" string argument. The tabs are added
 * to a pager adapter in the order they should appear. The base context is wrapped by LocaleManager
 * before the activity is created.
 */
package com.elravik.customer.ui.menu.bookings

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.elravik.GeneralFragmentPagerAdapter
import com.elravik.customer.R
import com.elravik.utilities.LocaleManager
import kotlinx.android.synthetic.main.activity_bookings.*

class BookingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookings)
        setAdapter()
        ivBack.setOnClickListener { onBackPressed() }

    }

    private fun setAdapter() {
        val adapter = GeneralFragmentPagerAdapter(supportFragmentManager)

        // Tab order follows the order of addFragment calls. The second argument is the tab title.
        adapter.addFragment(BookingsListFragment().apply { arguments = Bundle().apply { putString("type", "PAST") } }, getString(R.string.past))
        adapter.addFragment(BookingsListFragment().apply { arguments = Bundle().apply { putString("type", "UPCOMING") } }, getString(R.string.uncoming))
        adapter.addFragment(BookingsListFragment().apply { arguments = Bundle().apply { putString("type", "TRANSFER") } }, getString(R.string.transfer))

        viewPagerBookings.adapter = adapter
        // Runs after the adapter is set, so the tabs take their titles from the adapter's pages.
        tabLayout.setupWithViewPager(viewPagerBookings)

    }
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context here makes resources, including the tab titles, resolve in the
        // locale LocaleManager applies.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
