/*
 * Declares the settings contract: the view gets a success callback, and the presenter sends a
 * language id and a notification flag.
 */
package com.elravik.customer.ui.menu.settings

import com.elravik.utilities.basearc.BasePresenter
import com.elravik.utilities.basearc.BaseView

class SettingsContract {
    interface View : BaseView{
        fun onSettingsApiSuccess()
    }

    interface Presenter : BasePresenter<View>{
        fun updateSettingsApiCall(languageId:String,notificationFlag:String)
    }
}
