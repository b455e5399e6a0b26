package com.elravik.customer.ui.home

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import com.elravik.customer.ui.home.comfirmbooking.ConfirmBookingFragment
import com.elravik.customer.ui.home.dropofflocation.DropOffLocationFragment
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.utilities.Constants
import com.elravik.utilities.showSnack
import kotlinx.android.synthetic.main.fragment_schedule.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Book in advance: the user picks a future date and time. Opened from the home screen (with the
 * map centre as LATITUDE/LONGITUDE/ADDRESS arguments) it goes on to the location step; opened
 * after the order details (no arguments) it goes on to the booking confirmation.
 */
class ScheduleFragment : Fragment() {

    private lateinit var serviceRequest: ServiceRequestModel
    private lateinit var selected: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceRequest = (activity as HomeActivity).serviceRequestModel
        // An earlier choice is offered again while it is still ahead; otherwise one hour from now.
        selected = (serviceRequest.selectedDate?.clone() as? Calendar)
            ?.takeIf { it.after(Calendar.getInstance()) }
            ?: Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        selected.set(Calendar.SECOND, 0)
        selected.set(Calendar.MILLISECOND, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enterTransition = Explode()
            exitTransition = Explode()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showSelected()
        tvDate.setOnClickListener { pickDate() }
        tvTime.setOnClickListener { pickTime() }
        ivBack.setOnClickListener { activity?.onBackPressed() }
        tvNext.setOnClickListener { onNext() }
    }

    private fun pickDate() {
        val dialog = DatePickerDialog(
            requireContext(),
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                selected.set(year, month, dayOfMonth)
                showSelected()
            },
            selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)
        )
        // Days before today cannot be picked.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000
        dialog.show()
    }

    private fun pickTime() {
        TimePickerDialog(
            requireContext(),
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                selected.set(Calendar.HOUR_OF_DAY, hourOfDay)
                selected.set(Calendar.MINUTE, minute)
                showSelected()
            },
            selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE),
            android.text.format.DateFormat.is24HourFormat(requireContext())
        ).show()
    }

    private fun showSelected() {
        tvDate.text = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(selected.time)
        tvTime.text = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(selected.time)
    }

    private fun onNext() {
        if (!selected.after(Calendar.getInstance())) {
            showSnack(rootView, R.string.s2_schedule_time_in_past)
            return
        }

        // The server reads order_timings in UTC; the text is for display in the local zone.
        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        serviceRequest.selectedDate = selected.clone() as Calendar
        serviceRequest.order_timings = utcFormat.format(selected.time)
        serviceRequest.order_timings_text =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(selected.time)
        serviceRequest.future = ServiceRequestModel.SCHEDULE
        // A scheduled booking is never an instant one, also when it came through the where-to path.
        serviceRequest.booking_type = ServiceRequestModel.SCHEDULE_TYPE

        val next: Fragment = if (arguments?.containsKey(Constants.LATITUDE) == true) {
            DropOffLocationFragment().apply {
                arguments = Bundle(this@ScheduleFragment.arguments)
            }
        } else {
            ConfirmBookingFragment()
        }
        fragmentManager?.beginTransaction()
            ?.replace(R.id.container, next)
            ?.addToBackStack("backstack")
            ?.commit()
    }
}
