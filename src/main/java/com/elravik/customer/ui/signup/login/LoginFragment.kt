/*
 * Drives the phone-number login screen: it fills the language spinner, links the country code
 * picker to the phone field, and stores the last known location in shared prefs. Tapping the next
 * button validates the number and fetches the location again. It then builds a request map of
 * dialing code, digits-only number, time zone and coordinates, and hands it to the presenter when
 * the device is online. The presenter answers through the view callbacks. On success the access
 * token is stored and an OtpFragment is opened with the phone number, the returned otp, the token
 * and the same request map. The presenter is attached in onViewCreated and detached in
 * onDestroyView, matching the view's lifetime.
 */
package com.elravik.customer.ui.signup.login

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.hbb20.CountryCodePicker
import com.elravik.customer.MainActivity
import com.elravik.customer.R
import com.elravik.customer.ui.home.WebViewActivity
import com.elravik.customer.ui.signup.verifytop.OtpFragment
import com.elravik.customer.webservices.models.SendOtp
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Constants
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.getLanguage
import com.elravik.utilities.getLanguageId
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.LANGUAGE_CHANGED
import com.elravik.utilities.constants.PREFS_LANGUAGE_ID
import com.elravik.utilities.constants.TITLE
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.location.LocationProvider
import java.util.HashMap
import java.util.TimeZone
import com.elravik.utilities.constants.SERVER_URL

class LoginFragment : Fragment(), View.OnClickListener,
    LoginContract.View {

    /**
     * Created together with the fragment, but bound to this view only between onViewCreated and
     * onDestroyView.
     */
    private val presenter = LoginPresenter()
    /**
     * Both lateinit fields are set in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialogIndeterminate: DialogIndeterminate
    private lateinit var locationProvider: LocationProvider
    private var languages: Array<String>? = null
    private var languagesAdapter: ArrayAdapter<String>? = null
    private var isPhoneNoValid = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // On every attach, before any view exists, this writes an empty string under the
        // "signupCCP" key in the "CCP_PREF_FILE" preferences.
        val sharedPreferences = context.getSharedPreferences("CCP_PREF_FILE", Context.MODE_PRIVATE)
        sharedPreferences?.edit()?.putString("signupCCP", "")?.apply()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ADJUST_PAN pans the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return inflater.inflate(R.layout.fragment_salem_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity)
        setLanguageAdapter()
        // Links the phone field to the picker, so the picker reads the number typed there together
        // with the selected country.
        requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
            .registerCarrierNumberEditText(requireView().findViewById(R.id.etPhone))

        // Preselects the country with dialing code 216 each time the view is created, replacing
        // any earlier choice.
        requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
            .setCountryForPhoneCode(216)

        setSpannableTermsAndConditions()
        setListeners()
        locationProvider = LocationProvider.CurrentLocationBuilder(
            activity,
            this
        ).build()

        // A null location is stored as 0.0 for both latitude and longitude.
        locationProvider.getLastKnownLocation(OnSuccessListener<Location> { location ->
            SharedPrefs.with(activity).save(Constants.LATITUDE, location?.latitude ?: 0.0)
            SharedPrefs.with(activity).save(Constants.LONGITUDE, location?.longitude ?: 0.0)
        })
    }

    /**
     * Underline and bold both cover the whole string, from index 0 to its length, with no span
     * flags.
     */
    private fun setSpannableTermsAndConditions() {
        val spannableContent = SpannableString(getString(R.string.terms_and_conditions))
        spannableContent.setSpan(
            UnderlineSpan(),
            0,
            spannableContent.length,
            0
        )

        spannableContent.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableContent.length,
            0
        )

        requireView().findViewById<TextView>(R.id.tvTermsConditions)?.text = spannableContent
    }


    private fun setListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.fabNext)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTermsConditions)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra(TITLE, getString(R.string.terms_and_conditions))
                    intent.putExtra(URL_TO_LOAD, "$SERVER_URL/pages/Customer/" +
                            LocaleManager.getLanguage(activity).getLanguageId())
                    startActivity(intent)
                }
            })
    }

    /**
     * Only fabNext is routed here; the terms text uses its own listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fabNext -> {
                if (isValidationOk()) {
                    // The request is built and sent inside the location callback, so nothing is
                    // sent until the provider calls back.
                    locationProvider.getLastKnownLocation(OnSuccessListener<Location> { location ->
                        SharedPrefs.with(activity).save(Constants.LATITUDE, location?.latitude ?: 0.0)
                        SharedPrefs.with(activity).save(Constants.LONGITUDE, location?.longitude ?: 0.0)
                        val map = HashMap<String, String>()

                        map["phone_code"] = requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker).selectedCountryCodeWithPlus
                        // Strips everything but digits, e.g. "55 123-456" becomes "55123456".
                        map["phone_number"] = requireView().findViewById<EditText>(R.id.etPhone).text.toString().replace(Regex("[^0-9]"), "")
                        // Sends the device's zone id, such as "Europe/Paris".
                        map["timezone"] = TimeZone.getDefault().id
                        map["latitude"] = location?.latitude?.toString() ?: "0.0"
                        map["longitude"] = location?.longitude?.toString() ?: "0.0"
                        Log.e("Test", "Phone code: " +
                            requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
                                .selectedCountryCodeWithPlus)
                        // When offline, the network error is shown on rootView and no request is
                        // made.
                        if (CheckNetworkConnection.isOnline(activity)) {
                            presenter.sendOtpApiCall(map)
                        } else {
                            CheckNetworkConnection.showNetworkError(requireView()
                                .findViewById<ConstraintLayout>(R.id.rootView))
                        }
                    })
                }
            }
        }
    }

    /**
     * Runs two checks in order: the field is blank after trimming, or its raw length is under 5.
     * The length counts spaces and separators too, so "12 34" passes with only four digits.
     */
    private fun isValidationOk(): Boolean {
        return when {
            requireView().findViewById<EditText>(R.id.etPhone).text.toString().trim().isEmpty() -> {
                requireView().findViewById<FloatingActionButton>(R.id.fabNext)?.showSnack(
                    getString(R.string.phone_validation_message))
                false
            }
            requireView().findViewById<EditText>(R.id.etPhone).text.length < 5 -> {
                requireView().findViewById<FloatingActionButton>(R.id.fabNext)?.showSnack(
                    getString(R.string.phone_validation_message))
                false
            }
            else -> true
        }
    }

    /**
     * Spinner positions map to language ids by adding 1, so position 0 is language id 1.
     */
    private fun setLanguageAdapter() {
        languages = resources.getStringArray(R.array.languages)
        languagesAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.layout_spinner_languages,
            languages!!
        )
        languagesAdapter?.setDropDownViewResource(R.layout.item_languages)
        requireView().findViewById<Spinner>(R.id.spinnerLanguages)?.adapter = languagesAdapter
        // Shows the current language by turning its id back into a position (id minus 1).
        requireView().findViewById<Spinner>(R.id.spinnerLanguages)?.setSelection(LocaleManager.getLanguage(activity).getLanguageId() - 1)
        requireView().findViewById<Spinner>(R.id.spinnerLanguages)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner also reports the initial selection; this comparison makes that
                // callback do nothing, so only a real change restarts the app.
                if (LocaleManager.getLanguage(activity) != getLanguage(position + 1)) {
                    // Id and flag are saved before setNewLocale, because setNewLocale ends the
                    // process.
                    SharedPrefs.get().save(PREFS_LANGUAGE_ID, position + 1)
                    SharedPrefs.get().save(LANGUAGE_CHANGED, true)
                    setNewLocale(getLanguage(position + 1), true)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the location provider can complete any permission request it started.
        locationProvider.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the location provider can handle results of activities it launched.
        locationProvider.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Handle the api Success response
     */
    override fun onApiSuccess(response: SendOtp?, map: Map<String, String>) {
        // The token goes both to prefs and to the global ACCESS_TOKEN; a null token is saved as
        // null in prefs and becomes "" globally.
        SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, response?.access_token)
        ACCESS_TOKEN = response?.access_token ?: ""
        val fragment = OtpFragment()
        val bundle = Bundle()
        val countryCode = requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
            .selectedCountryCodeWithPlus
        // Stored as code, dash, digits, e.g. "+216-55123456".
        bundle.putString("phone_number", countryCode +
                "-" + requireView().findViewById<EditText>(R.id.etPhone).text.toString().replace(Regex("[^0-9]"), ""))
        // If the response or its otp is null, toString() gives the text "null".
        bundle.putString("otp", response?.otp.toString())
        bundle.putString("access_token", response?.access_token)
        // The cast holds because the presenter passes back the same HashMap built in onClick, and
        // HashMap is Serializable.
        bundle.putSerializable("map", map as HashMap<String, String>)
        fragment.arguments = bundle
        // When the fragment is not attached, fragmentManager is null and no navigation happens.
        fragmentManager?.let {
            Utils.replaceFragment(
                it,
                fragment,
                R.id.container,
                OtpFragment::class.java.simpleName
            )
        }
    }

    /**
     * progress dialog
     */
    override fun showLoader(isLoading: Boolean) {
        // One dialog instance is reused; the presenter shows it before the request and hides it on
        // every outcome.
        dialogIndeterminate.show(isLoading)
    }

    /**
     * Method to handle Api Failure
     */
    override fun apiFailure() {
        requireView().findViewById<FloatingActionButton>(R.id.fabNext)?.showSnack(
            getString(
                R.string.sww_error
            )
        )
    }

    /**
     * Used to handle error of Api instead of api failure
     */
    override fun handleApiError(code: Int?, error: String?) {
        // Shows the server's message when present, otherwise the generic error text.
        requireView().findViewById<FloatingActionButton>(R.id.fabNext)?.showSnack(
            error ?: getString(R.string.sww_error)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated, so each created view is attached once and
        // detached once.
        presenter.detachView()
    }

    /**
     * Applies the locale, then relaunches MainActivity in a fresh task (CLEAR_TASK with NEW_TASK).
     * With restartProcess true, it then exits the process. It always returns true.
     */
    private fun setNewLocale(language: String, restartProcess: Boolean): Boolean {
        LocaleManager.setNewLocale(activity, language)
        val intent = Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        if (restartProcess) {
            System.exit(0)
        }
        return true
    }

    private val phoneNoValidationChangeListener = CountryCodePicker
        .PhoneNumberValidityChangeListener { isValidNumber ->
        isPhoneNoValid = isValidNumber
    }

}
