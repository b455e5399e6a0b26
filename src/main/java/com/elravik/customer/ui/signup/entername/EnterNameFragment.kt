/*
 * Collects a date of birth and an address for a new user, using a date picker and a text field. It
 * forwards them to a terms screen, together with the identity details it received in its
 * arguments. While its view exists, it is attached to an EnterNamePresenter and handles that
 * presenter's callbacks. On success it saves the returned token and profile and opens the home
 * screen. Otherwise it toggles a loader dialog and shows error messages.
 */
package com.elravik.customer.ui.signup.entername

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.TermConditionFragment
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.FROM_SCREEN
import com.elravik.utilities.constants.NEW_USER
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.getLanguageId
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.webservices.models.AppDetail

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_dob_detail.view.*
import com.elravik.utilities.constants.SERVER_URL

class EnterNameFragment : Fragment(),
    EnterNameContract.View {

    /**
     * Created with the fragment. It is attached to this fragment in onViewCreated and detached in
     * onDestroyView.
     */
    private val presenter = EnterNamePresenter()
    /**
     * Lateinit and created in onViewCreated, so showLoader must not run before then.
     */
    private lateinit var dialogIndeterminate: DialogIndeterminate
    /**
     * Identity fields copied from the arguments and passed on unchanged in the bundle for the
     * terms screen.
     */
    var ph_num: String = ""
    var name: String = ""
    var email: String = ""
    var firstName: String = ""
    var lastName: String = ""
    /**
     * Date of birth as dd-MMM-yyyy text. It starts as today's date and is replaced each time the
     * picker changes.
     */
    var strdob: String = ""
    var strNationalId: String = ""
    var strProfileImage: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dob_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity as Context)
        requireView().ymdhPicker.apply {
            setSelectionDivider(ColorDrawable(resources.getColor(R.color.red3A)))
            setSelectionDividerHeight(10)
        }

        // A missing argument becomes the text "null", because toString on a null String? returns
        // "null". That text is then forwarded as it is.
        ph_num = arguments?.getString("phone_number").toString()
        firstName = arguments?.getString("firstName").toString()
        lastName = arguments?.getString("lastName").toString()
        name = arguments?.getString("name").toString()
        strNationalId = arguments?.getString("nationalID").toString()
        strProfileImage = arguments?.getString("profilePic").toString()
        // The ?: null branch yields null again, so a missing email also becomes the text "null".
        email = (arguments?.getString("email") ?: null).toString()

        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        // Setting the year to its current value leaves the instant unchanged. The maximum below is
        // therefore the present moment in milliseconds, and no later date can be picked.
        cal.set(Calendar.YEAR, currentYear)

        requireView().ymdhPicker.maxDate = cal.time.time

        // Today's date is formatted up front, so pressing Next without touching the picker still
        // sends a dateOfBirth.
        val c: Calendar = Calendar.getInstance()
        val df = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        strdob = df.format(c.time)
        setListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun setListeners() {

        // Reads the address only at click time, trimmed of surrounding spaces, and builds the full
        // bundle for TermConditionFragment. No field is checked for emptiness here.
        requireView().tvnext.setOnClickListener {

            val address = requireView().edaddress.text.toString().trim()

            val termConditionFragment = TermConditionFragment()
            val bundle = Bundle()
            bundle.putString("phone_number", ph_num)
            bundle.putString("firstName", firstName)
            bundle.putString("lastName", lastName)
            bundle.putString("name", name)
            bundle.putString("nationalID", strNationalId)
            bundle.putString("profilePic", strProfileImage)
            bundle.putString("email", email)
            bundle.putString("address", address)
            bundle.putString("dateOfBirth", strdob)
            bundle.putInt(FROM_SCREEN, NEW_USER)
            // The terms page address is SERVER_URL plus /pages/Customer/ plus the language id that
            // LocaleManager returns for this context.
            bundle.putString(
                URL_TO_LOAD,
                "$SERVER_URL/pages/Customer/" + LocaleManager.getLanguage(context)
                    .getLanguageId()
            )
            termConditionFragment.arguments = bundle
            // If the fragment is no longer attached, fragmentManager is null and the click does
            // nothing.
            fragmentManager?.let {
                Utils.addFragment(
                    it,
                    termConditionFragment,
                    R.id.container,
                    TermConditionFragment::class.java.simpleName
                )
            }
        }

        requireView().ivBack.setOnClickListener {
            // Pops this fragment's manager back stack. With no manager the click is ignored.
            fragmentManager?.popBackStack()
        }

        requireView().ymdhPicker.setOnDateChangedListener { _, year, monthOfYear, dayOfMonth, _ ->
            Log.e(
                "TEST HERE",
                "year: $year " + " monthOfYear: $monthOfYear" + " dayOfMonth: $dayOfMonth"
            )
            // The picker values are joined as day-month-year with the day raised by one, then
            // parsed as dd-MM-yyyy and reformatted. For example, dayOfMonth 9 and monthOfYear 4
            // give "10-4-" plus the year. That is read as the tenth day of the fourth month and
            // written with that month's abbreviation in the default locale.
            strdob = String.format(
                "%s-%s-%s",
                dayOfMonth + 1,
                monthOfYear,
                year
            )

            val inputDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            // Parse throws ParseException on text it cannot read, and nothing in this listener
            // catches it.
            val date: Date = inputDateFormat.parse(strdob)

            val outputDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())

            strdob = outputDateFormat.format(date)

            Log.e("TEST HERE", "strdob: $strdob")
        }

    }

    /**
     * Stores the access token and profile of the new user, then opens the home screen.
     * */
    override fun onApiSuccess(response: AppDetail?) {
        // A null response sets the global token to an empty string, and that same empty string is
        // saved under ACCESS_TOKEN_KEY.
        ACCESS_TOKEN = response?.access_token ?: ""
        SharedPrefs.with(activity as Context).save(ACCESS_TOKEN_KEY, response?.access_token ?: "")
        // The profile is saved exactly as received, including when it is null.
        SharedPrefs.with(activity as Context).save(PROFILE, response)
        // Finishing this activity and the ones below it in the task that share its affinity means
        // Back from HomeActivity does not return to the signup screens.
        activity?.finishAffinity()
        startActivity(Intent(activity as Context, HomeActivity::class.java))
    }

    /**
     * A function to show the progress bar, when API will get hit.
     * Parameter is to manage whether to show or to hide the progress bar.
     * */
    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate.show(isLoading)
    }

    /**
     * This is the generic to show the error, because sometime api may fail for the internal errors.
     * */
    override fun apiFailure() {
        // Messages anchor on fabNext in the inflated layout, and requireView throws if the view no
        // longer exists.
        requireView().fabNext.showSWWerror()
    }

    /**
     * This function will describe the error if API will return any error.
     * */
    override fun handleApiError(code: Int?, error: String?) {
        // A null error message shows as the text "null"; the code argument is not used.
        requireView().fabNext.showSnack(error.toString())
    }

}
