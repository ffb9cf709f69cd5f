/*
 * Sets up process-wide state when the app starts: a private preferences file opened on first use,
 * theme and tablet lookups, one shared text-to-speech engine and the verb model. onCreate reads
 * and seeds preferences through one editor, restarts the launch counter when the installed version
 * differs from the last reviewed one, seeds or migrates the stored visible sets, then hands each
 * known set name with its visibility flag and the favourite verbs to VerbModel. The companion
 * functions read instance, which the constructor assigns, so they work only once the Application
 * object exists.
 */
package com.jalvarel.deuverben

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.jalvarel.deuverben.model.VerbModel
import com.jalvarel.deuverben.uidata.VerbCard

import io.fabric.sdk.android.Fabric

import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

class DeuVerbenApp : Application() {

    companion object {
        private const val PREFS_FILENAME = "com.jalvarel.deuverben.prefs"
        private const val TAG = "DeuVerbenApp"

        /**
         * Process-wide slot for a VerbCard list, null until assigned and lost when the process
         * ends.
         */
        var verbCardsBundle: ArrayList<VerbCard>? = null;

        /**
         * Process-wide slot for a set of Int values, null until assigned.
         */
        var shownTranslationsBundle: HashSet<Int>? = null

        /**
         * Assigned in init, so it is set as soon as the Application is constructed; reading it
         * before then throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: DeuVerbenApp
        private lateinit var preferences: SharedPreferences

        fun applicationContext() : Context {
            return instance.applicationContext
        }

        fun sharedPreferences() : SharedPreferences {
            // The file is opened on the first call only; later calls return the cached instance.
            if (!::preferences.isInitialized) {
                preferences = applicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
                preferences.edit().apply()
            }
            return preferences
        }

        fun themeId() : Int {
            // Falls back to R.style.AppTheme when no theme has been saved.
            return sharedPreferences().getInt(Constants.THEME_ID, R.style.AppTheme)
        }

        fun setThemeId(themeId: Int) {
            val prefs = sharedPreferences().edit()
            prefs.putInt(Constants.THEME_ID, themeId)
            prefs.apply()
        }

        fun enableAnalytics() {
            instance.enableAnalytics()
        }

        fun isTablet() : Boolean {
            // Reads a boolean resource, so the answer follows whichever resource qualifier matches
            // the current device configuration.
            return applicationContext().resources.getBoolean(R.bool.tabletLayout)
        }

        internal var tts: TextToSpeech? = null

        /**
         * Builds the engine at most once and returns the same instance until destroyTts clears it;
         * the context is used only on that first call, and the engine can be returned before its
         * init callback has reported a status.
         */
        fun tts(context: Context): TextToSpeech? {
            if (tts == null) {
                tts = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        // The callback runs after the constructor has returned and the field is
                        // set, which is why tts can be read here; German is requested only after a
                        // SUCCESS status.
                        val result: Int = tts!!.setLanguage(Locale.GERMAN)
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e(TAG, "German language is not supported")
                        }
                    } else {
                        Log.e(TAG, "TST initialization failed")
                    }
                })
                // Applied right after construction; 0.8 is slower than the normal rate of 1.0.
                tts?.setSpeechRate(0.8f)
            }
            return tts
        }

        fun destroyTts() {
            if (tts != null) {
                tts?.stop();
                tts?.shutdown()
            }
            // Clearing the field lets the next tts call build a fresh engine.
            tts = null
        }
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        val prefs = sharedPreferences()
        val editor = prefs.edit()

        // The default is false, so analytics stays off until the flag is stored as true.
        val analyticsEnabled = prefs.getBoolean(Constants.ENABLE_ANALYTICS, false)
        if (analyticsEnabled) {
            enableAnalytics()
        }

        // Each tense flag is written as true when missing or already true; a stored false is left
        // as it is.
        if (prefs.getBoolean(Constants.SHOW_PRATERITUM, true)) {
            editor.putBoolean(Constants.SHOW_PRATERITUM, true)
        }
        if (prefs.getBoolean(Constants.SHOW_PERFECT, true)) {
            editor.putBoolean(Constants.SHOW_PERFECT, true)
        }
        if (prefs.getBoolean(Constants.SHOW_PRASENS, true)) {
            editor.putBoolean(Constants.SHOW_PRASENS, true)
        }
        if (prefs.getString(Constants.TRANSLATION_LANGUAGE, null) == null) {
            editor.putString(Constants.TRANSLATION_LANGUAGE, "auto")
        }
        editor.putInt(Constants.LAUNCH_COUNTER, prefs.getInt(Constants.LAUNCH_COUNTER, 0)+1)

        var versionString: String = ""
        try {
            val info = applicationContext().packageManager.getPackageInfo(packageName, 0)
            versionString = info.versionName
        } catch (ignored: PackageManager.NameNotFoundException) {}
        // Dots are stripped from versionName, so "1.4.0" becomes 140; a missing name gives 0, and
        // any character other than digits and dots makes toInt throw NumberFormatException.
        val version = if (versionString.isNotEmpty()) versionString.replace(".", "").toInt() else 0
        val lastReviewedVersion = prefs.getString(Constants.LAST_REVIEWED_VERSION, null)
        // A review stored for another version restarts the counter at 1, overriding the increment
        // above because the later put on the same key wins; stored values below 140 after
        // stripping dots are removed.
        if (lastReviewedVersion != null && versionString != lastReviewedVersion) {
            editor.putInt(Constants.LAUNCH_COUNTER, 1)
            val lastReviewedVersionInt = lastReviewedVersion.replace(".", "").toInt()
            if (lastReviewedVersionInt < 140) {
                editor.remove(Constants.LAST_REVIEWED_VERSION)
            }
        }

        val isConsentShown = prefs.getBoolean(Constants.CONSENT_SHOWN, false)

        // Later blocks change this copy and write it back; the set that the preferences hand out
        // must not be changed.
        val visibleSets = LinkedHashSet(prefs.getStringSet(Constants.VISIBLE_SETS, LinkedHashSet<String>())!!)
        // Written on every launch, so any stored false for these flags becomes true; verbs_b1 is
        // included only while consent has not been shown.
        editor.putBoolean("ShowSet_favorites", true)
        editor.putBoolean("ShowSet_verbs", true)
        editor.putBoolean("ShowSet_verbs_2", true)
        editor.putBoolean("ShowSet_irregular", true)
        editor.putBoolean("ShowSet_verbs_b2", true)
        editor.putBoolean("ShowSet_verbs_ref", true)
        if (!isConsentShown) {
            editor.putBoolean("ShowSet_verbs_b1", true)
        }

        // Committed before the blocks below, which use their own editors.
        editor.apply()

        // With nothing stored and consent never shown, the default sets are written and also kept
        // in visibleSets for the model load below.
        if (visibleSets.isEmpty() && !isConsentShown) {
            visibleSets.addAll(listOf("favorites", "verbs", "verbs_2", "verbs_b1", "verbs_b2", "verbs_ref"))
            // The key is removed in its own apply before the put.
            prefs.edit().remove(Constants.VISIBLE_SETS).apply()
            prefs.edit().putStringSet(Constants.VISIBLE_SETS, visibleSets).apply()
        }

        // Runs once for version 140, marked done by the NEW_VERSION flag with the number appended;
        // favourites is added and old set names are replaced by their new ones, e.g. verbs_3
        // becomes verbs_b1.
        if (version == 140 && !prefs.getBoolean("${Constants.NEW_VERSION}$version", false)) {
            visibleSets.addAll(listOf(Constants.FAVORITES))

            if (visibleSets.contains("verbs_3")) {
                visibleSets.remove("verbs_3")
                visibleSets.add("verbs_b1")
            }
            if (visibleSets.contains("verbs_5")) {
                visibleSets.remove("verbs_5")
                visibleSets.add("verbs_b2")
            }
            if (visibleSets.contains("verbs_6")) {
                visibleSets.remove("verbs_6")
                visibleSets.add("verbs_ref")
            }

            prefs.edit().remove(Constants.VISIBLE_SETS).apply()
            prefs.edit().putStringSet(Constants.VISIBLE_SETS, visibleSets).apply()
            prefs.edit().putBoolean("${Constants.NEW_VERSION}$version", true).apply()
        }

        // load model
        val favoriteVerbs = prefs.getStringSet(Constants.FAVORITE_VERBS, setOf<String>())!!
        // checks is built index-aligned with allSets, so visibleSets {favorites, verbs} gives
        // [true, true, false, false, false, false, false].
        val allSets = arrayListOf<String>("favorites", "verbs", "verbs_2", "verbs_b1", "verbs_b2", "irregular", "verbs_ref")
        val checks = ArrayList<Boolean>()
        for (s in allSets) {
            checks.add(visibleSets.contains(s))
        }
        VerbModel.getInstance().load(allSets, checks, favoriteVerbs)
    }

    /**
     * Reached from onCreate when the opt-in flag is set and from the companion; it turns on
     * collection, message auto-init and crash reporting, creates a low-importance channel on
     * Android 8.0 and newer, and requests the instance ID only to log the outcome.
     */
    fun enableAnalytics() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)

        val firebaseMessaging: FirebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.setAutoInitEnabled(true)

        Fabric.with(this, Crashlytics())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            if (notificationManager != null) {
                // Id and name both come from app_name, the id the messaging service posts to;
                // recreating an existing channel keeps its first importance, so whichever side
                // creates it first decides it.
                notificationManager.createNotificationChannel(NotificationChannel(
                    getString(R.string.app_name),
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

        val mFirebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        mFirebaseInstanceId.instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(DeuVerbenMessagingService.TAG, "getInstanceId failed", task.exception)
                } else {
                    Log.i(DeuVerbenMessagingService.TAG, "Firebase token retrieved")
                }
            })
    }
}
