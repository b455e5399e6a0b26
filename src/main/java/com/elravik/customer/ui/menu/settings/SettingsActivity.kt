/*
 * Settings screen that lets the user pick the app language (through a spinner or three radio
 * options) and toggle push notifications, sending both values to the server through
 * SettingsPresenter. A language choice is written to SharedPrefs as its id (list position plus
 * one) before the API confirms it. onSettingsApiSuccess then restarts the app under the new
 * locale, while apiFailure and handleApiError write back the confirmed id and rebuild the spinner.
 * tempLanguagePosition holds the pending choice between the request and its callback, and
 * selectedLanguagePosition holds the confirmed one.
 */
package com.elravik.customer.ui.menu.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.elravik.customer.MainActivity
import com.elravik.customer.R
import com.elravik.customer.ui.home.WebViewActivity
import com.elravik.customer.ui.menu.settings.editprofile.EditProfileActivity
import com.elravik.customer.utils.AppUtils
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.getLanguage
import com.elravik.utilities.getLanguageId
import com.elravik.utilities.showSWWerror
import com.elravik.utilities.showSnack
import com.elravik.utilities.constants.LANGUAGE_CHANGED
import com.elravik.utilities.constants.PREFS_LANGUAGE_ID
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.TITLE
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.webservices.models.AppDetail

import kotlinx.android.synthetic.main.activity_settings.*
import com.elravik.utilities.constants.SERVER_URL

/**
 * Screen to change settings like language and notifications
 */

class SettingsActivity : AppCompatActivity(), View.OnClickListener, SettingsContract.View {

    /**
     * Display names from R.array.languages; spinner positions are assumed to match language ids
     * minus one.
     */
    private var languages: Array<String>? = null
    private var languagesAdapter: ArrayAdapter<String>? = null
    /**
     * Position of the language the screen runs in; written back to prefs as position plus one when
     * a request fails.
     */
    private var selectedLanguagePosition: Int = 0
    private var presenter = SettingsPresenter()
    private var dialogIndeterminate: DialogIndeterminate? = null
    /**
     * Position sent by the latest update call, read in onSettingsApiSuccess to decide whether a
     * restart is needed.
     */
    private var tempLanguagePosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        presenter.attachView(this)
        setListener()
        setLanguageAdapter()
        dialogIndeterminate = DialogIndeterminate(this)
        // The switch mirrors the stored profile, where the string "1" means enabled and any other
        // value shows it off.
        switchPush.isChecked = (SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java).notifications == "1")

        // Radio options map to positions English 0, Arabic 1 and French 2, the same order
        // setLanguageAdapter uses, and only the checked one is marked selected.
        radioLangselect.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.tvEn -> {
                    tvAR.isSelected = false
                    tvfr.isSelected = false
                    tvEn.isSelected = true
                    updateLang(0)
                }
                R.id.tvfr -> {
                    tvAR.isSelected = false
                    tvfr.isSelected = true
                    tvEn.isSelected = false
                    updateLang(2)
                }
                R.id.tvAR -> {
                    tvAR.isSelected = true
                    tvfr.isSelected = false
                    tvEn.isSelected = false
                    updateLang(1)
                }
            }
        }

        // Falls back to "1.0.0" when the package reports no version name.
        txtVersion.text = this.getAppVersion() ?: "1.0.0"

    }

    //To get the installed app version name
    private fun getAppVersion(): String? {
        return packageManager.getPackageInfo(packageName, 0).versionName
    }

    /**
     * Calls the API only when the choice differs from the current locale, so picking the current
     * language does nothing. For example, pos 2 stores and sends id "3" together with the switch
     * state "1" or "0".
     */
    private fun updateLang(pos: Int) {
        tempLanguagePosition = pos
        val langGetTag = LocaleManager.getLanguage(this)
        if (langGetTag != getLanguage(pos + 1)) {
            SharedPrefs.get().save(PREFS_LANGUAGE_ID, pos + 1)
            SharedPrefs.get().save(LANGUAGE_CHANGED, true)
            presenter.updateSettingsApiCall((pos + 1).toString(), if (switchPush.isChecked) "1" else "0")
        }
    }

    private fun setListener() {
        tvBack.setOnClickListener { onBackPressed() }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        tvEditProfile.setOnClickListener(this)
        tvTermsConditions.setOnClickListener(this)
        tvPrivacy.setOnClickListener(this)
        tvAboutUs.setOnClickListener(this)

        // Re-sends the stored language id with the new switch value. The id is turned back into a
        // position (id 3 gives 2, id 0 stays 0), so onSettingsApiSuccess compares the locale with
        // that same language.
        switchPush.setOnClickListener {
            tempLanguagePosition = SharedPrefs.get().getInt(PREFS_LANGUAGE_ID, 0)
            if (tempLanguagePosition > 0) tempLanguagePosition -= 1
            presenter.updateSettingsApiCall(SharedPrefs.get().getInt(PREFS_LANGUAGE_ID, 0).toString(), if (switchPush.isChecked) "1" else "0")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvEditProfile -> startActivity(Intent(this, EditProfileActivity::class.java))
            R.id.tvTermsConditions -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra(TITLE, getString(R.string.terms_and_conditions_caps))
                // The terms page path ends with the numeric id of the current locale, while the
                // privacy page below takes no language suffix.
                intent.putExtra(URL_TO_LOAD, "$SERVER_URL/pages/Customer/" + getLanguageId(LocaleManager.getLanguage(this)))
                startActivity(intent)
            }
            R.id.tvPrivacy -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra(TITLE, getString(R.string.privacy))
                intent.putExtra(URL_TO_LOAD, "$SERVER_URL/PPolicy")
                startActivity(intent)
            }
            R.id.tvAboutUs -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra(TITLE, getString(R.string.about_us))
                intent.putExtra(URL_TO_LOAD, "$SERVER_URL/AboutUs/" + getLanguageId(LocaleManager.getLanguage(this)))
                startActivity(intent)
            }
        }
    }

    //Set the Language adapter according to language selected among English,Arabic and French
    private fun setLanguageAdapter() {
        // Rebuilt on every call, including after a failed update, so the spinner and the
        // highlights return to the current locale.
        languages = resources.getStringArray(R.array.languages)
        languagesAdapter = ArrayAdapter(this, R.layout.layout_spinner_languages, languages!!)
        languagesAdapter?.setDropDownViewResource(R.layout.item_languages)
        spinnerLanguages.adapter = languagesAdapter

        val langGetTag = LocaleManager.getLanguage(this)
        // A locale whose id is 2 gives position 1.
        selectedLanguagePosition = langGetTag?.let { getLanguageId(it).minus(1) }!!
        spinnerLanguages.setSelection(langGetTag?.let { getLanguageId(it).minus(1) }!!)

        spinnerLanguages.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            // Same flow as updateLang, triggered by spinner selections.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                tempLanguagePosition = position
                val langGetTag = LocaleManager.getLanguage(this@SettingsActivity)
                if (langGetTag != getLanguage(position + 1)) {
                    SharedPrefs.get().save(PREFS_LANGUAGE_ID, position + 1)
                    SharedPrefs.get().save(LANGUAGE_CHANGED, true)
                    presenter.updateSettingsApiCall((position + 1).toString(), if (switchPush.isChecked) "1" else "0")
                }
            }
        }
        // Highlights the option for the current locale; a position outside 0 to 2 leaves all three
        // unchanged.
        when (selectedLanguagePosition) {
            0 -> {
                tvEn.isSelected = true
                tvfr.isSelected = false
                tvAR.isSelected = false
            }
            1 -> {
                tvAR.isSelected = true
                tvEn.isSelected = false
                tvfr.isSelected = false
            }
            2 -> {
                tvfr.isSelected = true
                tvEn.isSelected = false
                tvAR.isSelected = false
            }
        }

    }

    /**
     * Saves the new locale, then starts MainActivity as the root of a fresh task that replaces
     * this one, with "hold" set to false. With restartProcess true, the process exits right after
     * startActivity. Returns true either way.
     */
    private fun setNewLocale(language: String, restartProcess: Boolean): Boolean {
        LocaleManager.setNewLocale(this, language)
        val intent = Intent(this@SettingsActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("hold", false)
        startActivity(intent)
        if (restartProcess) {
            System.exit(0)
        }
        return true
    }

    /**
     * Restarts only when the requested language differs from the running locale, so a
     * notification-only change leaves the screen as it is.
     */
    override fun onSettingsApiSuccess() {
        if (LocaleManager.getLanguage(this) != getLanguage(tempLanguagePosition + 1)) {
            selectedLanguagePosition = tempLanguagePosition
            setNewLocale(getLanguage(selectedLanguagePosition + 1), true)
        }
    }

    override fun showLoader(isLoading: Boolean) {
        dialogIndeterminate?.show(isLoading)
    }

    /**
     * Overwrites the language id saved before the call with the confirmed one and rebuilds the
     * spinner, so the UI matches it again.
     */
    override fun apiFailure() {
        showSWWerror(findViewById(R.id.rootView))
        SharedPrefs.get().save(PREFS_LANGUAGE_ID, selectedLanguagePosition + 1)
        setLanguageAdapter()
    }

    /**
     * An UNAUTHORIZED code logs the user out. Any other error shows its message (empty if there is
     * none) and rolls back the language id as apiFailure does.
     */
    override fun handleApiError(code: Int?, error: String?) {
        if (code != null && code == StatusCode.UNAUTHORIZED) {
            AppUtils.logout(this@SettingsActivity)
        } else {
            showSnack(findViewById(R.id.rootView), error ?: "")
            SharedPrefs.get().save(PREFS_LANGUAGE_ID, selectedLanguagePosition + 1)
            setLanguageAdapter()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is replaced with the one LocaleManager.setLocale returns before the
        // activity uses it.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
}
