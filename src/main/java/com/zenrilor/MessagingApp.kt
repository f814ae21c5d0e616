/*
 * Sets up the messaging app's process at start. onCreate opens the settings, builds a fixed-size
 * thread pool of low-priority threads, and then spreads startup work over that pool, several plain
 * threads and the main thread. It never waits for the background work, so values such as
 * hybridDecrypt, the stored advertising id and the scheduled jobs may not be ready when onCreate
 * returns. Getters create the thumbnail, PDU, DRM and telephony managers and one analytics tracker
 * on first use and then keep them. The companion holds the process-wide instance plus volatile
 * flags and atomic counters that other code uses to report progress.
 */
package com.zenrilor

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.drm.DrmManagerClient
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import androidx.preference.PreferenceManager

import com.android.mms.MmsConfig
import com.android.mms.util.DownloadManager
import com.android.mms.util.RateController
import com.evernote.android.job.JobManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.libraries.places.api.Places
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.EdgeToEdgeFallbackCallbacks
import com.zenrilor.messaging.common.LifecycleHandler
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.TypefaceManager
import com.zenrilor.messaging.common.google.PduLoaderManager
import com.zenrilor.messaging.common.google.ThumbnailManager
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.common.utils.EncryptUtils
import com.zenrilor.messaging.crushh.transaction.SyncContactDetails
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.ThreadClassifier
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.jobs.DailyMoodJob
import com.zenrilor.messaging.jobs.LocationSyncJob
import com.zenrilor.messaging.jobs.MeiJobCreator
import com.zenrilor.messaging.jobs.OutlierLevelSyncJob
import com.zenrilor.messaging.jobs.SecondBatchDBSync
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.mms.layout.LayoutManager
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.InitializerHelper
import com.zenrilor.messaging.utils.ReferrerUtils
import com.zenrilor.messaging.utils.Utils

import dagger.hilt.android.HiltAndroidApp

import io.branch.referral.Branch

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Arrays
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * Hilt generates Hilt_MessagingApp as the base class, and its onCreate sets up injection, so
 * super.onCreate() must run before anything that relies on injected objects.
 */
@HiltAndroidApp
class MessagingApp : Hilt_MessagingApp() {
    /**
     * Nothing in this class assigns it, so it stays null until other code sets it.
     */
    var mainActivity: MainActivity? = null
    /**
     * These four are null until their getter is first called. Each getter then builds the object
     * and returns that same object on every later call.
     */
    private var mThumbnailManager: ThumbnailManager? = null
    private var mPduLoaderManager: PduLoaderManager? = null
    private var mDrmManagerClient: DrmManagerClient? = null
    private var mTelephonyManager: TelephonyManager? = null
    /**
     * Both JSON fields are replaced with empty objects in onCreate, so any value set before that
     * is lost. Only the survey data has a setter.
     */
    private var appSurveyData: JSONObject? = null
    private var appPollResultData: JSONObject? = null
    /**
     * Set by a pool task once the keyset is loaded. It stays null until that task reaches it, and
     * it stays null if that task catches a security, access or IO error.
     */
    @JvmField
    var hybridDecrypt: HybridDecrypt? = null

    /**
     * Used for both the core and the maximum size of the pool, at twice this count. For example, 4
     * cores give 8 threads.
     */
    private var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * Taken when the instance is constructed, before onCreate runs.
     */
    private var time = DateFormatter.now()
    /**
     * Assigned in onCreate, and reading it earlier throws UninitializedPropertyAccessException.
     * The JVM name makes Java see mExecutor(), which leaves the name getMExecutor free for the
     * function below instead of clashing with the property getter.
     */
    @get:JvmName("mExecutor")
    lateinit var mExecutor: Executor

    /** [mExecutor], for the callers that ask for it as a call. */
    fun getMExecutor(): Executor = mExecutor

    override fun onCreate() {
        super.onCreate()
        Log.v(TAG, "MessagingApp Started")
        // Assigned before any thread or task starts, so all of them can reach the instance through
        // the companion accessor.
        application = this

        // When the system setting reads "true", crash collection is turned off for this run.
        val isRunningTest =
            Settings.System.getString(contentResolver, "firebase.test.lab") == "true"
        if (isRunningTest) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }

        // The queue has no bound, so tasks beyond the thread count wait rather than being
        // rejected. Because the core and maximum sizes are equal, no thread is ever above the core
        // size, so the 5-second keep-alive never removes one.
        val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
        mExecutor = ThreadPoolExecutor(
            NUMBER_OF_CORES * 2,  //Initial pool size
            NUMBER_OF_CORES * 2,  //Max pool size
            5,  //Time to wait before resizing pool
            TimeUnit.SECONDS,  //Time unit for resizing
            workQueue,
            MessagingApp.BackgroundLoaderThreadFactory("Initializer All"),
        )

        // Registered before any activity can start, so both callbacks see every activity from its
        // first onCreate.
        registerActivityLifecycleCallbacks(LifecycleHandler())
        registerActivityLifecycleCallbacks(EdgeToEdgeFallbackCallbacks())

        val app = this
        // The settings are opened here, before the threads below start, as they all read them.
        CAPreferences.init(app)
        // This runs on its own thread, apart from the pool, so DualSimUtils and the job creator set
        // up in parallel with onCreate; code that runs soon after onCreate cannot assume they are
        // ready.
        Thread {
            DualSimUtils.init(app)
            sAnalytics = GoogleAnalytics.getInstance(app)
            JobManager.create(app).addJobCreator(MeiJobCreator())
            // The periodic jobs (each schedules itself only once), and the second pack of the
            // database sync when a former process stopped before it was done.
            OutlierLevelSyncJob.scheduleOutlierLevelJob()
            LocationSyncJob.scheduleLocationJob()
            DailyMoodJob.scheduleDailyMoodJob()
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && !CAPreferences.getBoolean(CAPreference.SECOND_BATCH_DONE)) {
                SecondBatchDBSync.scheduleDatabaseSyncJob()
            }
        }.apply {
            name = "Ggl_Analytic_&_Job_Scheduler"
            start()
        }

        // With readAgain false, the defaults from the settings XML are written only if they have
        // not been applied before, so values the user changed are kept.
        loadDefaultPreferenceValues()

        (mExecutor as ThreadPoolExecutor).execute {
            // Steps inside one pool task run in order. Everything below in this task runs only
            // after initializerAll returns.
            InitializerHelper(app).initializerAll(app)

            SubscriptionUtils.primeCache(app)

            // Performance collection is enabled only when a FirebaseApp exists in this process.
            try {
                val apps = FirebaseApp.getApps(app)
                if (apps.isNotEmpty()) {
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Firebase Performance unavailable in this process", e)
            }

            // The Branch instance is created before the referrer is read on the first launch.
            Branch.getAutoInstance(app.applicationContext)
            // The referrer is read only while FIRST_LAUNCH is set. The flag is cleared even when a
            // SecurityException is caught, so it is never retried.
            if (CAPreferences.getBoolean(CAPreference.FIRST_LAUNCH)) {
                try {
                    ReferrerUtils.getReferrer(app)
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }

                CAPreferences.setBoolean(CAPreference.FIRST_LAUNCH, false)
            }
        }

        (mExecutor as ThreadPoolExecutor).execute {
            // This pool thread gets a Looper so that code started below can post to it.
            // Looper.prepare throws if the thread already has one, and that is ignored.
            try {
                Looper.prepare()
            } catch (ignored: Exception) {
            }

            ThemeManager.init(applicationContext)
            try {
                // The hybrid key types must be registered before getPrimitive can turn the keyset
                // into a HybridDecrypt.
                HybridConfig.register()
                hybridDecrypt = EncryptUtils.getOrGenerateNewKeysetHandle(applicationContext)
                    .getPrimitive(HybridDecrypt::class.java)
                // Runs only after the keyset exists. If any earlier step throws, this is skipped,
                // but Branch, Places and LiveViewManager below still start.
                EncryptUtils.pushPublicKeyIfNeeded(applicationContext)
            } catch (e: GeneralSecurityException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            } catch (e: IllegalAccessError) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            Branch.enableLogging()
            // The Places client is set up with the API key taken from the string resources.
            Places.initialize(applicationContext, getString(R.string.google_api_key))
            LiveViewManager.init(applicationContext)

            try {
                // loop() blocks for as long as the looper runs, so this task holds one pool thread
                // for that whole time and leaves the other tasks one thread fewer.
                Looper.loop()
            } catch (ignored: Exception) {
            }
        }

        // Checked on every start. Thread classification and contact sync run only when READ_SMS is
        // granted.
        val hasSmsPermission = ContextCompat.checkSelfPermission(
            this, "android.permission.READ_SMS"
        ) == PackageManager.PERMISSION_GRANTED
        Log.d(
            "MEI_CLASSIFY",
            "MessagingApp.onCreate: READ_SMS permission granted=$hasSmsPermission"
        )

        if (hasSmsPermission) {
            Log.d(
                "MEI_CLASSIFY",
                "MessagingApp.onCreate: calling ThreadClassifier.classify()"
            )
            ThreadClassifier.classify(this)

            // Each sync check runs before its repair, and the three pairs run one after another.
            // Conversation labels are refreshed only once the database has been marked as synced.
            Thread {
                val syncContactDetails = SyncContactDetails(app)
                if (syncContactDetails.checkSyncNeeded()) syncContactDetails.fixFailedSync()
                if (syncContactDetails.checkSyncTimestampNeeded()) syncContactDetails.fixTimestampFailedSync()
                if (syncContactDetails.checkCustomTagsSyncNeeded()) syncContactDetails.fixFailedCustomTagsSync()
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) DataSource.updateAllConversationsLabels(
                    app
                )
            }.start()
        }

        // MmsConfig is set up on this thread before the DownloadManager task is queued, so that
        // task always starts after MmsConfig.init has returned.
        MmsConfig.init(this)
        (mExecutor as ThreadPoolExecutor).execute {
            DownloadManager.init(app)
        }

        RateController.init(this)
        LayoutManager.init(this)

        // Requests made for the SERIF family are served by the bundled font file instead.
        TypefaceManager.overrideFont(
            applicationContext,
            "SERIF",
            "fonts/proxima-nova-regular.ttf"
        )

        // The bundled config uses the emoji font packed inside the app, so no font has to be
        // downloaded.
        EmojiCompat.init(BundledEmojiCompatConfig(this))

        appSurveyData = JSONObject()
        appPollResultData = JSONObject()

        // Runs on its own thread because reading the advertising id can block. If the read fails,
        // null is stored, which replaces any id saved on an earlier run.
        Thread {
            var info: AdvertisingIdClient.Info? = null
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            var currentAdId: String? = null
            if (info != null) {
                try {
                    currentAdId = info.id
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
            CAPreferences.setString(CAPreference.ADVERTISING_ID, currentAdId)
        }.start()

        (mExecutor as ThreadPoolExecutor).execute {
            // Ads are set up only when SlidingTabsFragment allows them. The completion callback
            // only logs each adapter's name, description and latency.
            if (SlidingTabsFragment.supportsAds()) {
                MobileAds.initialize(app) { initializationStatus: InitializationStatus ->
                    val statusMap = initializationStatus.adapterStatusMap
                    for (adapterClass in statusMap.keys) {
                        val status = statusMap[adapterClass]
                        if (status != null) {
                            Log.d(
                                TAG,
                                String.format(
                                    "Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.description,
                                    status.latency
                                )
                            )
                        }
                    }
                }
                // Ad requests from the devices with these ids are served as test ads.
                val testDeviceIds = Arrays.asList(
                    "084B88CAE48F98773B5F8192DC7A406A",
                    "889EBEB194F627262AF40439B09CC869",
                    "935E03BC843CE3E96BEDF84C30D6DAB4"
                )
                val configuration = RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build()
                MobileAds.setRequestConfiguration(configuration)
            }
        }
    }

    /**
     * Each getter creates its manager if none exists yet, so a low-memory call can build a manager
     * just to tell it to trim.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        this.getPduLoaderManager().onLowMemory()
        this.getThumbnailManager().onLowMemory()
    }

    fun getAppSurveyData(): JSONObject? {
        return appSurveyData
    }

    fun setAppSurveyData(appSurveyData: JSONObject?) {
        this.appSurveyData = appSurveyData
    }

    fun getAppPollResultData(): JSONObject? {
        return appPollResultData
    }

    @get:JvmName("deviceCountryCode")
    val deviceCountryCode: String
        get() = Utils.getDeviceISOCountryCode(applicationContext)

    /** [deviceCountryCode], for the callers that ask for it as a call. */
    fun getDeviceCountryCode(): String = deviceCountryCode

    /**
     * Built with the application context, so the cached manager does not hold on to any activity.
     */
    fun getThumbnailManager(): ThumbnailManager {
        if (mThumbnailManager == null) {
            mThumbnailManager = ThumbnailManager(applicationContext)
        }
        return mThumbnailManager!!
    }

    fun getPduLoaderManager(): PduLoaderManager {
        if (mPduLoaderManager == null) {
            mPduLoaderManager = PduLoaderManager(applicationContext)
        }
        return mPduLoaderManager!!
    }

    fun getDrmManagerClient(): DrmManagerClient {
        if (mDrmManagerClient == null) {
            mDrmManagerClient = DrmManagerClient(applicationContext)
        }
        return mDrmManagerClient!!
    }

    /**
     * The system service is looked up once and cached. The cast to the non-null type throws if the
     * lookup returns null.
     */
    fun getTelephonyManager(): TelephonyManager? {
        if (mTelephonyManager == null) {
            mTelephonyManager =
                applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
        return mTelephonyManager
    }

    /**
     * The warning is suppressed here because setDefaultValues does its own commit.
     */
    @SuppressLint("CommitPrefEdits")
    private fun loadDefaultPreferenceValues() {
        PreferenceManager.setDefaultValues(this, R.xml.settings, false)
    }

    /**
     * Synchronized on this instance so that concurrent callers share one tracker. sAnalytics may
     * already have been set by the startup thread and is created here only if it has not.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        if (sTracker == null) {
            if (sAnalytics == null) {
                sAnalytics = GoogleAnalytics.getInstance(this)
            }
            sTracker = sAnalytics!!.newTracker(R.xml.global_tracker)
        }
        return sTracker
    }

    /**
     * Names threads with the tag plus a counter starting at 1, such as "Initializer All-1" and
     * "Initializer All-2". The counter is atomic so that two threads created at once cannot share
     * a number.
     */
    private class BackgroundLoaderThreadFactory(
        private val mTag: String,
    ) :
        ThreadFactory {
        private val mCount = AtomicInteger(1)
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(
                runnable, mTag + "-"
                        + mCount.getAndIncrement()
            )
            // Each pool thread runs at the lowest priority, so startup work yields to the main
            // thread.
            if (thread.priority != Thread.MIN_PRIORITY)
                thread.priority = Thread.MIN_PRIORITY
            return thread
        }

    }

    /**
     * The flags and totals are volatile so that a write on one thread is seen by readers on other
     * threads. The progress counters are AtomicIntegers so that increments from many threads are
     * not lost.
     */
    companion object {
        private val TAG = MessagingApp::class.java.simpleName
        private var sAnalytics: GoogleAnalytics? = null
        private var sTracker: Tracker? = null

//AtomicInteger: Provides atomic operations on an int value.
//Integer: Provides basic functionality of the integer data type.

        @Volatile
        var isClassifyingThreads = true
        /**
         * The total and its progress counter describe one run. For example, a progress of 30
         * against a total of 120 is a quarter done.
         */
        @JvmField
        @Volatile
        var classifyTotal = 0
        @JvmField
        val classifyProgress = AtomicInteger(0)

        /**
         * The same flag, total and progress trio is used here for the label update.
         */
        @Volatile
        var isUpdatingLabels = false
        @Volatile
        var labelsTotal = 0
        val labelsProgress = AtomicInteger(0)

        /**
         * Each database sync pack has its own trio, so the first and second packs report progress
         * separately.
         */
        @Volatile
        var isFirstPackRunning = false
        @Volatile
        var firstPackTotal = 0
        val firstPackProgress = AtomicInteger(0)

        @Volatile
        var isSecondPackRunning = false
        @Volatile
        var secondPackTotal = 0
        val secondPackProgress = AtomicInteger(0)
        @get:Synchronized
        @get:JvmName("application")
        lateinit var application: MessagingApp

        /** The same instance as [application], for the callers that ask for it as a call. */
        @JvmStatic
        fun getApplication(): MessagingApp = application
    }
}
