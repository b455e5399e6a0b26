/*
 * Shows the legal text in a WebView and records the user's acceptance of the terms. Signup data
 * arrives through the fragment arguments and is copied into fields in onViewCreated. That method
 * also wires the back button, the two legal links, the accept button and the WebView clients.
 * Accepting sends either a terms-only request or the full signup form through the presenter, which
 * is attached here and detached in onDestroyView; its success callback stores the token and
 * profile and then leaves the screen. The FROM_SCREEN argument, held in existingUser, picks the
 * container for the legal pages, the back behaviour, the request and the exit route.
 */
package com.elravik.customer.ui.signup

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.entername.EnterNameContract
import com.elravik.customer.ui.signup.entername.EnterNamePresenter
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.getLanguageId
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.EXISTING_USER
import com.elravik.utilities.constants.FROM_SCREEN
import com.elravik.utilities.constants.NEW_USER
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.TITLE
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.webservices.models.AppDetail
import java.io.File
import kotlinx.android.synthetic.main.fragment_term_condition.view.*
import okhttp3.MediaType
import okhttp3.RequestBody
import com.elravik.utilities.constants.SERVER_URL

/**
 * Acts as the view for EnterNamePresenter; the presenter's result, loader and error callbacks land
 * in the overrides at the end of the class.
 */
class TermConditionFragment : Fragment(), EnterNameContract.View {
    private val presenter = EnterNamePresenter()
    /**
     * Created in onViewCreated, so showLoader would throw if the presenter reported loading before
     * that point.
     */
    private lateinit var dialogIndeterminate: DialogIndeterminate
    /**
     * Null only when the fragment has no arguments; Bundle.getInt returns 0 when arguments exist
     * but lack FROM_SCREEN, so a missing key is read as 0 rather than null.
     */
    var existingUser: Int?=null
    var ph_num: String = ""
    var name: String = ""
    var email: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var strNationalId: String = ""
    var strProfileImage: String = ""
    var strDob: String = ""
    var strAddress: String = ""
    /**
     * Page first loaded into the embedded WebView; empty when URL_TO_LOAD is absent.
     */
    var strUrlLegalInfoUrl: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_term_condition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before any listener can trigger a request; detachView in onDestroyView is the
        // matching step.
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity!!)

        // A missing argument becomes "", as do the fields below.
        ph_num = arguments?.getString("phone_number").orEmpty()
        name = arguments?.getString("name").orEmpty()

        firstName = arguments?.getString("firstName").orEmpty()
        lastName = arguments?.getString("lastName").orEmpty()

        email = arguments?.getString("email").orEmpty()
        strNationalId = arguments?.getString("nationalID").orEmpty()
        strProfileImage = arguments?.getString("profilePic").orEmpty()
        strAddress = arguments?.getString("address").orEmpty()
        strDob = arguments?.getString("dateOfBirth").orEmpty()
        existingUser = arguments?.getInt(FROM_SCREEN)
        strUrlLegalInfoUrl=arguments?.getString(URL_TO_LOAD)?:""
        requireView().tvBack.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View?)
            {
                // Existing users let the activity handle back; any other value, null or 0
                // included, only pops the top entry of the activity's fragment back stack.
                if(existingUser!=null && existingUser== EXISTING_USER)
                {
                    activity?.onBackPressed()
                }
                else{
                    activity?.supportFragmentManager?.popBackStack()
                }
            }

        })
        requireView().txtTermsCondition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var fragment = WebViewFragment()
                var bundle = Bundle()
                // The terms path ends with the id of the current app language, so each language
                // gets its own page.
                bundle.putString(URL_TO_LOAD, "$SERVER_URL/pages/Customer/" + LocaleManager.getLanguage(context).getLanguageId())
                bundle.putString(TITLE, getString(R.string.agree_term_and_conditions))
                fragment.arguments = bundle
// In case of new user  add the fragment inside the activity container
                if(existingUser==null || existingUser!= EXISTING_USER) {
                    // This is the manager that holds this fragment; it is null once the fragment
                    // is detached, and then the tap does nothing.
                    var fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        Utils.addFragment(
                            fragmentManager,
                            fragment,
                            R.id.container,
                            WebViewFragment::class.java.simpleName
                        )
                    }
                }
// In case of existing user  add the fragment inside the main container
                else
                {
                    var fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        Utils.addFragment(
                            fragmentManager,
                            fragment,
                            R.id.containerMain,
                            WebViewFragment::class.java.simpleName
                        )
                    }
                }

            }
        })
        requireView().txtPrivacyPolicy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var fragment = WebViewFragment()
                var bundle = Bundle()
                // Unlike the terms link, the privacy page carries no language id.
                bundle.putString(URL_TO_LOAD, "$SERVER_URL/PPolicy")
                bundle.putString(TITLE, getString(R.string.privacy_and_policy))
                fragment.arguments = bundle
// In case of new user  add the fragment inside the activity container
                if(existingUser==null || existingUser!= EXISTING_USER) {
                    var fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        Utils.addFragment(
                            fragmentManager,
                            fragment,
                            R.id.container,
                            WebViewFragment::class.java.simpleName
                        )
                    }
                }
// In case of existing user add the fragment inside the main container
                else{
                    var fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        Utils.addFragment(
                            fragmentManager,
                            fragment,
                            R.id.containerMain,
                            WebViewFragment::class.java.simpleName
                        )
                    }
                }
            }
        })
        requireView().txtAgreeAndSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Nothing is sent until the checkbox is ticked; otherwise a snackbar asks for
                // agreement.
                if (requireView().chkAccept.isChecked()) {
                    // Every value goes as a text/plain part, and empty fields are sent as empty
                    // strings rather than left out.
                    val mMap = HashMap<String, RequestBody>()
                    mMap["name"] = RequestBody
                        .create(MediaType.parse("text/plain"), name)
                    mMap["firstName"] = RequestBody
                        .create(MediaType.parse("text/plain"), firstName)
                    mMap["lastName"] = RequestBody
                        .create(MediaType.parse("text/plain"), lastName)
                    mMap["address"] = RequestBody
                        .create(MediaType.parse("text/plain"), strAddress)
                    mMap["email"] = RequestBody
                        .create(MediaType.parse("text/plain"), email)
                    // Same value as strDob, read again from the arguments.
                    mMap["dob"] = RequestBody
                        .create(MediaType.parse("text/plain"), arguments?.getString("dateOfBirth").orEmpty())
                    mMap["nationalId"] = RequestBody
                        .create(MediaType.parse("text/plain"), strNationalId)
                    mMap["termsAccepted"] = RequestBody
                        .create(MediaType.parse("text/plain"), "1")
                    // The image is only attached when a path was given; strProfileImage is empty
                    // when the argument is absent.
                    if (strProfileImage.isNotEmpty()) {
                        // If the key is written as the quoted form-data name, this key closes the
                        // name and adds a filename for the file part.
                        mMap["profile_pic\"; filename=\"userProfilePic1.png\" "] = RequestBody
                            .create(MediaType.parse("image/jpeg"), File(strProfileImage))
                    }
                    if (CheckNetworkConnection.isOnline(activity)) {
                        // This check is against NEW_USER, not EXISTING_USER. Any other value, null
                        // included, only records acceptance, and only NEW_USER uploads the whole
                        // form built in mMap.
                        if(existingUser==null || existingUser!= NEW_USER){
                            var termsMap = HashMap<String, RequestBody>()
                            termsMap["termsAccepted"]=RequestBody.create(MediaType.parse("text/plain"), "1")
                            presenter.acceptTermConditionApiCall( termsMap)
                        }
                        else {
                            presenter.addNameApiCall(mMap)
                        }
                    } else {
                        // With no connection nothing is sent, and the error is shown on the root
                        // layout.
                        CheckNetworkConnection.showNetworkError(requireView().findViewById<ConstraintLayout>(R.id.rootView))
                    }
                } else {
                    showSnack(requireView().txtAgreeAndSave, getString( R.string.agree_term_and_condition))
                }
            }
        })
        // Progress events drive the same bar that MyWebViewClient shows and hides.
        requireView().webViewTerms.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(
                view: WebView?,
                progress: Int
            ) {
                // Shown while the page loads and hidden at its last tick, which may come after
                // onPageFinished.
                this@TermConditionFragment.view?.progressBarTerm?.setVisibility(if (progress < 100) View.VISIBLE else View.GONE);

            }
        });
        requireView().webViewTerms.setWebViewClient(MyWebViewClient());
        // Loaded after both clients are set, so the first page's start, progress and finish all
        // reach the bar.
        requireView().webViewTerms.loadUrl(strUrlLegalInfoUrl)

    }

    /**
     * Inner so it can reach the fragment's view and its startActivity.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            super.onPageFinished(view, url)
            // The page may finish after the user has left and the view is gone.
            this@TermConditionFragment.view?.progressBarTerm?.setVisibility(View.GONE);

        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            this@TermConditionFragment.view?.progressBarTerm?.setVisibility(View.VISIBLE);

        }

        /**
         * Older callback that passes only a URL string; both overloads share handleUri, so links
         * behave the same on every API level.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUri(Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            resourceRequest: WebResourceRequest?
        ): Boolean {
            return handleUri(resourceRequest?.url)
        }

        private fun handleUri(uri: Uri?): Boolean {
            // A missing uri, or one without a host, yields an empty host, which takes the external
            // branch unless the server URL also has no host.
            val host: String = uri?.host ?: ""
            // For example, a link to another path on the server's host returns false and loads
            // here. A link on any other host, a subdomain included, is handed to the system and
            // returns true.
            return when {
                // Only the server's host stays in the WebView; the port and scheme are not compared.
                host == Uri.parse(SERVER_URL).host ->  {
                    // This is my web site, so do not override; let my WebView load the page
                    false
                }
                else -> {
                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // A link that no installed app handles is dropped.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    // Returning true stops the WebView from loading the link itself, even when no
                    // app took it.
                    true
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with attachView in onViewCreated, so the presenter is tied to the view's
        // lifetime.
        presenter.detachView()

    }

    /**
     * Both branches store the token in the shared ACCESS_TOKEN field and in SharedPrefs, and save
     * the response as the profile; a null response or token is stored as an empty string.
     */
    override fun onApiSuccess(response: AppDetail?) {
        if(existingUser==null || existingUser!= EXISTING_USER){
            ACCESS_TOKEN =  response?.access_token ?: ""
            SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, response?.access_token ?: "")
            SharedPrefs.with(activity).save(PROFILE, response)
            // finishAffinity closes this activity and the ones below it with the same affinity, so
            // back from the new HomeActivity does not return to signup.
            activity?.finishAffinity()
            startActivity(Intent(activity!!, HomeActivity::class.java))
        }
        else{
            ACCESS_TOKEN =  response?.access_token ?: ""
            SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, response?.access_token ?: "")
            SharedPrefs.with(activity).save(PROFILE, response)

            // Existing users simply return to the previous screen.
            activity?.onBackPressed()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        // The one dialog is shown or hidden as the presenter reports.
        dialogIndeterminate.show(isLoading)
    }

    override fun apiFailure() {
        // Failures without a server message get a generic snackbar anchored on the save button.
        showSWWerror(requireView().txtAgreeAndSave)
    }

    override fun handleApiError(code: Int?, error: String?) {
        // The server's message is shown when present, else the generic error string.
        showSnack(requireView().txtAgreeAndSave, error ?: getString(R.string.sww_error))
    }

}
