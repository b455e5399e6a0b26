/*
 * Shows the signed-in user's saved profile and lets them edit it and send the changes. onCreate
 * attaches the view to the presenter, loads the stored profile into both the read-only and the
 * editable views of a ViewFlipper, and wires up the buttons. Save checks the fields in order and
 * hands them to the presenter together with the chosen picture file. The presenter answers through
 * the View callbacks, and a success stores the returned profile and closes the screen. Picking a
 * picture goes through a runtime permission check first, then through onActivityResult, which
 * records the file path used by the next save.
 */
package com.elravik.customer.ui.menu.settings.editprofile

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elravik.customer.R
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.ImageUtils
import com.elravik.customer.utils.PermissionUtils
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Constants
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail
import com.elravik.utilities.showSnack
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.setRoundProfileUrl
import com.elravik.utilities.setRoundProfilePic
import com.elravik.utilities.getFormatFromDate

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.io.File
import java.util.Calendar
import java.util.Locale

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import com.elravik.utilities.constants.SERVER_URL

@RuntimePermissions
class EditProfileActivity : AppCompatActivity(), EditProfileContract.View {
    /**
     * Stays null until onCreate builds it, so showLoader uses a safe call.
     */
    private var dialogIndeterminate: DialogIndeterminate? = null
    /**
     * Attached in onCreate and detached in onDestroy, so its callbacks only reach this view while
     * the activity exists.
     */
    private val presenter = EditProfilePresenter()
    /**
     * Read once from the launching intent; onApiSuccess only uses whether it is empty.
     */
    private var extraFrom: String? = null
    /**
     * Only the year, month and day are changed by the picker; the time of day is the moment the
     * activity was created.
     */
    private var selectedDate: Calendar = Calendar.getInstance(Locale.getDefault())
    /**
     * Stays empty until a picture is taken or picked, and it is passed to the presenter as a File
     * on every save either way.
     */
    private var imagePath: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(this)
        extraFrom = intent.getStringExtra(Constants.EXTRA_FROM)
        setData()
        setListeners()
    }

    private fun setListeners() {
        // tvModifyButton calls setData before showing the edit page, which reloads the stored
        // profile over any edits not yet saved.
        tvBack.setOnClickListener { onBackPressed() }
        eddob.setOnClickListener { showDatePicker() }
        tvModifyButton.setOnClickListener {
            setData()
            viewFlipper.displayedChild = 1
        }
        tvCancel.setOnClickListener {
            viewFlipper.displayedChild = 0
        }
        ivProfilePic.setOnClickListener {
            getStorageWithPermissionCheck()
        }
        tvSave.setOnClickListener {
            // Fields are checked in this order and only the first failure is shown. Address and
            // national id are not checked, so they may be sent empty.
            val firstName = edtFirstName.text.toString().trim()
            val lastName = edtLastName.text.toString().trim()
            val email = edemail.text.toString().trim()
            val address = edaddress.text.toString().trim()
            val phone_number = edph.text.toString().trim()
            val dobStr = eddob.text.toString().trim()
            val nationalId = edtNationalId.text.toString().trim()
            if (firstName.isEmpty())
                tvSave.showSnack(getString(R.string.first_name_empty_validation_message))
            else if (lastName.isEmpty())
                tvSave.showSnack(getString(R.string.last_name_empty_validation_message))
            else if (email.isEmpty()) {
                tvSave.showSnack(getString(R.string.email_empty_validation_message))
            } else if (!AppUtils.EMAIL_FORMAT.matcher(email).matches())
                tvSave.showSnack(getString(R.string.email_valid_validation_message))
            else if (dobStr.isEmpty())
                tvSave.showSnack(getString(R.string.dob_valid_validation_message))
            else {
                // The full name is built as first and last name joined by one space, for example
                // "Ana Diaz".
                editProfileApiCall("$firstName $lastName", firstName, lastName, address, email, dobStr, nationalId)
            }
        }
    }

    private fun showDatePicker() {

        // The dialog opens on selectedDate, not on the text in eddob, so it starts on today or on
        // the last date picked here.
        val datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    selectedDate.set(Calendar.YEAR, year)
                    selectedDate.set(Calendar.MONTH, monthOfYear)
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    // Never allow a date later than one hour from now
                    val c = Calendar.getInstance()
                    c.add(Calendar.HOUR_OF_DAY, 1)

                    // For example, if the chosen day is tomorrow, selectedDate becomes a copy of
                    // now plus one hour. The field then shows today, or tomorrow when the time is
                    // within an hour of midnight.
                    if (selectedDate.time.after(c.time)) {
                        selectedDate = c.clone() as Calendar
                    }
                    setDateTimeViews()
                }, selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.setCanceledOnTouchOutside(true)
        val c = Calendar.getInstance();
        // The picker itself also stops at the current moment, so later days cannot be tapped.
        datePickerDialog.datePicker.maxDate = c.getTimeInMillis()
        datePickerDialog.show()

    }

    private fun setDateTimeViews() {
        // Only this picker writes the formatted text; setData copies the stored dob text
        // unchanged.
        eddob.setText(selectedDate.time.getFormatFromDate("dd-MMM-yyyy"))
    }

    private fun setData() {
        // The result of getObject is dereferenced without a null check, so a PROFILE entry must be
        // present before this screen opens.
        val appDetail = SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java);
        // Without a national id the screen opens on the edit page with that field unlocked. Once
        // an id is stored, the field is locked and the view page is shown first.
        if (appDetail.nationalId.isNullOrEmpty()) {
            viewFlipper.displayedChild = 1
            edtNationalId.isEnabled = true
            edtNationalId.isClickable = true
        } else {
            viewFlipper.displayedChild = 0
            edtNationalId.isEnabled = false
            edtNationalId.isClickable = false
        }
        edtFirstName.setText(appDetail.user?.firstName)
        edtLastName.setText(appDetail.user?.lastName)
        edemail.setText(appDetail.user?.email)
        eddob.setText(appDetail.user?.dob ?: "")
        edaddress.setText(appDetail.user?.address)
        edtNationalId.setText(appDetail.nationalId)
        // The code and number are joined with a space; a missing part is formatted as the text
        // "null".
        edph.setText(String.format("%s %s", appDetail.user?.phone_code, appDetail.user?.phone_number))
        // The image name is added after the server's images path and loaded into both avatar
        // views.
        appDetail.profile_pic.let {
            if (!it.isNullOrEmpty()) {
                ivProfilePic.setRoundProfileUrl("$SERVER_URL/images/" + appDetail.profile_pic)
                ivProfilePic1.setRoundProfileUrl("$SERVER_URL/images/" + appDetail.profile_pic)
            }
        }
        tvFirstName.text = appDetail.user?.firstName
        tvLastName.text = appDetail.user?.lastName
        tvPhone.text = appDetail.user?.phone_number.toString()
        tvEmail.text = appDetail.user?.email
        tvDOB.text = appDetail.user?.dob ?: ""
        tvHomeAddres.text = appDetail.user?.address
        tvNationalId.text = appDetail.nationalId

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private fun editProfileApiCall(name: String, firstName: String, lastName: String, address: String, email: String, dobStr: String, nationalId: String) {
        // When offline, nothing is sent and the error appears on rootView.
        if (CheckNetworkConnection.isOnline(this)) {
            presenter.updateProfileApiCall(name, firstName, lastName, address, email, dobStr, nationalId, File(imagePath));
        } else {
            CheckNetworkConnection.showNetworkError(rootView)
        }
    }

    /**
     * The Toast is shown before either navigation path.
     */
    override fun onApiSuccess(response: AppDetail?) {
        Toast.makeText(this, getString(R.string.profile_updated_successfully), Toast.LENGTH_LONG).show()
        // A non-empty extraFrom clears this task and starts HomeActivity; otherwise the activity
        // just closes. Both paths first save the response as PROFILE, so the next setData reads
        // the updated profile.
        if (!extraFrom.isNullOrEmpty()) {
            response.let { SharedPrefs.with(this).save(PROFILE, it) }
            // finishAffinity runs before startActivity, so HomeActivity starts without this
            // activity or the ones below it in the task.
            finishAffinity()
            startActivity(Intent(this, HomeActivity::class.java))
        } else {
            response.let { SharedPrefs.with(this).save(PROFILE, it) }
            finish()

        }

    }

    override fun showLoader(isLoading: Boolean) {
        // Called by the presenter both to show the dialog and to hide it, based on the flag.
        dialogIndeterminate?.show(isLoading)

    }

    override fun apiFailure() {
        rootView.showSWWerror()
    }

    override fun handleApiError(code: Int?, error: String?) {
        // An unauthorized code logs the user out; any other error shows its message, or an empty
        // snack when there is none.
        if (code == StatusCode.UNAUTHORIZED) {
            AppUtils.logout(this)
        } else rootView.showSnack(error ?: "")
    }

    @NeedsPermission(WRITE_EXTERNAL_STORAGE, CAMERA)
    fun getStorage() {
        ImageUtils.displayImagePicker(this)
    }

    @OnShowRationale(WRITE_EXTERNAL_STORAGE, CAMERA)
    fun showStorageRationale(request: PermissionRequest) {
        with(ivProfilePic) {
            PermissionUtils.showRationalDialog(this.context, R.string.permission_required_to_select_image, request)
        }
    }

    @OnNeverAskAgain(WRITE_EXTERNAL_STORAGE, CAMERA)
    fun onNeverAskAgainRationale() {
        with(ivProfilePic) { PermissionUtils.showAppSettingsDialog(this.context, R.string.permission_required_to_select_image) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the PermissionsDispatcher handler so that getStorage or one of the
        // rationale callbacks runs.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave imagePath and the avatar as they were.
        if (resultCode == Activity.RESULT_OK) {
            // 1: picture taken with the camera, 2: picture picked from the gallery
            when (requestCode) {
                ImageUtils.REQUEST_CAMERA -> {
                    // The camera result carries no image; the picture is read from the file
                    // ImageUtils.getFile returns.
                    val imgFile = ImageUtils.getFile(this)
                    ivProfilePic.setRoundProfilePic(imgFile)
                    imagePath = imgFile.absolutePath
                }
                ImageUtils.REQUEST_GALLERY -> {
                    data?.let {
                        val selectedImageUri = it.data
                        var imgFile: File? = null
                        if (selectedImageUri != null)
                            // If the result has no URI, imgFile stays null and imagePath is
                            // cleared, so the next save sends no chosen picture.
                            imgFile = ImageUtils.getImagePathFromGallery(this, selectedImageUri)
                        ivProfilePic.setRoundProfilePic(imgFile);
                        imagePath = imgFile?.absolutePath ?: ""
                    }
                }
            }
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the one LocaleManager.setLocale returns before any
        // resources load, so strings come through that context.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
