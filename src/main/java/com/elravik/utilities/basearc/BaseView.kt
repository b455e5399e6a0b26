package com.elravik.utilities.basearc

/**
 * Members every screen's contract view shares. handleApiError receives the body or error-body
 * statusCode and msg.
 */
interface BaseView {
    fun showLoader(isLoading: Boolean)

    fun apiFailure()

    fun handleApiError(code: Int?, error: String?)
}
