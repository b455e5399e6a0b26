/*
 * Guards getStorage behind the write storage and camera permissions: it runs at once if both are
 * granted, or shows a rationale first, or asks the system directly. The activity must pass its
 * permission result to onRequestPermissionsResult to resume the flow.
 */
package com.elravik.customer.ui.menu.settings.editprofile

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

// region getStorage()

internal val PERMISSION_GETSTORAGE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")

internal const val REQUEST_GETSTORAGE = 1

/**
 * Call this instead of getStorage; the rationale branch hands the activity a request object whose
 * proceed re-asks.
 */
fun EditProfileActivity.getStorageWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETSTORAGE)) {
    getStorage()
  } else if  (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGE)) {
    showStorageRationale(EditProfileActivityGetStoragePermissionRequest(this))
  } else {
    ActivityCompat.requestPermissions(this, PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE)
  }
}

/**
 * Unrelated request codes are ignored, so the activity can pass every result here.
 */
fun EditProfileActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    REQUEST_GETSTORAGE ->
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        getStorage()
      } else if  (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGE)) {
        onNeverAskAgainRationale()
      }
  }
}
// endregion
