/*
 * Pairs a place search presenter, which takes an app id, app code and query, with a view that
 * receives the PlaceModel or null.
 */
package com.elravik.customer.ui.home.dropofflocation.placesearch

import com.elravik.customer.webservices.models.placessearch.PlaceModel
import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class PlacesContract {

    interface Presenter : BasePresenter<View> {

        fun places(appId: String, appcode: String, query: String)
    }

    interface View : BaseView {
        fun onApiSuccess(response: PlaceModel?)
    }
}
