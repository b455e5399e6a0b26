/*
 * Wraps the edit profile screen for the permission library's rationale flow, so that proceeding
 * asks for the storage and camera permissions again if the screen still exists.
 */
package com.elravik.customer.ui.menu.settings.editprofile

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

// region Activity : Runtime Permission Request

internal class EditProfileActivityGetStoragePermissionRequest(target: EditProfileActivity) : PermissionRequest {
  /**
   * Held weakly so a pending rationale doesn't keep a destroyed activity alive; if it has been
   * collected, proceed does nothing.
   */
  private val weakTarget: WeakReference<EditProfileActivity> = WeakReference(target)

  override fun proceed() {
    weakTarget.get()?.let { ActivityCompat.requestPermissions(it, PERMISSION_GETSTORAGE, REQUEST_GETSTORAGE) }
  }

  override fun cancel() {
  }
}
// endregion
