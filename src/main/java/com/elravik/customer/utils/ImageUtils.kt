package com.elravik.customer.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Picks a picture with the camera (request code 1) or from the gallery (request code 2).
 * The camera writes to getFile(context); a gallery pick is copied with getImagePathFromGallery.
 */
object ImageUtils {

    internal const val REQUEST_CAMERA = 1
    internal const val REQUEST_GALLERY = 2
    private const val AUTHORITY = "com.elravik.customer.fileprovider"

    fun displayImagePicker(activity: Activity) {
        showPickerDialog(activity) { intent, requestCode ->
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Starts the picker from the fragment, so the result reaches Fragment.onActivityResult.
     */
    fun displayImagePicker(fragment: Fragment) {
        showPickerDialog(fragment.requireActivity()) { intent, requestCode ->
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private fun showPickerDialog(context: Context, start: (Intent, Int) -> Unit) {
        val options = arrayOf(
            context.getString(R.string.s1_take_photo),
            context.getString(R.string.s1_choose_from_gallery)
        )
        AlertDialog.Builder(context)
            .setTitle(R.string.s1_select_photo)
            .setItems(options) { _, which ->
                if (which == 0) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context, AUTHORITY, getFile(context))
                    )
                    intent.addFlags(
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    start(intent, REQUEST_CAMERA)
                } else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    start(intent, REQUEST_GALLERY)
                }
            }
            .show()
    }

    /**
     * The file the camera writes to (files/images/camera_image.jpg).
     */
    fun getFile(context: Context): File {
        val file = File(context.filesDir, "images/camera_image.jpg")
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * Copies the picked image into files/images and returns that copy, or null if it cannot be
     * read.
     */
    fun getImagePathFromGallery(context: Context, uri: Uri): File? {
        val file = File(context.filesDir, "images/gallery_image.jpg")
        file.parentFile?.mkdirs()
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                FileOutputStream(file).use { target -> source.copyTo(target) }
            }
            file
        } catch (e: IOException) {
            null
        }
    }
}
