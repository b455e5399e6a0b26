package com.elravik.customer.ui.signup.verifytop

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.signup.entername.CustomerDetailFragment
import com.elravik.customer.ui.signup.login.LoginContract
import com.elravik.customer.ui.signup.login.LoginPresenter
import com.elravik.customer.webservices.models.SendOtp
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.showSnack
import com.elravik.utilities.webservices.models.AppDetail
import kotlinx.android.synthetic.main.fragment_otp.view.*

/**
 * Code step of signup: verifies the code sent to the phone number, then opens home for an
 * existing user or the profile steps for a new one. The code can be sent again with the same
 * request map LoginFragment used.
 */
class OtpFragment : Fragment(), OtpContract.View, LoginContract.View {

    private val presenter = OtpPresenter()
    private val loginPresenter = LoginPresenter()
    private lateinit var dialogIndeterminate: DialogIndeterminate
    private var phoneNumber = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        loginPresenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(activity)

        phoneNumber = arguments?.getString("phone_number") ?: ""
        view.tvPhoneNumber.text = getString(R.string.s1_otp_sent_to, phoneNumber)

        view.tvVerify.setOnClickListener { verify() }
        view.tvResend.setOnClickListener { resend() }
        view.ivBack.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun verify() {
        val code = requireView().etOtp.text.toString().trim()
        if (code.isEmpty()) {
            requireView().tvVerify.showSnack(getString(R.string.s1_otp_empty))
            return
        }
        if (CheckNetworkConnection.isOnline(activity)) {
            val map = HashMap<String, String>()
            map["otp"] = code
            presenter.verifyOtpApiCall(map)
        } else {
            CheckNetworkConnection.showNetworkError(requireView())
        }
    }

    /**
     * Sends the code again with the sendOtp parameters LoginFragment passed in "map".
     */
    private fun resend() {
        @Suppress("UNCHECKED_CAST")
        val map = arguments?.getSerializable("map") as? HashMap<String, String> ?: return
        if (CheckNetworkConnection.isOnline(activity)) {
            loginPresenter.sendOtpApiCall(map)
        } else {
            CheckNetworkConnection.showNetworkError(requireView())
        }
    }

    /**
     * Right code. A user without a name is new and continues with the profile steps; anyone else
     * is signed in and goes home.
     */
    override fun onApiSuccess(response: AppDetail?) {
        if (response?.user?.name.isNullOrBlank()) {
            val fragment = CustomerDetailFragment()
            val bundle = Bundle()
            bundle.putString("phone_number", phoneNumber)
            fragment.arguments = bundle
            fragmentManager?.let {
                Utils.addFragment(
                    it,
                    fragment,
                    R.id.container,
                    CustomerDetailFragment::class.java.simpleName
                )
            }
        } else {
            ACCESS_TOKEN = response?.access_token ?: ACCESS_TOKEN
            SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, ACCESS_TOKEN)
            SharedPrefs.with(activity).save(PROFILE, response)
            activity?.finishAffinity()
            startActivity(Intent(activity, HomeActivity::class.java))
        }
    }

    /**
     * A new code was sent; its token replaces the one saved by LoginFragment.
     */
    override fun onApiSuccess(response: SendOtp?, map: Map<String, String>) {
        SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, response?.access_token)
        ACCESS_TOKEN = response?.access_token ?: ""
        requireView().tvVerify.showSnack(getString(R.string.s1_otp_resent))
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate.show(isLoading)
    }

    override fun apiFailure() {
        requireView().tvVerify.showSnack(getString(R.string.sww_error))
    }

    /**
     * A wrong code comes back here with the server's message.
     */
    override fun handleApiError(code: Int?, error: String?) {
        requireView().tvVerify.showSnack(error ?: getString(R.string.sww_error))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
        loginPresenter.detachView()
    }
}
