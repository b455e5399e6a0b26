/*
 * Pairs the e-token presenter, which loads from a string parameter map and buys by token id, with
 * a view told of results.
 */
package com.elravik.customer.ui.home.etokens

import com.elravik.customer.webservices.models.etokens.ETokensModel
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class ETokensContract {

    interface Presenter : BasePresenter<View> {

        fun eTokensApi(map: Map<String, String>)

        fun buyETokenApi(tokenId: String?)
    }

    interface View : BaseView {

        fun onApiSuccess(response: ETokensModel?)

        fun onBuyETokenApiSuccess()
    }
}
