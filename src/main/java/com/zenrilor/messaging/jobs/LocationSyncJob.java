/*
 * Takes one location fix per run and caches it through LocationUtils. onRunJob starts a worker
 * thread and blocks on a one-count latch. The worker checks the opt-in preference and the
 * permissions, then checks the location settings; on success, startLocationUpdates registers a
 * callback that caches the first location and unregisters itself. The worker releases the latch
 * after a fixed three-second sleep rather than when a fix arrives, and onRunJob then removes the
 * updates and turns the shared success flag into the result. scheduleLocationJob queues the
 * periodic job once per tag.
 */
package com.zenrilor.messaging.jobs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationSyncJob extends Job {

    /**
     * Set by the worker thread only when polling is opted into and a permission is held. Otherwise
     * it stays null, and stopLocationUpdates relies on that.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Has one count, released either by the worker thread or by onCancel. onRunJob waits on it
     * before it removes updates and returns.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // A one-element array lets the anonymous listeners write the outcome. It starts true, so a
        // run reports success when polling is off, when permission is missing, or when no listener
        // fires before the latch is released.
        boolean success[] = {true};

        Thread mEIThread =
                new Thread() {
                    public void run() {
                        // When the preference is false, the worker skips everything and only
                        // sleeps before it releases the latch.
                        if (CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)) {
                            // Polling is switched off only when both fine and coarse are denied;
                            // if either one is granted, the run goes on.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                // Location permission is missing, turn polling off
                                CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, false);
                                // The latch is released here directly, because the early return
                                // skips the sleep and the countdown at the end of run.
                                LocationSyncJob.this.countDownLatch.countDown();
                                return;
                            }
                            // Set up the locationRequest parameters (accuracy, frequency)
                            locationRequest = LocationRequest.create();
                            locationRequest.setInterval(300000); // 5mins
                            locationRequest.setMaxWaitTime(1800000); // 30mins
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                            // Instantiate the FusedLocationProviderClient
                            fusedLocationClient = LocationServices.getFusedLocationProviderClient((Context) getContext());

                            // Get the location from the FusedLocationProviderClient
                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    // A null result marks the run as failed and leaves the updates
                                    // registered until onRunJob removes them.
                                    if (locationResult == null) {
                                        success[0] = false;
                                        return;
                                    }

                                    // The loop breaks after its first pass, so only the first
                                    // location in the batch is cached, and the updates are removed
                                    // right after it. An empty batch caches nothing but still sets
                                    // success.
                                    for (Location location : locationResult.getLocations()) {
                                        LocationUtils.cacheLocation(getContext(), location);
                                        LocationSyncJob.this.stopLocationUpdates();
                                        break;
                                    }
                                    success[0] = true;
                                }
                            };

                            // Check whether location settings are satisfied
                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                            SettingsClient client = LocationServices.getSettingsClient((Context) getContext());
                            // The settings check is asynchronous. Its listeners are called later
                            // on the main thread, and only the success path starts updates.
                            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                                // Permission is checked again because this listener runs later. If
                                // both permissions are denied, the run is marked as failed and no
                                // updates start.
                                @Override
                                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                    // Location settings are satisfied, start location updates
                                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                        // Location permission is missing
                                        success[0] = false;
                                        return;
                                    }
                                    LocationSyncJob.this.startLocationUpdates();
                                }
                            });

                            task.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (e instanceof ResolvableApiException) {
                                        // Location settings are not satisfied, but can be resolved
                                    }
                                    // Any settings failure, resolvable or not, marks the run as
                                    // failed.
                                    success[0] = false;
                                }
                            });
                        }
                        // Sleep for 3 secs
                        SystemClock.sleep(3000);

                        // Countdown!
                        LocationSyncJob.this.countDownLatch.countDown();
                    }
                };
        mEIThread.start();

        try {
            // No timeout is given, so onRunJob waits until the worker or onCancel counts down. An
            // interrupt ends the wait early, leaving the flag as it stands.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }

        // Removes the callback if no fix arrived within the window. It does nothing when the
        // client was never created.
        stopLocationUpdates();

        return success[0] ? Result.SUCCESS : Result.FAILURE;
    }

    @Override
    protected void onCancel() {
        // Waits three seconds and releases the latch so that a blocked onRunJob can return. It
        // then removes any registered callback before the library's own cancel handling.
        SystemClock.sleep(3000);
        countDownLatch.countDown();
        stopLocationUpdates();
        super.onCancel();
    }

    /**
     * Only the first call schedules the job. The request repeats every 6 hours with a 3-hour flex,
     * so each run lands in the last 3 hours of its 6-hour period, and it runs only when the
     * battery is not low and some network is present.
     */
    public static void scheduleLocationJob() {
        if (!JobManager.instance().getAllJobRequestsForTag("job_location_sync").isEmpty()) {
            // Job existed
            return;
        }
        new JobRequest.Builder("job_location_sync")
                .setPeriodic(TimeUnit.HOURS.toMillis(6), TimeUnit.HOURS.toMillis(3))
                .setUpdateCurrent(true)
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setRequirementsEnforced(true)
                .build()
                .schedule();
    }

    /**
     * Called only from the settings success listener, after the worker thread has set
     * locationRequest, locationCallback and fusedLocationClient. It returns without registering
     * when both permissions are denied.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * The null check covers runs where the worker returned before it created the client.
     */
    private void stopLocationUpdates() {
        if(fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
}
