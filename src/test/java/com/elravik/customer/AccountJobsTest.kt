package com.elravik.customer

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.elravik.customer.TestApp.app
import com.elravik.customer.TestApp.click
import com.elravik.customer.TestApp.control
import com.elravik.customer.TestApp.text
import com.elravik.customer.TestApp.waitFor
import com.elravik.customer.ui.home.HomeActivity
import com.elravik.customer.ui.home.WebViewActivity
import com.elravik.customer.ui.menu.settings.SettingsActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.ui.signup.TermConditionFragment
import com.elravik.customer.ui.signup.WebViewFragment
import com.elravik.customer.ui.tutorial.TutorialActivity
import com.elravik.customer.webservices.RestClient
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.constants.ACCESS_TOKEN_KEY
import com.elravik.utilities.constants.IS_FIRST_LAUNCH
import com.elravik.utilities.constants.LANGUAGE_CHANGED
import com.elravik.utilities.constants.PREFS_LANGUAGE_ID
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.webservices.models.AppDetail
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.Permission
import java.time.Duration

/** The account jobs: language, legal pages, terms, sign-out, session expiry, tutorial. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before
    fun setUp() = TestApp.reset()

    private val launched get() = shadowOf(RuntimeEnvironment.getApplication())

    private val started = ArrayList<String>()

    /** Whether [cls] has been started (the started screens are collected as they come). */
    private fun started(cls: Class<*>): Boolean {
        while (true) started.add(launched.nextStartedActivity?.component?.className ?: break)
        return cls.name in started
    }

    private fun serverUser(phone: String?): JsonObject = control("/control/state", post = false)
        .getAsJsonArray("users").map { it.asJsonObject }.first { it.get("phone_number").asString == phone }

    private fun savedProfile(): AppDetail? = SharedPrefs.with(app).getObject(PROFILE, AppDetail::class.java)

    /** The alerts shown so far that say [text] (loaders are dialogs too). */
    private fun alerts(text: String): List<AlertDialog> = ShadowDialog.getShownDialogs()
        .filterIsInstance<AlertDialog>().filter { it.findViewById<TextView>(android.R.id.message)?.text == text }

    /** Runs [action], turning the app's System.exit into an exception; gives the exit status asked for. */
    private fun exitStatusOf(action: () -> Unit): Int? {
        var status: Int? = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(code: Int) { status = code; throw SecurityException("exit($code)") }
        })
        try { action() } catch (e: Exception) { if (status == null) throw e } finally { System.setSecurityManager(previous) }
        return status
    }

    /**
     * The restarted sign-in screen says [loginTitle]; the terms page it opens asks for [languageId] and
     * is titled [terms], as is the page the stand-in serves; once signed in, Home's drawer and Settings
     * show [navSettings] and [editProfile].
     */
    private fun assertAppSays(signIn: SignupActivity, languageId: Int, loginTitle: String, terms: String,
                              navSettings: String, editProfile: String) {
        assertEquals(loginTitle, signIn.text(R.id.tvLoginTitle))
        signIn.findViewById<View>(R.id.tvTermsConditions).click()
        val page = Robolectric.buildActivity(WebViewActivity::class.java, launched.nextStartedActivity).setup().get()
        assertEquals(terms, page.text(R.id.tvTitle))
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("${TestApp.backend.url}/pages/Customer/$languageId", url)
        val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
        assertTrue(body.contains("<h1>$terms</h1>"))
        TestApp.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(navSettings, home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_settings).title.toString())
        assertEquals(editProfile, Robolectric.buildActivity(SettingsActivity::class.java).setup().get().text(R.id.tvEditProfile))
    }

    /** French picked on the sign-in screen is saved and the app restarts through MainActivity in French. */
    @Test
    fun languageChosenBeforeSignInRestartsTheApp() {
        val signIn = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val exit = exitStatusOf {
            signIn.findViewById<Spinner>(R.id.spinnerLanguages).setSelection(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(0, exit)
        assertEquals(3, SharedPrefs.with(app).getInt(PREFS_LANGUAGE_ID, 0))
        assertTrue(SharedPrefs.with(app).getBoolean(LANGUAGE_CHANGED, false))
        val restart = launched.nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        val again = Robolectric.buildActivity(SignupActivity::class.java, launched.nextStartedActivity).setup().get()
        assertEquals("fr", again.resources.configuration.locales[0].language)
        // What the app shows is French: sign-in, the terms page it opens, then Home's drawer and Settings.
        assertAppSays(again, 3, "Saisissez votre numéro de téléphone", "Conditions générales", "Paramètres", "Modifier le profil")
    }

    /** The terms link opens the server's terms page in the app language; its links stay in the page only on the server. */
    @Test
    fun termsOpenFromSignIn() {
        val signIn = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        signIn.findViewById<View>(R.id.tvTermsConditions).click()
        val intent = launched.nextStartedActivity
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(signIn.getString(R.string.terms_and_conditions), page.text(R.id.tvTitle))
        val web = page.findViewById<WebView>(R.id.webView)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("${TestApp.backend.url}/pages/Customer/1", url)
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code()) }

        @Suppress("DEPRECATION")
        val client = shadowOf(web).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(web, "${TestApp.backend.url}/PPolicy"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/help"))
        val outside = launched.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/help", outside.dataString)

        page.findViewById<View>(R.id.tvBack).click()
        assertTrue(page.isFinishing)

        // Arabic chosen on sign-in: the restarted screen is mirrored and Arabic, and so is the terms page it opens.
        assertEquals(0, exitStatusOf {
            signIn.findViewById<Spinner>(R.id.spinnerLanguages).setSelection(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        })
        Robolectric.buildActivity(MainActivity::class.java, launched.nextStartedActivity).setup()
        val arabic = Robolectric.buildActivity(SignupActivity::class.java, launched.nextStartedActivity).setup().get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        assertAppSays(arabic, 2, "أدخل رقم هاتفك", "الشروط والأحكام", "الإعدادات", "تعديل الملف الشخصي")
    }

    /** A signed-in user with outdated terms is asked (again after Back) to accept them; accepting is saved on the server. */
    @Test
    fun signedInUserAcceptsUpdatedTerms() {
        val phone = TestApp.signIn("Terms User").user?.phone_number
        val outdated = RestClient.get().acceptTermCondition(hashMapOf("termsAccepted" to
            RequestBody.create(MediaType.parse("text/plain"), "0"))).execute().body()!!.result
        SharedPrefs.with(app).save(PROFILE, outdated)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val question = home.getString(R.string.alert_agree_term_condition)
        alerts(question).single().getButton(DialogInterface.BUTTON_POSITIVE).click()
        fun terms() = home.supportFragmentManager.fragments.firstOrNull { it is TermConditionFragment }?.view
        terms()!!.findViewById<View>(R.id.tvBack).click() // leaving without accepting asks again
        assertNull(terms())
        alerts(question).last().getButton(DialogInterface.BUTTON_POSITIVE).click()
        // A link in the terms that no installed app opens is dropped.
        val inline = terms()!!.findViewById<WebView>(R.id.webViewTerms)
        shadowOf(app as Application).checkActivities(true)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(inline).webViewClient.shouldOverrideUrlLoading(inline, "mailto:help@example.com"))
        shadowOf(app as Application).checkActivities(false)
        // The full terms page, left while it still loads, takes its late finish quietly.
        terms()!!.findViewById<View>(R.id.txtTermsCondition).click()
        val full = home.supportFragmentManager.fragments.last { it is WebViewFragment }.requireView()
        val page = full.findViewById<WebView>(R.id.webView)
        full.findViewById<View>(R.id.tvBack).click()
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        terms()!!.findViewById<View>(R.id.chkAccept).click()
        terms()!!.findViewById<View>(R.id.txtAgreeAndSave).click()

        waitFor("the terms screen to close") { terms() == null }
        assertEquals("1", serverUser(phone).get("termsAccepted").asString)
        assertEquals("1", savedProfile()?.user?.termsAccepted)
        assertEquals(2, alerts(question).size)
    }

    /** Sign-out from the drawer ends the session on the server, wipes the device and opens sign-in. */
    @Test
    fun signOutFromTheDrawer() {
        TestApp.signIn("Leaving User")
        val token = SharedPrefs.with(app).getString(ACCESS_TOKEN_KEY, "")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_sign_out, 0)
        alerts(home.getString(R.string.logout_confirmation)).single().getButton(DialogInterface.BUTTON_POSITIVE).click()

        waitFor("the sign-in screen") { started(SignupActivity::class.java) }
        assertEquals("", SharedPrefs.with(app).getString(ACCESS_TOKEN_KEY, ""))
        assertNull(savedProfile())
        val sessions = control("/control/state", post = false).getAsJsonArray("sessions")
        assertTrue(sessions.none { it.asJsonObject.get("access_token").asString == token })
    }

    /** A session the server no longer knows signs the user out with the session-expired message. */
    @Test
    fun expiredSessionSignsOut() {
        TestApp.signIn("Expired User")
        RestClient.get().logout().execute() // the session ends elsewhere
        Robolectric.buildActivity(HomeActivity::class.java).setup()

        waitFor("the sign-in screen") { started(SignupActivity::class.java) }
        assertEquals(app.getString(R.string.session_expired_please_login_again), TestApp.toastText())
        assertEquals("", SharedPrefs.with(app).getString(ACCESS_TOKEN_KEY, ""))
        assertNull(savedProfile())
    }

    /** The first launch shows the three-page tutorial on top of sign-in, and only once. */
    @Test
    fun firstLaunchShowsTheTutorial() {
        SharedPrefs.with(app).save(IS_FIRST_LAUNCH, null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val top = launched.nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, top.component?.className)
        assertEquals(SignupActivity::class.java.name, launched.nextStartedActivity.component?.className)

        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, top).setup().get()
        assertEquals(3, tutorial.findViewById<ViewPager>(R.id.vpTutorial).adapter!!.count)
        assertFalse(SharedPrefs.with(app).getBoolean(IS_FIRST_LAUNCH, true))
    }
}
