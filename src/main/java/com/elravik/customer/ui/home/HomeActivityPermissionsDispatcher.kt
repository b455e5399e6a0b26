/*
 * Gates getStorage on the write-storage permission. If the permission is already granted, it runs
 * at once; otherwise the rationale is shown or the system is asked directly, and the result
 * callback finishes the flow.
 */
package com.elravik.customer.ui.home

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Matched in onRequestPermissionsResult to recognise the result of this request.
 */
internal const val REQUEST_GETSTORAGE = 3

internal val PERMISSION_GETSTORAGE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun HomeActivity.getStorageWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETSTORAGE)) {
    getStorage()
  } else {
    if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGE)) {
      showStorageRationale(HomeActivityGetStoragePermissionRequest(this))
    } else {
      ActivityCompat.requestPermissions(this, PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE)
    }
  }
}

fun HomeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    REQUEST_GETSTORAGE -> {
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        getStorage()
      } else {
        // Denied with no rationale offered means the user chose not to be asked again.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGE)) {
          onNeverAskAgainRationale()
        }
      }
    }
  }
}
