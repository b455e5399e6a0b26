/*
 * Robolectric tests that drive the customer app's drawer screens against a test backend. Most
 * tests sign in through TestApp, open HomeActivity, trigger a drawer item and then build the
 * activity that the drawer started from the intent it recorded. Assertions check two things: what
 * the screen shows (list rows, snackbars, toasts, dialogs) and the backend's own record, read back
 * through control("/control/state", post = false). Replies from the network arrive asynchronously,
 * so each check that depends on one is first awaited with waitFor on a condition, not on a fixed
 * delay.
 */
package com.elravik.customer

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.snack
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.WebViewActivity
import com.elravik.customer.ui.home.etokens.ETokensActivity
import com.elravik.customer.ui.home.support.SupportActivity
import com.elravik.customer.ui.menu.ReferralActivity
import com.elravik.customer.ui.menu.emergencyContacts.EContactsActivity
import com.elravik.customer.ui.menu.promo.PromoCodeActivity
import com.elravik.customer.ui.menu.settings.SettingsActivity
import com.elravik.customer.ui.menu.settings.editprofile.EditProfileActivity
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.CATEGORY_BRAND_ID
import com.elravik.utilities.constants.PREFS_LANGUAGE_ID
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.SERVER_URL
import com.elravik.utilities.constants.TOKEN_ID
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.webservices.models.AppDetail
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer's menu screens: promotions, e-tokens, settings, profile, support, referral, emergency contacts. */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    /**
     * Runs before every test, so each test begins from TestApp.reset() and signs in itself when
     * its screen needs a profile.
     */
    @Before
    fun setUp() = TestApp.reset()

    /** Opens HomeActivity, taps a drawer item (or a view in it) and launches the screen it starts. */
    private fun <T : Activity> fromHome(screen: Class<T>, tap: (HomeActivity) -> Unit): T {
        // setup() takes the activity through create, start and resume, so the drawer and its views
        // exist before the tap runs.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tap(home)
        // Idling the main looper runs any work the tap posted, so a startActivity issued after a
        // handler post is recorded before the intents are read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity pops recorded intents newest first; the sequence keeps popping until
        // one targets the wanted class, and the intents popped before it are discarded. If none
        // matches, the sequence ends on null and first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == screen.name }
        // The screen is built from the recorded intent, so the extras the drawer put in it reach
        // the activity; TestApp.locate receives the instance before setup runs onCreate.
        return Robolectric.buildActivity(screen, intent).also { TestApp.locate(it.get()) }.setup().get()
    }

    /**
     * Triggers the menu item by id through the NavigationView's menu, as a tap on that drawer
     * entry would, with no flags.
     */
    private fun <T : Activity> fromDrawer(screen: Class<T>, item: Int) =
        fromHome(screen) { it.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0) }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * first wait for shows(n); the !! makes an unbound row fail loudly.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Holds only when the adapter reports n items and n child views are attached, so the rows are
     * bound and not just counted.
     */
    private fun RecyclerView.shows(n: Int) = adapter?.itemCount == n && childCount == n

    /**
     * Picks, from the backend's user list, the user whose phone number matches the signed-in
     * profile; first throws if the backend has no such user.
     */
    private fun serverUser(profile: AppDetail): JsonObject = control("/control/state", post = false).getAsJsonArray("users")
        .map { it.asJsonObject }.first { it.get("phone_number").asString == profile.user!!.phone_number }

    /** The server's live codes are listed with their discount; Copy puts the code on the clipboard. */
    @Test
    fun promoCodesAreListedAndCopied() {
        TestApp.signIn()
        val promo = fromDrawer(PromoCodeActivity::class.java, R.id.nav_promotions)
        val rv = promo.findViewById<RecyclerView>(R.id.rvPromotions)
        // The lists are filled by a network reply, so the rows only exist after this wait.
        waitFor("the codes") { rv.shows(2) }
        // Each row yields a (code, description) pair, and the two pairs must come in the server's
        // order.
        assertEquals(listOf("WELCOME10" to "10% off", "FLAT5" to "5 TND off"),
            (0..1).map { rv.row(it).text(R.id.tvPromoCode) to rv.row(it).text(R.id.tvPromoDesc) })

        // Copy is tapped on the second row only, so the clipboard must hold FLAT5 and not the
        // first code.
        rv.row(1).findViewById<View>(R.id.tvCopy).click()
        val clipboard = promo.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("FLAT5", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // snack() returns the text of the snackbar being shown.
        assertEquals("Copied", promo.snack())
    }

    /** Buying an offer adds a purchased e-token on screen and on the server; selection mode alone returns it. */
    @Test
    fun eTokenIsBoughtAndSelected() {
        val profile = TestApp.signIn()
        val tokens = fromDrawer(ETokensActivity::class.java, R.id.nav_etokens)
        val offers = tokens.findViewById<RecyclerView>(R.id.rvOffers)
        val purchased = tokens.findViewById<RecyclerView>(R.id.rvPurchasedToken)
        waitFor("the offers") { offers.shows(3) }
        // Nothing has been bought yet, so the purchased list starts empty while three offers are
        // listed.
        assertEquals(0, purchased.adapter!!.itemCount)

        // Buy on the offer at position 1 opens a confirmation dialog; the purchase only happens
        // once its positive button is pressed.
        offers.row(1).findViewById<View>(R.id.tvBuy).click()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).click()
        waitFor("the purchased token") { purchased.shows(1) }
        assertEquals("25 e-tokens", purchased.row(0).text(R.id.tvQuantity))
        // The screen was opened from the drawer, not for selection, so the select button stays
        // hidden.
        assertEquals(View.GONE, tokens.findViewById<View>(R.id.tvSelectBrand).visibility)
        val userId = serverUser(profile).get("user_id").asInt
        // single demands exactly one e-token for this user on the backend, so a duplicate purchase
        // fails here as well.
        val held = control("/control/state", post = false).getAsJsonArray("etokens").map { it.asJsonObject }
            .single { it.get("user_id").asInt == userId }
        // The offer bought at position 1 must be recorded against coupon 2.
        assertEquals(2, held.get("organisation_coupon_id").asInt)

        // Selection mode is asked for with the want_selection extra and brand 8, and the screen is
        // built directly rather than from the drawer.
        val intent = Intent(TestApp.app, ETokensActivity::class.java).putExtra("want_selection", true).putExtra(CATEGORY_BRAND_ID, 8)
        val picker = Robolectric.buildActivity(ETokensActivity::class.java, intent).also { TestApp.locate(it.get()) }.setup().get()
        waitFor("the purchased token") { picker.findViewById<RecyclerView>(R.id.rvPurchasedToken).shows(1) }
        picker.findViewById<View>(R.id.tvSelectBrand).click()
        // Tapping select finishes the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result carries the purchase's organisation_coupon_user_id under TOKEN_ID, read back
        // as a Serializable and compared as a boxed Int.
        assertEquals(held.get("organisation_coupon_user_id").asInt, shadowOf(picker).resultIntent.getSerializableExtra(TOKEN_ID))
    }

    /**
     * The push switch reaches the server; legal pages open on the server's URLs; a new language is
     * saved, sent and restarts the app through MainActivity. The code ends the process (System.exit(0))
     * after starting MainActivity: a security manager turns that call into an exception the test catches.
     */
    @Test
    fun settingsChangePushAndLanguage() {
        val profile = TestApp.signIn()
        val settings = fromDrawer(SettingsActivity::class.java, R.id.nav_settings)
        // Shows the app's version name.
        assertEquals("1.1.0.3", settings.text(R.id.txtVersion))
        // Each of the four taps starts an activity; the edit-profile tap comes last, so its intent
        // is the newest one recorded.
        for (id in listOf(R.id.tvTermsConditions, R.id.tvPrivacy, R.id.tvAboutUs, R.id.tvEditProfile)) settings.findViewById<View>(id).click()
        // The newest intent is popped first, so it must be the edit-profile intent.
        assertEquals(EditProfileActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        val pages = (1..3).map { shadowOf(settings).nextStartedActivity }.reversed()  // newest first
        assertTrue(pages.all { it.component!!.className == WebViewActivity::class.java.name })
        // Once reversed, the pages come in tap order: terms, privacy, about. The trailing 1 in the
        // terms and about URLs becomes 3 after the switch to French.
        assertEquals(listOf("$SERVER_URL/pages/Customer/1", "$SERVER_URL/PPolicy", "$SERVER_URL/AboutUs/1"), pages.map { it.getStringExtra(URL_TO_LOAD) })

        settings.findViewById<View>(R.id.switchPush).click()
        // Toggling the switch sends the change; the backend then stores notifications as "0".
        waitFor("notifications off on the server") { serverUser(profile).get("notifications").asString == "0" }

        // The trap must be installed before the language tap, because the restart ends with
        // System.exit(0).
        val exit = ExitTrap()
        val previous = System.getSecurityManager()
        System.setSecurityManager(exit)
        try {
            settings.findViewById<View>(R.id.tvfr).click()
            // exit may be called on another thread; if it runs on the main thread during waitFor,
            // its SecurityException surfaces here instead.
            waitFor("the restart") { exit.status != null }
        } catch (e: SecurityException) {
            // Only the exception raised by the trap is swallowed; any other SecurityException is
            // rethrown.
            if (exit.status == null) throw e
        } finally {
            // The previous manager is restored whatever happens, so later tests run without the
            // trap.
            System.setSecurityManager(previous)
        }
        assertEquals(0, exit.status)
        // The new language is saved as id 3, applied as locale "fr" and sent to the backend as
        // "3".
        assertEquals(3, SharedPrefs.with(settings).getInt(PREFS_LANGUAGE_ID, 0))
        assertEquals("fr", LocaleManager.getLanguage(settings))
        assertEquals("3", serverUser(profile).get("language_id").asString)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart intent must carry exactly CLEAR_TASK and NEW_TASK and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)

        // Restarted in French: Home's drawer and Settings say it, and the pages Settings opens ask for it (id 3).
        val french = fromHome(SettingsActivity::class.java) {
            // The lambda checks the drawer's French title before it opens Settings, while Home is
            // still the current screen.
            val drawer = it.findViewById<NavigationView>(R.id.nav_view).menu
            assertEquals("Paramètres", drawer.findItem(R.id.nav_settings).title.toString())
            drawer.performIdentifierAction(R.id.nav_settings, 0)
        }
        assertEquals("Modifier le profil", french.text(R.id.tvEditProfile))
        // After the switch, the URLs for terms and about end in 3 instead of 1.
        for ((id, url) in listOf(R.id.tvTermsConditions to "$SERVER_URL/pages/Customer/3", R.id.tvAboutUs to "$SERVER_URL/AboutUs/3")) {
            french.findViewById<View>(id).click()
            assertEquals(url, shadowOf(french).nextStartedActivity.getStringExtra(URL_TO_LOAD))
        }
    }

    /** Lets everything but System.exit, which it records and refuses. */
    private class ExitTrap : SecurityManager() {
        /**
         * Volatile because checkExit can run on a thread other than the one polling status in
         * waitFor.
         */
        @Volatile var status: Int? = null
        /**
         * Every permission check is allowed, including the one setSecurityManager makes when the
         * finally block puts the previous manager back.
         */
        override fun checkPermission(perm: java.security.Permission?) {}
        override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
        override fun checkExit(status: Int) {
            // The status is recorded before throwing, so the catch can tell an exit apart from any
            // other SecurityException.
            this.status = status
            throw SecurityException("exit($status)")
        }
    }

    /** The drawer header opens the profile; Modify, edit and Save update the server and the saved profile. */
    @Test
    fun profileIsEdited() {
        // The first name shown afterwards, "Test", is the first word of the name passed here.
        val profile = TestApp.signIn("Test User")
        val edit = fromHome(EditProfileActivity::class.java) { it.findViewById<View>(R.id.flProfilePic).click() }
        // Child 0 of the flipper is the page that shows the profile; Modify flips to child 1,
        // where it can be edited.
        assertEquals(0, edit.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertEquals("Test", edit.text(R.id.tvFirstName))
        assertEquals("test@example.com", edit.text(R.id.tvEmail))

        edit.findViewById<View>(R.id.tvModifyButton).click()
        assertEquals(1, edit.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        // The picture: storage is asked for; once granted, the camera / gallery choice shows.
        edit.findViewById<View>(R.id.ivProfilePic).click()
        // The grant and its callback are both delivered by hand, with request code 1, since
        // nothing here answers the permission request.
        shadowOf(edit.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The chooser dialog is dismissed so the next tap starts from a clean screen.
        ShadowDialog.getLatestDialog().dismiss()
        // Storage alone is not enough: taking a photo needs the camera, so it is asked for too.
        edit.findViewById<View>(R.id.ivProfilePic).click()
        // After the second tap, the last permission request asks for both storage and camera, in
        // that order.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            shadowOf(edit).lastRequestedPermission.requestedPermissions.toList())
        edit.findViewById<EditText>(R.id.edtFirstName).setText("Amina")
        edit.findViewById<EditText>(R.id.edtLastName).setText("Ben Salah")
        edit.findViewById<View>(R.id.tvSave).click()
        // Saving finishes the activity only after the server accepts the change, so isFinishing
        // marks the end of the request.
        waitFor("the save") { edit.isFinishing }
        assertEquals(edit.getString(R.string.profile_updated_successfully), TestApp.toastText())
        // The backend stores first and last name joined by one space.
        assertEquals("Amina Ben Salah", serverUser(profile).get("name").asString)
        // The copy of the profile kept in SharedPrefs is updated too, not only the server's.
        assertEquals("Amina", SharedPrefs.with(edit).getObject(PROFILE, AppDetail::class.java).user!!.firstName)
    }

    /** The END drawer and SupportActivity (drawer "contact us") show the server's support list. */
    @Test
    fun supportListIsShown() {
        TestApp.signIn()
        val names = listOf("Call centre", "Roadside help", "Lost items", "Payments")
        // The drawer's contact-us item opens SupportActivity.
        val support = fromDrawer(SupportActivity::class.java, R.id.nav_contact_us)
        val rv = support.findViewById<RecyclerView>(R.id.rvSupportList)
        waitFor("the support list") { rv.shows(4) }
        // Once loaded, the flipper shows child 1, the list, rather than child 0.
        assertEquals(1, support.findViewById<ViewFlipper>(R.id.flipperSupport).displayedChild)
        assertEquals(names, (0..3).map { rv.row(it).text(R.id.tvServiceName) })

        // A separate HomeActivity is built directly; its END drawer must load the same four names,
        // in the same order.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
        val grid = home.findViewById<RecyclerView>(R.id.rvSupportServices)
        waitFor("the support grid") { grid.shows(4) }
        assertEquals(names, (0..3).map { grid.row(it).text(R.id.tvServiceName) })
    }

    /** Referral: Share hands the invite text to the apps the user picks. */
    @Test
    fun referralIsShared() {
        TestApp.signIn()
        val referral = fromDrawer(ReferralActivity::class.java, R.id.nav_referral)
        referral.findViewById<View>(R.id.tvShare).click()
        // Share starts a chooser, and the ACTION_SEND intent it wraps sits in EXTRA_INTENT.
        val send = shadowOf(referral).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(referral.getString(R.string.s1_referral_share_text), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Emergency contacts: a contact needs a name and phone, is listed, kept for the next visit and removed. */
    @Test
    fun emergencyContactIsAddedKeptAndRemoved() {
        TestApp.signIn()
        val first = fromDrawer(EContactsActivity::class.java, R.id.nav_emergency_contact)
        first.findViewById<EditText>(R.id.etPhone).setText("+21655000111")
        first.findViewById<View>(R.id.tvAdd).click()
        // A phone number without a name is refused with the name-empty snackbar, and nothing is
        // added.
        assertEquals(first.getString(R.string.s1_econtact_name_empty), first.snack())
        first.findViewById<EditText>(R.id.etName).setText("Sara")
        first.findViewById<View>(R.id.tvAdd).click()
        waitFor("the contact") { first.findViewById<RecyclerView>(R.id.rvContacts).shows(1) }

        // A second instance, built without the drawer, must show the contact, which proves it was
        // stored and not just kept in memory.
        val again = Robolectric.buildActivity(EContactsActivity::class.java).setup().get()
        val rv = again.findViewById<RecyclerView>(R.id.rvContacts)
        waitFor("the kept contact") { rv.shows(1) }
        assertEquals("Sara" to "+21655000111", rv.row(0).text(R.id.tvContactName) to rv.row(0).text(R.id.tvContactPhone))
        rv.row(0).findViewById<View>(R.id.tvRemove).click()
        waitFor("the empty list") { rv.adapter!!.itemCount == 0 }
        // Removing the only contact empties the list and shows the empty-state view.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tvEmpty).visibility)
    }
}
