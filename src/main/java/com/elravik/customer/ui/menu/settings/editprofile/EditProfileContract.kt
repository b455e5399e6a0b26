/*
 * Defines the contract between the edit profile screen and its presenter: the view starts a
 * profile update, and the presenter reports the returned app details back.
 */
package com.elravik.customer.ui.menu.settings.editprofile

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView
import com.elravik.utilities.webservices.models.AppDetail

import java.io.File

class EditProfileContract {

    interface View : BaseView {
        fun onApiSuccess(response: AppDetail?)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * All arguments may be null, and the picture is sent only when given.
         */
        fun updateProfileApiCall(
            name: String?,
            firstName: String?,
            lastName: String?,
            address: String?,
            email: String?,
            dob: String?,
            nationalId: String?,
            profilePicFile: File?
        )
    }
}
