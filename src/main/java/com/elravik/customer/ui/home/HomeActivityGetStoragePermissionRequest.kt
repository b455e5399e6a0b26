/*
 * Holds a weak reference to the home activity and, when proceed is called after the storage
 * rationale, asks the system for the write-storage permission.
 */
package com.elravik.customer.ui.home

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class HomeActivityGetStoragePermissionRequest(target: HomeActivity) : PermissionRequest {

  private val weakTarget: WeakReference<HomeActivity> = WeakReference(target)

  override fun proceed() {
    // Returns without requesting if the activity has already been garbage collected.
    val target = weakTarget.get() ?: return
    ActivityCompat.requestPermissions(target, PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE)
  }

  override fun cancel() {
  }
}
