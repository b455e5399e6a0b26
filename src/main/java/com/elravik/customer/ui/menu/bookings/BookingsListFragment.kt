package com.elravik.customer.ui.menu.bookings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.R
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.order.Order
import com.elravik.utilities.StatusCode
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack

/**
 * One tab of the bookings screen: the user's bookings of the "type" argument (PAST, UPCOMING or
 * TRANSFER), loaded a page at a time as the list is scrolled to its end.
 */
class BookingsListFragment : Fragment(), BookingsListContract.View {

    private val presenter = BookingsListPresenter()
    private val PAGE_SIZE = 10

    /**
     * The adapter's own list: addBookings appends to it.
     */
    private val bookings = ArrayList<Order?>()
    private var adapter: BookingAdapter? = null
    private var isLoading = false
    private var allItemsLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookings_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        // A new view (the pager recreates views of tabs it dropped) starts again from the first
        // page.
        bookings.clear()
        isLoading = false
        allItemsLoaded = false
        adapter = BookingAdapter(bookings)

        val rvBookings = view.findViewById<RecyclerView>(R.id.rvBookings)
        val layoutManager = LinearLayoutManager(activity)
        rvBookings?.layoutManager = layoutManager
        rvBookings?.adapter = adapter
        // Also called after a layout that changes the visible rows, so a short first page that
        // leaves the loading footer in view asks for the next page at once.
        rvBookings?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (layoutManager.findLastVisibleItemPosition() >= (adapter?.itemCount ?: 0) - 1) {
                    loadBookings()
                }
            }
        })

        loadBookings()
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    private fun loadBookings() {
        if (isLoading || allItemsLoaded) return
        isLoading = true
        presenter.bookingsApi(arguments?.getString("type") ?: "", bookings.size, PAGE_SIZE)
    }

    override fun onApiSuccess(response: ArrayList<Order>?) {
        isLoading = false
        val page = response ?: ArrayList()
        // A page shorter than PAGE_SIZE is the last one. Set before addBookings, which refreshes
        // the list and with it the loading footer.
        allItemsLoaded = page.size < PAGE_SIZE
        adapter?.setAllItemsLoaded(allItemsLoaded)
        adapter?.addBookings(ArrayList<Order?>(page))
        requireView().findViewById<View>(R.id.tvNoBookings)?.visibility =
            if (bookings.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Paging stops on an error, so the loading footer does not stay.
     */
    private fun stopLoading() {
        isLoading = false
        allItemsLoaded = true
        adapter?.setAllItemsLoaded(true)
        adapter?.notifyDataSetChanged()
    }

    override fun showLoader(isLoading: Boolean) {
    }

    override fun apiFailure() {
        stopLoading()
        showSWWerror(requireView().findViewById<View>(R.id.rootView))
    }

    override fun handleApiError(code: Int?, error: String?) {
        stopLoading()
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(activity)
        else showSnack(requireView().findViewById<View>(R.id.rootView), error.toString())
    }
}
