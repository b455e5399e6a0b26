/*
 * Runs the customer home screen, which combines a HERE map, a drawer menu and a ServicesFragment
 * stacked in R.id.container under the back-stack name "backstack". onCreate attaches the presenter
 * and starts the socket, Firebase and remote-config fetch, asks for location permission, adds the
 * services fragment and starts the map engine. Once the engine is ready, onMapready gets the last
 * location, centers the map, reports location and push token through presenter.updateDataApi and
 * saves a reverse-geocoded address. showMarker places markers and sends a RoutePlan to the
 * presenter, which answers through polyLine. hidepoly clears the route and markers, and
 * openNewServices resets the booking.
 */
package com.elravik.customer.ui.home

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.MapSettings
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapObject
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.elravik.customer.R
import com.elravik.customer.ui.home.processingrequest.ProcessingRequestFragment
import com.elravik.customer.ui.home.etokens.ETokensActivity
import com.elravik.customer.ui.home.services.ServicesFragment
import com.elravik.customer.ui.home.support.SupportActivity
import com.elravik.customer.ui.menu.ReferralActivity
import com.elravik.customer.ui.menu.bookings.BookingsActivity
import com.elravik.customer.ui.menu.emergencyContacts.EContactsActivity
import com.elravik.customer.ui.menu.promo.PromoCodeActivity
import com.elravik.customer.ui.menu.settings.SettingsActivity
import com.elravik.customer.ui.menu.settings.editprofile.EditProfileActivity
import com.elravik.customer.ui.signup.SignupActivity
import com.elravik.customer.ui.signup.TermConditionFragment
import com.elravik.customer.ui.signup.WebViewFragment
import com.elravik.customer.utils.AppUtils
import com.elravik.customer.utils.CustomerGradientTextView
import com.elravik.customer.utils.ForceUpdateChecker
import com.elravik.customer.utils.GridSpacingItemDecoration
import com.elravik.customer.webservices.models.ServiceRequestModel
import com.elravik.customer.webservices.models.homeapi.ServiceDetails
import com.elravik.utilities.AppSocket
import com.elravik.utilities.CheckNetworkConnection
import com.elravik.utilities.Constants
import com.elravik.utilities.DialogIndeterminate
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.Logger
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.StatusCode
import com.elravik.utilities.Utils
import com.elravik.utilities.showForcedUpdateFirebaseDialog
import com.elravik.utilities.setRoundProfileNavigationUrl
import com.elravik.utilities.getLanguageId
import com.elravik.utilities.constants.PROFILE
import com.elravik.utilities.constants.FCM_TOKEN
import com.elravik.utilities.constants.FROM_SCREEN
import com.elravik.utilities.constants.EXISTING_USER
import com.elravik.utilities.constants.URL_TO_LOAD
import com.elravik.utilities.constants.PREF_MAP_VIEW
import com.elravik.utilities.constants.SERVICES
import com.elravik.utilities.constants.PrefsConstant
import com.elravik.utilities.location.LocationProvider
import com.elravik.utilities.webservices.models.AppDetail
import com.elravik.utilities.webservices.models.CurrentLocationModel
import com.elravik.utilities.webservices.models.LoginModel
import com.elravik.utilities.webservices.models.Service

import java.io.File
import java.io.IOException
import java.util.TimeZone

import permissions.dispatcher.PermissionRequest
import com.elravik.utilities.constants.SERVER_URL

/**
 * Acts as the presenter's HomeContract.View, so results come back through showLoader,
 * handleApiError, logoutSuccess, onApiSuccess, onSupportListApiSuccess and polyLine rather than as
 * return values. It is also the drawer's item listener, a Google map ready callback and the
 * force-update listener.
 */
class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, HomeContract.View, ForceUpdateChecker.OnUpdateNeededListener {
    /**
     * Request code given to locationProvider.requestPermission in onCreate; the grant result comes
     * back in onRequestPermissionsResult, which passes it on to locationProvider.
     */
    private val REQUEST_PERMISSIONS_CURRENT_LOCATION = 1818
    /**
     * Stays null until the map engine reports success in initMapFragment. Every use goes through
     * ?. so calls made earlier, such as centering in onCreate, do nothing.
     */
    var m_map: Map? = null
    var m_mapFragment: AndroidXMapFragment? = null
    var mapFragment: SupportMapFragment? = null
    private var dialogIndeterminate: DialogIndeterminate? = null
    /**
     * Attached to this view in onCreate and detached in onDestroy; every presenter call in this
     * class falls inside that window.
     */
    private val presenter = HomePresenter()
    /**
     * Position i holds the icon for a rating of i + 1, so setHeaderView reads index rating - 1
     * after clamping the rating to 1..5.
     */
    private val ratingDrawables: List<Int>
    /**
     * First built in onCreate with CurrentLocationBuilder, then replaced in onMapready with a
     * LocationUpdatesBuilder instance. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locationProvider: LocationProvider
    /**
     * openNewServices replaces this instance, so other code must not keep a reference to an older
     * fragment.
     */
    var servicesFragment: ServicesFragment? = ServicesFragment()

    var serviceDetails: ServiceDetails? = null
    /**
     * The booking being built: showMarker reads its stops, and polyLine writes order_distance in
     * kilometres. openNewServices swaps in an empty model.
     */
    var serviceRequestModel: ServiceRequestModel = ServiceRequestModel()

    private var m_mapRoute: MapRoute? = null
    /**
     * Collects every marker that showMarker adds, so hidepoly can remove them all in one call and
     * then empty the list.
     */
    private var m_mapObjectList: ArrayList<MapObject>? = ArrayList()

    init {
        ratingDrawables = listOf(R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3, R.drawable.ic_4, R.drawable.ic_5)
    }

    /**
     * Set only when onMapready gets a non-null fix. Until then onResume sends 0.0 for both
     * coordinates.
     */
    private var location: Location? = null

    private var mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Repeats the fragment part of onCreate after a location lookup: it clears the named back
     * stack, adds a ServicesFragment and sets the drawer listener. The location value itself is
     * not read.
     */
    fun getStorage() {
        locationProvider.getLastKnownLocation(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                try {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        // With POP_BACK_STACK_INCLUSIVE the "backstack" entries are popped too, so
                        // the add below starts a single fresh entry. If popping throws,
                        // finishAffinity closes every activity in the task.
                        supportFragmentManager.popBackStackImmediate("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    finishAffinity()
                }

                servicesFragment?.let {
                    // commitAllowingStateLoss lets this transaction run from an asynchronous
                    // callback even if the activity state has already been saved.
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.container, it)
                            .addToBackStack("backstack")
                            .commitAllowingStateLoss()
                }

                findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this@HomeActivity)

            }
        })
    }

    fun showStorageRationale(request: PermissionRequest) {
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the two-argument onRequestPermissionsResult with the grant results
        // only, and then to locationProvider, which reacts to
        // REQUEST_PERMISSIONS_CURRENT_LOCATION.
        onRequestPermissionsResult(requestCode, grantResults)
        locationProvider.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun getMapFragment(): AndroidXMapFragment? {
        // Returns null when the layout has no fragment with this id, and then initMapFragment
        // skips init.
        return supportFragmentManager.findFragmentById(R.id.mapfragment) as AndroidXMapFragment?
    }

    private fun initMapFragment() {
        /* Locate the map fragment */
        m_mapFragment = getMapFragment()

        /* Isolated disk cache for the map engine inside the app's files directory. */
        val here_path = File(this.filesDir.path + File.separator + ".isolated-here-maps")
        // Read from the manifest's application meta-data key INTENT_NAME. If the package lookup
        // fails, the error is logged and this fallback stays.
        var intentName = ""
        try {
            val ai = this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
            intentName = ai.metaData.getString("INTENT_NAME") ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(HomeActivity::class.java.toString(), "Failed to find intent name, NameNotFound: " + e.message)
        }
        // Set before init below, so the engine starts with its disk cache under
        // .isolated-here-maps in the app's files directory.
        MapSettings.setIsolatedDiskCacheRootPath(here_path.path, intentName)

        /* Initialize the AndroidXMapFragment, results will be given via the called back. */
        m_mapFragment?.init(object : OnEngineInitListener {
            // Runs asynchronously after init. The map is read, styled and used only when the error
            // is NONE.
            override fun onEngineInitializationCompleted(error: OnEngineInitListener.Error) {
                if (error == OnEngineInitListener.Error.NONE) {
                    m_map = m_mapFragment!!.map
                    // The PREF_MAP_VIEW preference defaults to 1, which gives the normal day
                    // scheme. Any other stored value gives hybrid day. polyLine reads the same
                    // preference to pick the route color.
                    if (SharedPrefs.with(this@HomeActivity).getInt(PREF_MAP_VIEW, 1) == 1)
                        m_map?.setMapScheme(Map.Scheme.NORMAL_DAY)
                    else
                        m_map?.setMapScheme(Map.Scheme.HYBRID_DAY)

                    /* Zoom the map to level 13.2 */
                    m_map?.zoomLevel = 13.2
                    // Called here so the location lookup can center a map that now exists; the
                    // same call from onCreate would find m_map null.
                    onMapready()
                } else {
                    // On engine failure the dialog shows the error name and details. Its only
                    // button finishes the activity, so the home screen is not used without a map.
                    val builder = android.app.AlertDialog.Builder(this@HomeActivity)
                    builder.setMessage("Error : " + error.name + "\n\n" + error.details)
                            .setTitle(R.string.accept)
                            .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    this@HomeActivity.finish()
                                }

                            })
                            .create()
                            .show()
                }
            }

        })
    }

    /**
     * Runs the location lookup again, then removes the current route and all tracked markers.
     */
    fun getMapAsync() {
        onMapready()
        hidepoly()
    }

    /**
     * Set by setBackPressedOnce and cleared by it 2000 ms later; onBackPressed exits only while it
     * is true.
     */
    var doubleBackToExitPressedOnce = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Attached before setSupportServices and any location callback can call the presenter.
        presenter.attachView(this)
        dialogIndeterminate = DialogIndeterminate(this)
        AppSocket.get().init()
        FirebaseApp.initializeApp(this)
        // The fetch is asynchronous; the force-update check runs only after it completes.
        getRemoteConfigValues()

        locationProvider = LocationProvider.CurrentLocationBuilder(this).build()
        // The permission request runs asynchronously, and the lookup below starts at once without
        // waiting for the answer.
        if (!locationProvider.checkPermissions()) {
            locationProvider.requestPermission(REQUEST_PERMISSIONS_CURRENT_LOCATION)
        }

        locationProvider.getLastKnownLocation(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                // A null location centers on 0,0. If the engine has not finished yet, m_map is
                // null and these three lines do nothing.
                m_map?.setCenter(GeoCoordinate(location?.latitude ?: 0.0, location?.longitude ?: 0.0), Map.Animation.NONE)
                m_map?.zoomLevel = 13.2
                m_map?.let { servicesFragment?.onMapReady(it) }
            }
        })
        try {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStackImmediate("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finishAffinity()
        }

        servicesFragment?.let {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, it)
                    .addToBackStack("backstack")
                    .commitAllowingStateLoss()
        }
        // Runs after the services fragment is added, so the engine callback and its onMapready
        // call come later than this method's own location request.
        initMapFragment()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Swipes cannot open the drawer.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setHeaderView()
        setSupportServices()
    }

    private fun getRemoteConfigValues() {
        // 3600 * 2 = 7200 seconds, so values fetched less than two hours ago are served from the
        // cache instead of the server.
        val cacheExpiration: Long = 3600 * 2
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                Toast.makeText(applicationContext, "Fetch Succeeded",
                        Toast.LENGTH_SHORT).show()

                // After config data is successfully fetched, it must be activated before newly fetched
                // values are returned.
                mFirebaseRemoteConfig.activate()
            } else {
                Toast.makeText(applicationContext, "Fetch Failed",
                        Toast.LENGTH_SHORT).show()
            }

            // Runs on success and on failure alike, so the update check always happens, using
            // whatever values are active.
            ForceUpdateChecker.with(this@HomeActivity).onUpdateNeeded(this@HomeActivity).check()
        }
    }

    override fun onUpdateNeeded(updateUrl: String) {
        // Called by ForceUpdateChecker with the store URL; the dialog comes from
        // showForcedUpdateFirebaseDialog.
        showForcedUpdateFirebaseDialog(this, updateUrl)
    }

    override fun onResume() {
        super.onResume()

        val appDetail = SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java)
        // A missing profile, a missing user or any value other than "1" counts as not accepted, so
        // the alert comes back on every resume until the terms are accepted.
        if (appDetail?.user?.termsAccepted != "1")
            showAcceptTermConditionAlert()

        Log.e("FCM_Token", SharedPrefs.with(this).getString(FCM_TOKEN, ""))

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification this app posted, each time the home screen comes to the front.
        notificationManager.cancelAll()
        // Uses the last fix saved by onMapready. Before any fix it sends "0.0" and "0.0".
        updateDataApiCall((location?.latitude
                ?: 0.0).toString(), (location?.longitude ?: 0.0).toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }


    /**
     * The checks run in order and the first match wins: an open drawer closes, a
     * ProcessingRequestFragment ignores back, a single back-stack entry asks for a second press, a
     * WebViewFragment or TermConditionFragment is popped, and anything else goes to the default
     * handling.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (supportFragmentManager.fragments.firstOrNull { it is ProcessingRequestFragment } != null) {
            return
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }
            Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show()
            setBackPressedOnce()
        } else if (supportFragmentManager.fragments.firstOrNull { it is WebViewFragment } != null) {
            supportFragmentManager.popBackStack()
        } else if (supportFragmentManager.fragments.firstOrNull { it is TermConditionFragment } != null) {
            // After the terms screen is popped, the alert is shown again if the saved profile
            // still lacks acceptance, so leaving the terms does not skip agreement.
            supportFragmentManager.popBackStack()
            val appDetail = SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java)
            if (appDetail?.user?.termsAccepted != "1")
                showAcceptTermConditionAlert()
        } else {
            super.onBackPressed()
        }
    }

    private fun setBackPressedOnce() {
        doubleBackToExitPressedOnce = true
        // Handler() here uses the main thread's looper. Example: a press at 0 s shows the toast, a
        // press at 1.5 s finishes, and a press at 2.5 s shows the toast again.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                doubleBackToExitPressedOnce = false
            }
        }, 2000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so locationProvider can handle results of screens it started, such as a
        // location settings request.
        locationProvider.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fills the drawer header from the saved PROFILE object. Called in onCreate and again after
     * onApiSuccess saves a newer profile.
     */
    private fun setHeaderView() {
        val appDetail = SharedPrefs.with(this).getObject(PROFILE, AppDetail::class.java)
        val headerView = findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)
        headerView?.findViewById<CustomerGradientTextView>(R.id.tvName)?.text = appDetail?.user?.name
        var ratingAvg = appDetail?.ratings_avg
        headerView?.findViewById<ImageView>(R.id.ivProfilePic)?.let {
            // The picture URL is built as SERVER_URL/images/ followed by the profile_pic file
            // name.
            it.setRoundProfileNavigationUrl("$SERVER_URL/images/${appDetail?.profile_pic}")
        }
        Log.e("TEST", "Code: ${appDetail?.user?.phone_code}")
        headerView?.findViewById<TextView>(R.id.tvNumber)?.text = "${appDetail?.user?.phone_code}-${appDetail?.user?.phone_number}"

        // This reads as (ratingAvg ?: 0) > 0, because elvis binds tighter than the comparison. A
        // null or zero average hides the rating views.
        if (ratingAvg ?: 0 > 0) {
            // Clamps the average to 5 so the index below stays within the five drawables; for
            // example, an average of 7 becomes 5.
            if (ratingAvg ?: 0 >= 5)
                ratingAvg = 5
            // The index is rating minus one. An average of 3 gives index 2, which is ic_3, and an
            // average of 5 gives index 4, which is ic_5.
            headerView?.findViewById<ImageView>(R.id.ivRating)?.setImageResource(ratingDrawables[ratingAvg?.minus(1) ?: 0])
            headerView?.findViewById<ImageView>(R.id.ivRating)?.visibility = View.VISIBLE
            headerView?.findViewById<TextView>(R.id.tvRatingCount)?.visibility = View.VISIBLE
            headerView?.findViewById<TextView>(R.id.tvRatingCount)?.text = "\u00b7 ${appDetail?.rating_count}"
        } else {
            headerView?.findViewById<ImageView>(R.id.ivRating)?.visibility = View.INVISIBLE
            headerView?.findViewById<TextView>(R.id.tvRatingCount)?.visibility = View.INVISIBLE
        }

        // Tapping the profile picture frame opens EditProfileActivity.
        findViewById<FrameLayout>(R.id.flProfilePic)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(this@HomeActivity, EditProfileActivity::class.java))
            }
        })
    }

    /**
     * Builds a dialog that cannot be cancelled. Its only button opens EditProfileActivity with
     * EXTRA_FROM set to UPDATE_CID.
     */
    private fun showUpdateUserCIDAlert(): Dialog? {
        // setup the alert builder
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(getString(R.string.okay), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent(this@HomeActivity, EditProfileActivity::class.java)
                intent.putExtra(Constants.EXTRA_FROM, Constants.UPDATE_CID)
                startActivity(intent)
            }
        })

        builder.setCancelable(false)

        builder.setTitle(getString(R.string.alert))
        builder.setMessage(getString(R.string.please_update_national_id))
        // create and show the alert dialog
        return builder.show()

    }

    /**
     * Can only be closed by its OK button, which adds a TermConditionFragment to
     * R.id.containerMain. The fragment gets FROM_SCREEN set to EXISTING_USER and a terms URL that
     * ends with the current language id.
     */
    fun showAcceptTermConditionAlert(): Dialog? {
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(getString(R.string.okay), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val fragment = TermConditionFragment()
                fragment.arguments = Bundle().apply {
                    putInt(FROM_SCREEN, EXISTING_USER)
                    putString(URL_TO_LOAD, "$SERVER_URL/pages/Customer/${LocaleManager.getLanguage(this@HomeActivity).getLanguageId()}")
                }
                Utils.addFragment(supportFragmentManager, fragment, R.id.containerMain, TermConditionFragment::class.java.simpleName)
            }
        })

        builder.setCancelable(false)

        builder.setTitle(getString(R.string.alert))
        builder.setMessage(getString(R.string.alert_agree_term_condition))
        // create and show the alert dialog
        return builder.show()

    }

    /**
     * Every item except promotions starts its screen with FLAG_ACTIVITY_SINGLE_TOP. Returning true
     * marks the item as selected, and the drawer is closed after each choice.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_bookings -> {
                startActivity(Intent(this, BookingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_promotions -> {
                startActivity(Intent(this, PromoCodeActivity::class.java))
            }
            R.id.nav_etokens -> {
                startActivity(Intent(this, ETokensActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_referral -> {
                startActivity(Intent(this, ReferralActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_emergency_contact -> {
                startActivity(Intent(this, EContactsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_contact_us -> {
                startActivity(Intent(this, SupportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            R.id.nav_sign_out -> {
                // Asks for confirmation first. Logout is sent only when online; otherwise a
                // network error toast is shown and the user stays signed in.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.logout_confirmation))
                builder.setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        if (CheckNetworkConnection.isOnline(this@HomeActivity))
                            presenter.logout()
                        else
                            Toast.makeText(this@HomeActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                })
                builder.setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
                builder.show()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    lateinit var googleMapHome: GoogleMap
    var destMarker: Marker? = null
    var srcMarker: Marker? = null
    /**
     * Set-up for a Google map. It clears the map, stops marker taps from doing anything, since
     * returning true consumes the tap, and uses the PREF_MAP_VIEW value directly as the map type.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        googleMapHome = googleMap
        googleMapHome.clear()
        googleMapHome.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                return true
            }
        })

        googleMapHome.mapType = SharedPrefs.with(this).getInt(PREF_MAP_VIEW, 1)

        googleMapHome.getUiSettings().setTiltGesturesEnabled(false)
        googleMapHome.getUiSettings().setMyLocationButtonEnabled(false)
    }

    fun onMapready() {

        // Replaces the provider built in onCreate, so later permission and activity results go to
        // this new instance.
        locationProvider = LocationProvider.LocationUpdatesBuilder(this).build()

        locationProvider.getLastKnownLocation(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                // A null last location does nothing here: the saved location, the server update
                // and the map center all stay unchanged.
                if (location != null) {
                    this@HomeActivity.location = location
                    updateDataApiCall(location.latitude.toString(), location.longitude.toString())
                    m_map?.setCenter(com.here.android.mpa.common.GeoCoordinate(location.latitude, location.longitude), Map.Animation.NONE)
                    m_map?.zoomLevel = 13.2
                    m_map?.let { servicesFragment?.onMapReady(it) }

                    // Reverse-geocodes the fix, saves it as CurrentLocationModel under
                    // PrefsConstant.CURRENT_LOCATION and then notifies the services fragment again
                    // with the map.
                    locationProvider.getAddressFromLatLng(location.latitude, location.longitude, object : LocationProvider.OnAddressListener {
                        override fun getAddress(address: String, result: List<Address>) {
                            val currentLocationModel = CurrentLocationModel(location.latitude, location.longitude, address)
                            SharedPrefs.with(this@HomeActivity).save(PrefsConstant.CURRENT_LOCATION, currentLocationModel)
                            servicesFragment?.onMapReady(m_map)
                        }
                    })
                }
            }
        })
    }


    private fun setSupportServices() {
        if (CheckNetworkConnection.isOnline(this))
            // Only asks when online. The result arrives in onSupportListApiSuccess.
            presenter.getSupportList()
    }

    /**
     * Does nothing when offline. Otherwise it fetches the Firebase instance token, saves it under
     * FCM_TOKEN, and sends the timezone, coordinates, token and language id through
     * presenter.updateDataApi. A failed token task is logged and sends nothing.
     */
    fun updateDataApiCall(lat: String, lng: String) {
        if (CheckNetworkConnection.isOnline(this)) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                        override fun onComplete(task: Task<InstanceIdResult>) {
                            if (!task.isSuccessful) {
                                Logger.e("getInstanceId failed", task.exception?.message ?: "")
                                return
                            }

                            // Get new Instance ID token
                            val token = task.result?.token
                            SharedPrefs.with(this@HomeActivity).save(FCM_TOKEN, token)
                            val map = HashMap<String, String>()
                            // The device's zone id, for example "Europe/Berlin".
                            map.put("timezone", TimeZone.getDefault().id)
                            map.put("latitude", lat)
                            map.put("longitude", lng)
                            // A null token is saved as is but sent as an empty string.
                            map.put("fcm_id", token ?: "")
                            map.put("language_id", LocaleManager.getLanguage(this@HomeActivity).getLanguageId().toString())
                            presenter.updateDataApi(map)
                            Logger.e("getFirebaseInstanceId", token ?: "")

                        }
                    })
        }
    }


    /**
     * Presenter callback for showMarker's RoutePlan. Only the first result is drawn; an empty list
     * or a null first route leaves the map unchanged.
     */
    override fun polyLine(routeResults: List<RouteResult>) {
        if (routeResults != null && routeResults.size > 0) {
            if (routeResults[0].route == null) {
                return
            }
            m_mapRoute = MapRoute(routeResults[0].route)
            val route = routeResults[0].route
            val startPoint = route.start
            val endPoint = route.destination
            try {
                // Route length is in metres, so 12345 m is stored as 12.345 km. If reading it
                // throws, 0 is stored.
                serviceRequestModel.order_distance = route.length / 1000f
            } catch (e: Exception) {
                serviceRequestModel.order_distance = 0f
            }

            /* Indicate the maneuver number for each maproute link */
            m_mapRoute?.isManeuverNumberVisible = true

            if (SharedPrefs.with(this).getInt(PREF_MAP_VIEW, 1) == 1)
                m_mapRoute?.color = resources.getColor(R.color.blueC95)
            else
                m_mapRoute?.color = resources.getColor(R.color.white)

            // m_mapRoute was just assigned above. If m_map is null, the route object is kept but
            // not shown.
            m_map?.addMapObject(m_mapRoute!!)

            // Fits the camera to the route's bounding box with a bow animation.
            m_map?.zoomTo(routeResults[0].route.boundingBox,
                    Map.Animation.BOW, -1f)

        }
    }

    override fun showLoader(isLoading: Boolean) {
        // Each show or hide request goes to the shared indeterminate dialog built in onCreate.
        dialogIndeterminate?.show(isLoading)
    }

    override fun apiFailure() {
    }

    override fun handleApiError(code: Int?, error: String?) {
        // Only UNAUTHORIZED gets a response: it logs the user out through AppUtils. Every other
        // code and message is ignored.
        when (code) {
            StatusCode.UNAUTHORIZED -> {
                AppUtils.logout(this)
            }
        }
    }

    override fun logoutSuccess() {
        // Preference listeners are removed before the preferences are wiped, so no listener reacts
        // to the deletion. finishAffinity then closes the task's activities, the sign-up screen
        // starts, and the socket is disconnected and cleared.
        SharedPrefs.with(this).removeAllSharedPrefsChangeListeners()
        SharedPrefs.with(this).removeAll()
        finishAffinity()
        startActivity(Intent(this, SignupActivity::class.java))
        AppSocket.get().disconnect()
        AppSocket.get().off()
        AppSocket.get().setSocket(null)
    }

    override fun onApiSuccess(response: LoginModel?) {
        Log.e("TEST", "Code: ${response?.appDetail?.user?.phone_code}")
        // Saves the profile and the services list as JSON, then redraws the header from the new
        // profile.
        SharedPrefs.with(this).save(PROFILE, response?.appDetail)
        SharedPrefs.with(this).save(SERVICES, Gson().toJson(response?.services))
        setHeaderView()
    }

    override fun onSupportListApiSuccess(response: List<Service>?) {
        val rvSupportServices = findViewById<RecyclerView>(R.id.rvSupportServices)
        // Two columns fill vertically. The decoration below adds R.dimen.spacing_home_support
        // between cells and around the outer edges.
        rvSupportServices.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        rvSupportServices.adapter = SupportServicesAdapter(response)

        val spanCount = 2 // 2 columns
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing_home_support)
        val includeEdge = true
        rvSupportServices.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the saved locale, so this activity's resources use the
        // chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    /**
     * Draws a car pin at the source and a drop icon at the destination, plus one or two stop
     * markers, and tracks each marker in m_mapObjectList. It then builds a car route with no
     * highways, taking the shortest path and one result, through source, stops and destination. A
     * null source or destination falls back to 0,0.
     */
    fun showMarker(source: LatLng?, destination: LatLng?) {

        // set the custom icon from the map resource image
        var image = com.here.android.mpa.common.Image()
        try {
            // If the image cannot be loaded, the stack trace is printed and the marker keeps an
            // empty image.
            image.setImageResource(R.drawable.carpin)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // set the map marker position at the source
        val srcMapMarker = MapMarker()
        srcMapMarker.icon = image
        srcMapMarker.coordinate = GeoCoordinate(source?.latitude ?: 0.0, source?.longitude ?: 0.0)

        m_map?.addMapObject(srcMapMarker)
        m_mapObjectList?.add(srcMapMarker)

        // set the custom icon from the map resource image
        image = com.here.android.mpa.common.Image()
        try {
            image.setImageResource(R.drawable.ic_drop_location_mrkr)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // set the map marker position at the destination
        val destMapMarker = MapMarker()
        destMapMarker.icon = image
        destMapMarker.coordinate = GeoCoordinate(destination?.latitude
                ?: 0.0, destination?.longitude ?: 0.0)

        m_map?.addMapObject(destMapMarker)
        m_mapObjectList?.add(destMapMarker)
        // With one stop, the stop gets the car icon. With two or more, the first stop gets the
        // drop icon and the second gets the car icon.
        if (serviceRequestModel.stops.size == 1) {
            image = com.here.android.mpa.common.Image()
            image.setImageResource(R.drawable.carpin)
            val firstStopMarker = MapMarker()
            firstStopMarker.icon = image
            firstStopMarker.coordinate = GeoCoordinate(serviceRequestModel.stops[0].latitude
                    ?: 0.0, serviceRequestModel.stops[0].longitude ?: 0.0)
            m_map?.addMapObject(firstStopMarker)
            m_mapObjectList?.add(firstStopMarker)
        } else if (serviceRequestModel.stops.size >= 2) {
            image = com.here.android.mpa.common.Image()
            image.setImageResource(R.drawable.ic_drop_location_mrkr)
            val firstStopMarker = MapMarker()
            firstStopMarker.icon = image
            firstStopMarker.coordinate = GeoCoordinate(serviceRequestModel.stops[0].latitude
                    ?: 0.0, serviceRequestModel.stops[0].longitude ?: 0.0)
            m_map?.addMapObject(firstStopMarker)
            m_mapObjectList?.add(firstStopMarker)
            image = com.here.android.mpa.common.Image()
            image.setImageResource(R.drawable.carpin)
            val secondStopMarker = MapMarker()
            secondStopMarker.icon = image
            secondStopMarker.coordinate = GeoCoordinate(serviceRequestModel.stops[1].latitude
                    ?: 0.0, serviceRequestModel.stops[1].longitude ?: 0.0)
            m_map?.addMapObject(secondStopMarker)
            m_mapObjectList?.add(secondStopMarker)
        }
        val plan = RoutePlan()
        val routeOptions = RouteOptions()
        routeOptions.transportMode = RouteOptions.TransportMode.CAR
        routeOptions.isHighwaysAllowed = false
        routeOptions.routeType = RouteOptions.Type.SHORTEST
        routeOptions.routeCount = 1
        plan.routeOptions = routeOptions

        val routeWaypointSrc = RouteWaypoint(GeoCoordinate(source?.latitude
                ?: 0.0, source?.longitude ?: 0.0))
        val routeWaypointDest = RouteWaypoint(GeoCoordinate(destination?.latitude
                ?: 0.0, destination?.longitude ?: 0.0))

        // Waypoint order sets the route: source first, then up to two stops in list order, then
        // destination. For example, with stops A and B the order is source, A, B, destination.
        plan.addWaypoint(routeWaypointSrc)
        if (serviceRequestModel.stops.size == 1) {
            plan.addWaypoint(RouteWaypoint(GeoCoordinate(serviceRequestModel.stops[0].latitude
                    ?: 0.0, serviceRequestModel.stops[0].longitude ?: 0.0)))
        } else if (serviceRequestModel.stops.size >= 2) {
            plan.addWaypoint(RouteWaypoint(GeoCoordinate(serviceRequestModel.stops[0].latitude
                    ?: 0.0, serviceRequestModel.stops[0].longitude ?: 0.0)))
            plan.addWaypoint(RouteWaypoint(GeoCoordinate(serviceRequestModel.stops[1].latitude
                    ?: 0.0, serviceRequestModel.stops[1].longitude ?: 0.0)))
        }
        plan.addWaypoint(routeWaypointDest)

        // Removes the previous route so only one is drawn. Earlier markers stay until hidepoly
        // clears m_mapObjectList.
        if (m_map != null && m_mapRoute != null) {
            m_map?.removeMapObject(m_mapRoute!!)
            m_mapRoute = null
        }
        // The request is asynchronous; the route comes back through polyLine.
        presenter.drawPolyLine(plan)
    }

    /**
     * Decodes the standard encoded polyline format. Each character minus 63 gives 5 data bits plus
     * a continue flag (0x20), and the chunks are joined low bits first. An odd result is negative,
     * giving the bitwise inverse of result shr 1. Each value is a change added to the running
     * total, which is divided by 1E5. Example: "A@" gives 'A' 65 - 63 = 2, which decodes to +1,
     * and '@' 64 - 63 = 1, which decodes to -1, so the point is (0.00001, -0.00001). A string that
     * ends mid-value throws on encoded[index++].
     */
    private fun decodePoly(encoded: String): ArrayList<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            val latLng = LatLng(lat.toDouble() / 1E5,
                    lng.toDouble() / 1E5)
            poly.add(latLng)
        }

        return poly
    }

    private var list: ArrayList<LatLng>? = null
    private var greyPolyLine: Polyline? = null
    private var blackPolyLine: Polyline? = null

    private fun animatePolyLine() {
        // Counts from 0 to 100 over 1500 ms at a steady rate, and each tick is read as percent
        // complete.
        val polyLineAnimator = ValueAnimator.ofInt(0, 100)
        polyLineAnimator.duration = 1500
        polyLineAnimator.interpolator = LinearInterpolator()

        polyLineAnimator.addUpdateListener { animator ->
            val points = blackPolyLine!!.points
            val percentageCompletion = animator.animatedValue as Int
            val size = points.size
            // Target point count for this tick. For example, with 50 points in list and 40 percent
            // done, the count is 40 * 50 / 100 = 20.
            val newPoints = percentageCompletion * list!!.size / 100

            // Only the missing points from the current count up to the target are appended, so
            // each point is added once per sweep. list and blackPolyLine must be set before the
            // animation starts, or the !! throws.
            if (size < newPoints) {
                val newPointsLatlng: MutableList<LatLng>? = list?.subList(size, newPoints)
                if (newPointsLatlng != null) {
                    points.addAll(newPointsLatlng)
                }
                blackPolyLine!!.points = points
            }
        }

        polyLineAnimator.addListener(polyLineAnimationListener)
        polyLineAnimator.start()
    }

    internal var polyLineAnimationListener: Animator.AnimatorListener = object : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        // At the end of a sweep, the grey line takes all the black points and the black line is
        // emptied and drawn above it at zIndex 2. The animation then restarts, so the black line
        // sweeps over the grey one again and again.
        override fun onAnimationEnd(animation: Animator) {

            val blackLatLng = blackPolyLine!!.points
            val greyLatLng = greyPolyLine!!.points

            greyLatLng.clear()
            greyLatLng.addAll(blackLatLng)
            blackLatLng.clear()

            blackPolyLine!!.points = blackLatLng
            greyPolyLine!!.points = greyLatLng
            blackPolyLine!!.zIndex = 2f

            animation.start()
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    /**
     * Removes the route drawn by polyLine and every marker from showMarker. An empty marker list
     * skips the removal call.
     */
    fun hidepoly() {
        if (m_map != null && m_mapRoute != null) {
            m_map?.removeMapObject(m_mapRoute!!)
            m_mapRoute = null
        }

        if (m_mapObjectList?.isNotEmpty() == true) {
            m_map?.removeMapObjects(m_mapObjectList ?: ArrayList())
            m_mapObjectList?.clear()
        }
    }

    fun onNeverAskAgainRationale() {
    }

    /**
     * Back to a fresh services screen with an empty booking (the waiting and rating screens' way
     * home).
     */
    fun openNewServices() {
        hidepoly()
        // Pops every "backstack" entry, including ServicesFragment and anything stacked above it.
        // The new empty model then drops the previous stops and distance.
        supportFragmentManager.popBackStack("backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        serviceRequestModel = ServiceRequestModel()
        servicesFragment = ServicesFragment().also {
            // Unlike the other adds, this uses commit(), so it must run before the activity saves
            // its state; otherwise FragmentManager throws IllegalStateException.
            supportFragmentManager.beginTransaction().add(R.id.container, it).addToBackStack("backstack").commit()
        }
    }
}
