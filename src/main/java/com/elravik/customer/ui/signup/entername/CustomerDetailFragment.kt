/*
 * Collects the customer's first and last name, email and an ID field, shows the phone number
 * passed in, and lets the user pick a profile picture. Tapping next checks the fields in order
 * and, once they all pass, hands everything to EnterNameFragment in its arguments. Picking an
 * image goes through the storage permission check in the dispatcher file, which calls back into
 * getStorage, showStorageRationale or onNeverAskAgainRationale. The chosen picture comes back
 * through onActivityResult and is kept in profileImage for the next step. As an
 * EnterNameContract.View, it also shows a loader and, on success, saves the token and profile and
 * starts HomeActivity.
 */
package com.elravik.customer.ui.signup.entername

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.ImageUtils
import com.elravik.customer.utils.PermissionUtils
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.Utils
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail
import kotlinx.android.synthetic.main.fragment_customer_detail_name.view.*
import permissions.dispatcher.PermissionRequest

class CustomerDetailFragment : Fragment(),
    EnterNameContract.View {

    /**
     * Created in onViewCreated, and because it is lateinit, a showLoader call before that throws.
     */
    private lateinit var dialogIndeterminate: DialogIndeterminate
    /**
     * Holds the phone number from the "phone_number" argument and passes it on unchanged to the
     * next fragment.
     */
    var ph_num = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_customer_detail_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialogIndeterminate = DialogIndeterminate(activity)
        ph_num = arguments?.getString("phone_number").toString()
        requireView().edph.setText(ph_num)
        requireView().edph.isActivated = false
        requireView().edph.isActivated = false

        setListeners()
    }

    private fun setListeners() {
        requireView().tvnext.setOnClickListener {
            val firstName = requireView().edtFirstName.text.toString().trim()
            val lastName = requireView().edtLastName.text.toString().trim()
            val email = requireView().edemail.text.toString().trim()
            val nationaID = requireView().edtIdCard.text.toString().trim()


            // Checks run from top to bottom and only the first failure is shown. For example, an
            // empty first name together with a bad email shows only the first-name message. The ID
            // field is never checked and may be empty.
            when {
                firstName.isEmpty() -> {
                    requireView().tvnext.showSnack(getString(R.string.first_name_empty_validation_message))
                }
                lastName.isEmpty() -> {
                    requireView().tvnext.showSnack(getString(R.string.last_name_empty_validation_message))
                }
                email.isEmpty() -> {
                    requireView().tvnext.showSnack(getString(R.string.email_empty_validation_message))
                }
                // Only a non-empty email reaches this check, so this message is about the format
                // alone.
                !AppUtils.EMAIL_FORMAT.matcher(email).matches() -> {
                    requireView().tvnext.showSnack(getString(R.string.email_valid_validation_message))
                }
                else -> {
                    requireView().edtFirstName.clearFocus()
                    requireView().edtLastName.clearFocus()
                    requireView().edemail.clearFocus()
                    requireView().edtIdCard.clearFocus()

                    val enterNameFragment: Fragment = EnterNameFragment()
                    val args = Bundle()
                    args.putString("phone_number", ph_num)
                    args.putString("firstName", firstName)
                    args.putString("lastName", lastName)
                    // "name" joins the trimmed parts with one space, so "Ana" and "Lee" give "Ana
                    // Lee".
                    args.putString("name", "$firstName $lastName")
                    args.putString("nationalID", nationaID)
                    // Empty when no picture has been picked.
                    args.putString("profilePic", profileImage)
                    args.putString("email", email)
                    enterNameFragment.arguments = args
                    // fragmentManager is null once the fragment is detached, and then no fragment
                    // is added.
                    fragmentManager?.let {
                        Utils.addFragment(it, enterNameFragment, R.id.container, CustomerDetailFragment::class.java.simpleName)
                    }
                }
            }
        }
        requireView().imageView2.setOnClickListener {
            getStorageWithPermissionCheck()
        }

        requireView().ivBack.setOnClickListener {
            // Pops every entry down to and including the one named "backstack", so the whole flow
            // pushed under that name is left in one step.
            fragmentManager?.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun apiFailure() {}

    override fun handleApiError(code: Int?, error: String?) {}

    override fun onApiSuccess(response: AppDetail?) {
        Log.e("TEST HERE", "response received")
        // Sets the shared in-memory ACCESS_TOKEN and saves the same value under ACCESS_TOKEN_KEY.
        // A null response or token gives an empty string in both places.
        ACCESS_TOKEN = response?.access_token ?: ""
        SharedPrefs.with(activity).save(ACCESS_TOKEN_KEY, response?.access_token ?: "")
        SharedPrefs.with(activity).save(PROFILE, response)
        // finishAffinity closes this activity and those below it in the task, so pressing Back in
        // HomeActivity does not return to signup.
        activity?.finishAffinity()
        startActivity(Intent(activity, HomeActivity::class.java))

    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate.show(isLoading)
    }

    /**
     * Called from the permission dispatcher once storage access is granted, either at once or
     * after the permission request.
     */
    fun getStorage() {
        ImageUtils.displayImagePicker(this@CustomerDetailFragment)
    }


    fun showStorageRationale(request: PermissionRequest) {
        PermissionUtils.showRationalDialog(
            requireView().imageView2.context,
            R.string.permission_required_to_select_image,
            request
        )
    }


    /**
     * Called when the request is denied and the system no longer offers a rationale, so the
     * permission can only be granted in the app settings.
     */
    fun onNeverAskAgainRationale() {
        PermissionUtils.showAppSettingsDialog(
            requireView().imageView2.context, R.string.permission_required_to_select_image
        )
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two-argument call resolves to the extension in the dispatcher file, not to this
        // three-argument member, and that extension handles REQUEST_GETSTORAGE results.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Absolute path of the picked picture, or empty if there is none. It is read when next is
     * tapped.
     */
    private var profileImage = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick leaves both the shown image and profileImage unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ImageUtils.REQUEST_CAMERA -> {
                    // For the camera, the image file comes from ImageUtils.getFile and not from
                    // the returned intent.
                    val file = ImageUtils.getFile(requireActivity())
                    Glide.with(requireView().imageView2.context)
                        .setDefaultRequestOptions(RequestOptions().circleCrop()).load(file)
                        .into(requireView().imageView2)
                    profileImage = file.absolutePath
                }
                ImageUtils.REQUEST_GALLERY -> {
                    if (data != null) {

                        // A gallery result without a data URI gives a null path: Glide is given
                        // null and profileImage becomes empty.
                        val filePath = if (data.data != null) {
                            ImageUtils.getImagePathFromGallery(requireActivity(), data.data!!)
                        } else {
                            null
                        }

                        Glide.with(requireView().imageView2.context)
                            .setDefaultRequestOptions(RequestOptions().circleCrop())
                            .load(filePath).into(requireView().imageView2)

                        profileImage = filePath?.absolutePath ?: ""
                    }
                }
            }
        }
    }
}
