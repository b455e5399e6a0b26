/*
 * Payment choice screen. It reads the brand id and the current payment type from the intent and
 * checks the matching radio button. When a brand id is given, it asks PaymentsPresenter for that
 * brand's payment details to show the e-token total. Cash and card clicks set paymentType
 * directly, while the e-token button opens ETokensActivity and switches to e-token only when a
 * token id comes back. Leaving by back or Done builds the result in onBackPressed.
 */
package com.elravik.customer.ui.menu.payments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elravik.customer.R
import com.elravik.customer.ui.home.etokens.ETokensActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.webservices.models.paymentdetails.PaymentDetail
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.PaymentType
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.CARD_ID
import com.elravik.utilities.constants.CATEGORY_BRAND_ID
import com.elravik.utilities.constants.PAYMENT_TYPE
import com.elravik.utilities.constants.TOKEN_ID
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack

/**
 * Lets the user pick cash, card or an e-token for the booking. It always returns RESULT_OK with
 * PAYMENT_TYPE and CARD_ID (there are no saved cards, so CARD_ID is ""), plus TOKEN_ID when an
 * e-token was picked; on RESULT_CANCELED the booking screen falls back to cash.
 */
class PaymentsActivity : AppCompatActivity(), PaymentsContract.View {

    private val presenter = PaymentsPresenter()
    /**
     * Request code checked in onActivityResult to recognise the e-token picker's result.
     */
    private val RQ_ETOKEN = 401
    private var dialogIndeterminate: DialogIndeterminate? = null

    /**
     * Null when the intent has no Int under CATEGORY_BRAND_ID; then no details are fetched and the
     * e-token picker gets no brand filter.
     */
    private var categoryBrandId: Int? = null
    private var paymentType: String = PaymentType.CASH
    private var tokenId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(this)

        // as? Int turns a missing or non-Int extra into null instead of throwing.
        categoryBrandId = intent.getSerializableExtra(CATEGORY_BRAND_ID) as? Int
        paymentType = intent.getStringExtra(PAYMENT_TYPE) ?: PaymentType.CASH
        showPaymentType()
        setListeners()

        // The details request needs a brand id; without one, the e-token total is never set by
        // this screen.
        if (categoryBrandId != null) {
            if (CheckNetworkConnection.isOnline(this)) {
                presenter.paymentDetails(categoryBrandId.toString())
            } else {
                CheckNetworkConnection.showNetworkError(findViewById(R.id.rootView))
            }
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun setListeners() {
        findViewById<View>(R.id.ivBack)?.setOnClickListener { onBackPressed() }
        // Done and back share onBackPressed, so both return the current choice as RESULT_OK.
        findViewById<View>(R.id.tvDone)?.setOnClickListener { onBackPressed() }
        findViewById<RadioButton>(R.id.rbCash)?.setOnClickListener { paymentType = PaymentType.CASH }
        findViewById<RadioButton>(R.id.rbCard)?.setOnClickListener { paymentType = PaymentType.CARD }
        findViewById<RadioButton>(R.id.rbEToken)?.setOnClickListener { selectEToken() }
    }

    /**
     * Any value other than CARD or E_TOKEN, such as an unknown string from the intent, checks cash
     * without changing paymentType.
     */
    private fun showPaymentType() {
        val id = when (paymentType) {
            PaymentType.CARD -> R.id.rbCard
            PaymentType.E_TOKEN -> R.id.rbEToken
            else -> R.id.rbCash
        }
        findViewById<RadioButton>(id)?.isChecked = true
    }

    /**
     * The e-token itself is picked on the e-tokens screen, limited to this brand.
     */
    private fun selectEToken() {
        val intent = Intent(this, ETokensActivity::class.java)
        intent.putExtra("want_selection", true)
        categoryBrandId?.let { intent.putExtra(CATEGORY_BRAND_ID, it) }
        startActivityForResult(intent, RQ_ETOKEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RQ_ETOKEN) {
            // A result without an Int TOKEN_ID, for example a cancelled picker, leaves tokenId and
            // paymentType as they were.
            val pickedTokenId = data?.getSerializableExtra(TOKEN_ID) as? Int
            if (resultCode == RESULT_OK && pickedTokenId != null) {
                tokenId = pickedTokenId
                paymentType = PaymentType.E_TOKEN
            }
            // Without a picked e-token the previous choice stays checked.
            showPaymentType()
        }
    }

    override fun onBackPressed() {
        val data = Intent()
        data.putExtra(PAYMENT_TYPE, paymentType)
        data.putExtra(CARD_ID, "")
        // TOKEN_ID is added only when e-token is selected and a token was picked here. If E_TOKEN
        // came in through the intent and nothing new was picked, no TOKEN_ID is returned.
        if (paymentType == PaymentType.E_TOKEN && tokenId != null) {
            data.putExtra(TOKEN_ID, tokenId)
        }
        // setResult has to run before super.onBackPressed, which finishes the activity.
        setResult(RESULT_OK, data)
        super.onBackPressed()
    }

    override fun onApiSuccess(response: PaymentDetail?) {
        // A null response or a null etoken_sum shows 0 in the formatted text.
        findViewById<TextView>(R.id.tvETokenSum)?.text =
            getString(R.string.s3_etokens_available, response?.etoken_sum ?: 0)
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
        showSWWerror(findViewById<View>(R.id.rootView))
    }

    override fun handleApiError(code: Int?, error: String?) {
        // UNAUTHORIZED logs the user out; any other code shows the message as a snackbar on the
        // root view.
        if (code == StatusCode.UNAUTHORIZED) AppUtils.logout(this)
        else showSnack(findViewById<View>(R.id.rootView), error.toString())
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
