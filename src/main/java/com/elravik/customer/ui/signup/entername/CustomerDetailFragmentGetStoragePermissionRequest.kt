/*
 * Holds only a weak reference to CustomerDetailFragment, so a pending rationale dialog does not
 * keep the fragment alive. proceed asks for storage permission again only if the fragment still
 * exists.
 */
package com.elravik.customer.ui.signup.entername

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class CustomerDetailFragmentGetStoragePermissionRequest(target: CustomerDetailFragment) :
    PermissionRequest {

    private val weakTarget: WeakReference<CustomerDetailFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE)
    }

    override fun cancel() {
    }
}
