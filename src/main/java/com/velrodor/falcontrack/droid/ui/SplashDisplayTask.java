/*
 * Holds the splash for a minimum time off the main thread, then notifies SplashController on the
 * main thread. doInBackground first polls until app dependencies are loaded, an app update is in
 * progress, or the controller is destroying. It then sleeps off whatever remains of durationMs.
 * onPostExecute calls onSplashDurationComplete, and stop cancels the task with interruption.
 */
package com.velrodor.falcontrack.droid.ui;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.tortalia.mobile.mvp.ApplicationController;
import com.velrodor.falcontrack.controllers.SplashController;
import com.velrodor.falcontrack.droid.FalconTrackApplication;
import com.velrodor.messenger.services.AppUpdateService;

public class SplashDisplayTask extends AsyncTask<Void, Void, Void> {

    private long sleepIntervalMs;
    private int durationMs;

    private SplashController splashController;
    private FalconTrackApplication application;

    public SplashDisplayTask(long sleepIntervalMs, int durationMs, SplashController splashController, FalconTrackApplication application) {
        this.sleepIntervalMs = sleepIntervalMs;
        this.durationMs = durationMs;
        this.splashController = splashController;
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("SplashDisplayControllerTask");
        long startTimeMs = SystemClock.elapsedRealtime();
        ApplicationController<?> appController = application.getController();

        boolean doContinue = !splashController.isDestroying() && appController.areDependenciesLoaded();
        // Each pass sleeps once even after doContinue turns true. An interrupt is only printed, so
        // cancel(true) does not end this loop.
        while (!doContinue && !splashController.isDestroying()) {
            doContinue = appController.areDependenciesLoaded() || AppUpdateService.isAppUpdateInProgress();
            System.out.println("SplashDisplayControllerTask looping because of " + doContinue);
            try {
                Thread.sleep(sleepIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
        // Example: durationMs 3000 and a 1250 ms wait give a delta of 1750. With 100 ms steps the
        // loop sleeps 18 times, about 1800 ms, and ends at -50. If the wait already exceeded
        // durationMs, no sleep happens.
        long callbackTimeDelta = durationMs - elapsedTimeMs;

        while (callbackTimeDelta > 0) {
            try {
                Thread.sleep(sleepIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            callbackTimeDelta -= sleepIntervalMs;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread, and AsyncTask skips it once the task is cancelled.
        splashController.onSplashDurationComplete();
    }

    public void stop() {
        // cancel(true) is skipped only when the task has finished and was already cancelled.
        boolean running = this.getStatus().equals(Status.RUNNING);
        boolean pending = this.getStatus().equals(Status.PENDING);
        boolean cancelled = this.isCancelled();

        if (running || pending || !cancelled) {
            this.cancel(true);
        }
    }
}
