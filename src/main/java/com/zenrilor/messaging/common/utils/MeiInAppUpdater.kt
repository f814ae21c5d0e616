package com.zenrilor.messaging.common.utils

import android.app.Activity
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import java.util.concurrent.TimeUnit

/**
 * Actualizaciones dentro de la app usando la Play In-App Update API.
 *
 * Ofrece dos modos:
 * - **Flexible** (nudge suave): la actualización se descarga en segundo plano y al
 *   terminar se muestra un Snackbar con "Reiniciar" que completa la instalación.
 *   El nudge suave solo se ofrece si no se pidió en los últimos [SOFT_NUDGE_COOLDOWN_MS].
 * - **Inmediato**: Play bloquea la app hasta terminar la actualización.
 *
 * Si Play no puede informar actualizaciones, solo se loguea y se invoca el
 * callback de no disponible.
 */
class MeiInAppUpdater(private val activity: AppCompatActivity) {

    companion object {
        private val SOFT_NUDGE_COOLDOWN_MS = TimeUnit.DAYS.toMillis(7)
    }

    private val manager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(activity) }

    // Debe registrarse en onCreate/onStart de la activity
    private val launcher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                Log.d("MeiInAppUpdater", "Flujo de actualización no completado, resultCode=${result.resultCode}")
            }
        }

    private var listenerRegistered = false
    private val installListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartSnackbar()
        }
    }

    /** Bloqueante: la app se frena hasta terminar la actualización. */
    fun startImmediate(onUnavailable: Runnable) {
        start(AppUpdateType.IMMEDIATE, requireStaleness = false, onUnavailable = onUnavailable)
    }

    /** Actualización que se descarga en segundo plano y se instala al reiniciar. */
    fun startFlexible(onUnavailable: Runnable) {
        start(AppUpdateType.FLEXIBLE, requireStaleness = false, onUnavailable = onUnavailable)
    }

    /**
     * Nudge suave con cooldown de 7 días: solo se ofrece si
     * clientVersionStalenessDays >= 7 (el usuario lleva al menos una semana
     * sin actualizar).
     */
    fun startSoftNudgeIfStale() {
        val lastPrompt = CAPreferences.getLong(CAPreference.IN_APP_UPDATE_LAST_PROMPT)
        // With lastPrompt 1,000 and now 1,000 + 6 days, the difference is under 604,800,000 ms, so
        // the nudge is skipped.
        if (lastPrompt > 0 && System.currentTimeMillis() - lastPrompt < SOFT_NUDGE_COOLDOWN_MS) {
            Log.d("MeiInAppUpdater", "Nudge suave en cooldown, no se ofrece")
            return
        }
        // The empty callback means a missing or too-fresh update is dropped silently; the cooldown
        // check above only skips when a prompt time was stored, so a stored 0 or negative value
        // never blocks.
        start(AppUpdateType.FLEXIBLE, requireStaleness = true, onUnavailable = {})
    }

    private fun start(type: Int, requireStaleness: Boolean, onUnavailable: Runnable) {
        // Play tasks deliver results on the main thread, and the activity check needs the UI
        // thread; an activity already closing gets no callback at all, not even onUnavailable.
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }

            val task = manager.appUpdateInfo

            task.addOnSuccessListener { info ->
                if (!canServe(info, type, requireStaleness)) {
                    onUnavailable.run()
                    return@addOnSuccessListener
                }

                if (type == AppUpdateType.FLEXIBLE) {
                    // Registered before launching so a DOWNLOADED state during the background
                    // download shows the restart Snackbar; the guard keeps repeated calls from
                    // adding it twice.
                    registerInstallListener()
                }

                try {
                    // Intento de update -> registramos la marca de tiempo para el cooldown
                    CAPreferences.setLong(CAPreference.IN_APP_UPDATE_LAST_PROMPT, System.currentTimeMillis())

                    manager.startUpdateFlowForResult(
                        info,
                        launcher,
                        AppUpdateOptions.newBuilder(type).build()
                    )
                } catch (e: Exception) {
                    Log.w("MeiInAppUpdater", "No se pudo lanzar el flujo de actualización", e)
                    // Undoes the registration above when the flow never started.
                    unregisterInstallListener()
                    onUnavailable.run()
                }

            }.addOnFailureListener { e ->
                // Play no puede informar actualizaciones: silencioso
                Log.d("MeiInAppUpdater", "Play no puede informar actualizaciones: ${e.message}")
                onUnavailable.run()
            }
        }
    }

    private fun canServe(info: AppUpdateInfo, updateType: Int, requireStaleness: Boolean): Boolean {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            return false
        }

        if (!info.isUpdateTypeAllowed(updateType)) {
            return false
        }
        if (requireStaleness) {
            // Play can report no staleness; mapping null to -1 makes the check below reject it, so
            // the soft nudge needs a known staleness of at least 7 days.
            val staleness = info.clientVersionStalenessDays() ?: -1
            // This 7 is a literal, separate from SOFT_NUDGE_COOLDOWN_MS; changing one does not
            // change the other.
            if (staleness < 7) {
                return false
            }
        }
        return true
    }

    /**
     * Para IMMEDIATE: al reanudar, si había una actualización en curso se retoma
     * el flujo para que el usuario no pueda salir sin instalarla.
     */
    fun onResume() {
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (activity.isFinishing || activity.isDestroyed) {
                return@addOnSuccessListener
            }

            when {
                // FLEXIBLE descargó completamente
                info.installStatus() == InstallStatus.DOWNLOADED -> showRestartSnackbar()

                // IMMEDIATE quedó a medias: lo retomamos
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    try {
                        manager.startUpdateFlowForResult(
                            info,
                            launcher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        )
                    } catch (e: Exception) {
                        Log.w("MeiInAppUpdater", "No se pudo retomar la actualización inmediata", e)
                    }
                }
            }
        }.addOnFailureListener { }
    }

    /**
     * Call when the activity is destroyed so the listener stops holding this updater and its
     * activity.
     */
    fun destroy() {
        unregisterInstallListener()
    }

    private fun registerInstallListener() {
        if (listenerRegistered) {
            return
        }
        manager.registerListener(installListener)
        listenerRegistered = true
    }

    private fun unregisterInstallListener() {
        if (!listenerRegistered) {
            return
        }
        manager.unregisterListener(installListener)
        listenerRegistered = false
    }

    private fun showRestartSnackbar() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Without a content view there is nowhere to anchor the Snackbar, so the prompt is
        // skipped; onResume will offer it again.
        val rootView = activity.findViewById<View>(android.R.id.content) ?: return
        // Indefinite so the restart prompt stays until the user acts.
        Snackbar
            .make(rootView, activity.getString(R.string.in_app_update_downloaded), Snackbar.LENGTH_INDEFINITE)
            .setAction(activity.getString(R.string.in_app_update_restart)) {
                // Unregistered before completeUpdate because the install restarts the app and no
                // further states are needed.
                unregisterInstallListener()
                manager.completeUpdate()
            }
            .show()
    }
}
