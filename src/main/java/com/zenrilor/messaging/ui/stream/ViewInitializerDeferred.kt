package com.zenrilor.messaging.ui.stream

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.R
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.settings.SettingsFragment
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.concurrent.thread

class ViewInitializerDeferred(fragment: StreamListFragment, binding: FragmentStreamNewBinding) {

  /**
   * Weak references keep these listeners from holding the fragment and its views alive; every use
   * calls get() again and does nothing once they are cleared.
   */
  val fragment = WeakReference(fragment)
  val binding = WeakReference(binding)
  /**
   * Resolved once on first use and then cached, so a later re-attach to a new activity is not seen
   * here.
   */
  private val activity by lazy {
    fragment.activity
  }

  fun init() {


    binding.get()?.emptyStateAction?.setOnClickListener {
      fragment.get()?.onActionClick()
    }

    binding.get()?.hideButton?.setOnClickListener {
      binding.get()?.hideRadioButton?.isChecked = true
    }

    binding.get()?.enableButton?.setOnClickListener {
      binding.get()?.enableRadioButton?.isChecked = true
    }

    binding.get()?.swipeToRefresh?.setOnRefreshListener(SwipyRefreshLayout.OnRefreshListener {
      // loadMore runs on a new background thread rather than the main thread, so it must not touch
      // views directly.
      thread {
        fragment.get()?.streamLoader?.loadMore()
      }
    })

    binding.get()?.radioGroup?.setOnCheckedChangeListener { radioGroup, radioButtonIndex ->
      when (radioButtonIndex) {
        R.id.enable_radio_button -> {

          if (activity is MainActivity) {
            val mainActivity: MainActivity = activity as MainActivity

            // An already synced database skips the default-SMS and READ_SMS checks and goes
            // straight to the upload.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {


              binding.get()?.previewRootParent.let { previewRootParent ->

                binding.get()?.bottomBar.let {


                  ViewUtil.hideViews(previewRootParent, it)
                }
              }


              ViewUtil.showViews(binding.get()?.progressOptimization)
              // The synced path starts the bar at 90 and ends at 95, because little work is left;
              // the unsynced path below starts at 5.
              binding.get()?.progressOptimization?.setProgress(90, true)

              binding.get()?.emptyStateText.let { textView ->
                textView?.text = "Enabling the stream experience"
              }


              UploadUtil.uploadAndInsertDummySms(mainActivity, object : OptPollingResponseListener {
                override fun onSuccess(s: String) {
                  // On success the stream is switched on and the pre-showcase is marked as seen
                  // before the sync starts, so the stored preferences already describe the enabled
                  // state.
                  StreamListFragment.enabledFromPreview = true
                  CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true)
                  CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, true)
                  CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)
                  binding.get()?.progressOptimization?.setProgress(95, true)
                  binding.get()?.emptyStateText?.let {
                    it.text = "Initializing the stream"

                  }
                  fragment.get()?.startDataBaseSync()
                }

                // On failure both feature flags are turned back off and the button is unchecked,
                // so the stored preferences and the UI return to the preview state.
                override fun onFailure(s: String) {
                  CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false)
                  CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false)

                  CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)
                  binding.get()?.enableRadioButton?.isChecked = false

                  binding.get()?.previewRootParent.let { previewRootParent ->

                    binding.get()?.bottomBar.let {

                      ViewUtil.showViews(previewRootParent, it)
                    }
                  }


                  ViewUtil.hideViews(binding.get()?.progressOptimization)
                  Console.showSnackBar(mainActivity, s, 5, false, null, null)
                }
              })


            } else if (!Utils.isDefaultSmsApp(activity)) {
              if (activity is MainActivity) {
                (activity as MainActivity).askDefaultSMS()
              }
              binding.get()?.enableRadioButton?.let {
                it.isChecked = false
              }
            } else if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {

              binding.get()?.previewRootParent.let { previewRootParent ->

                binding.get()?.bottomBar.let {
                  ViewUtil.hideViews(previewRootParent, it)
                }
              }


              ViewUtil.showViews(binding.get()?.progressOptimization)
              binding.get()?.progressOptimization?.setProgress(5, true)
              binding.get()?.emptyStateText?.let { textView ->

                textView.text = "Enabling the stream experience"

              }


              UploadUtil.uploadAndInsertDummySms(mainActivity, object : OptPollingResponseListener {
                override fun onSuccess(s: String) {
                  StreamListFragment.enabledFromPreview = true
                  CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true)
                  CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, true)
                  CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)
                  binding.get()?.progressOptimization?.setProgress(10, true)
                  binding.get()?.emptyStateText?.let { textView ->

                    textView.text = "Initializing the stream"
                  }
                  fragment.get()?.startDataBaseSync()

                  // This is checked once, right after startDataBaseSync returns, so the message
                  // only changes if the sync is already running at that moment.
                  if (DatabaseSync.isRunning()) {

                    binding.get()?.progressOptimization?.setProgress(10, true)
                    binding.get()?.emptyStateText?.let { textView ->
                      textView.text = "Optimizing your stream experience"

                    }
                  }
                }

                override fun onFailure(s: String) {
                  CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false)
                  CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false)

                  CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)
                  binding.get()?.enableRadioButton?.let {
                    it.isChecked = false
                  }

                  binding.get()?.previewRootParent.let { previewRootParent ->

                    binding.get()?.bottomBar.let {
                      ViewUtil.showViews(previewRootParent, it)
                    }
                  }


                  ViewUtil.hideViews(binding.get()?.progressOptimization)
                  Console.showSnackBar(mainActivity, s, 5, false, null, null)

                }
              })


            } else {

              binding.get()?.enableRadioButton?.let {
                it.isChecked = false
              }
              Console.showSnackBar(mainActivity, mainActivity.getString(R.string.read_sms_permission), 5, false,
                  mainActivity.getString(R.string.mGrantPermissions), { v ->
                Permissions(activity).requestReadSMSPermission()
              })
            }
            // This event is logged on every enable tap from a MainActivity, whichever branch ran,
            // before the upload result is known.
            val bundle = Bundle()
            bundle.putInt("value", 1)
            activity?.let {
              FirebaseAnalytics.getInstance(it).logEvent("stream_enabled", bundle)
            }
          }
        }
        R.id.hide_radio_button -> {

          // Hiding is written to preferences at once, independent of whether the activity is a
          // MainActivity.
          CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false)
          CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)
          val handler = Handler(Looper.getMainLooper())
          if (activity is MainActivity) {
            val mainActivity: MainActivity = activity as MainActivity

            Console.showSnackBar(mainActivity, mainActivity.getString(R.string.stream_hidden_successfully),
                3, false,
                mainActivity.getString(R.string.change_in_settings), {
              // Open Stream Settings
              val preferencesIntent = Intent(mainActivity,
                  SettingsActivity::class.java).apply {
                putExtra("category", R.xml.settings_crushh)
                putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_STREAM)
              }
              mainActivity.startActivity(preferencesIntent)
            })
            // The fragment is reloaded 3050 ms later, just after the 3 passed to the snackbar, so
            // the snackbar and its settings action stay usable until the reload.
            handler.postDelayed({
              mainActivity.reloadViewFragment()
            }, 3050)
          }
        }
      }
    }


    // Locale.ROOT keeps the lowercase comparison independent of the device locale, for example the
    // Turkish dotless i.
    if (fragment.get()?.argManager?.shouldOpenKeyboard ?: false || Build.MANUFACTURER.lowercase(Locale.ROOT) == "blackberry") {
      KeyboardUtils.hide(activity, binding.get()?.streamContentPreview)
    }
  }

}
