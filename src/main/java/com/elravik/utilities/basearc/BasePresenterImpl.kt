package com.elravik.utilities.basearc

/**
 * Holds the attached view. It is null before attachView and after detachView, so callbacks that
 * arrive late go nowhere. Readable both as the field `view` and through getView().
 */
open class BasePresenterImpl<V : BaseView> : BasePresenter<V> {

    @JvmField
    var view: V? = null

    fun getView(): V? = view

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }
}
