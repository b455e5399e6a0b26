/*
 * Decides how the fragment gets storage access. If access is already granted, it goes straight to
 * getStorage. If a rationale is due, it shows showStorageRationale. Otherwise it requests the
 * permission with REQUEST_GETSTORAGE, and onRequestPermissionsResult routes the answer back.
 */
package com.elravik.customer.ui.signup.entername

import android.Manifest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_GETSTORAGE = 0

internal val PERMISSION_GETSTORAGE =
    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)


fun CustomerDetailFragment.getStorageWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_GETSTORAGE)) {
        getStorage()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(
            this, *PERMISSION_GETSTORAGE
        )
    ) {
        showStorageRationale(CustomerDetailFragmentGetStoragePermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE)
    }
}

fun CustomerDetailFragment.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_GETSTORAGE -> {
            // After a denial, the settings dialog appears only when the system no longer offers a
            // rationale; a plain denial does nothing.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getStorage()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(
                    this, *PERMISSION_GETSTORAGE
                )
            ) {
                onNeverAskAgainRationale()
            }
        }
    }
}
