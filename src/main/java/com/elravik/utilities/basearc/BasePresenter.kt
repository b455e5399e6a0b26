/*
 * Presenter contract: attach a view, later detach it.
 */
package com.elravik.utilities.basearc

interface BasePresenter<V : BaseView> {
    fun attachView(view: V)

    fun detachView()
}
