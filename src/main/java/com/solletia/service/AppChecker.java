/*
 * WorkManager worker that, on each run, asks the shared AppContext instance to start the
 * foreground service when that is needed, then reports success.
 */
package com.solletia.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.solletia.mmessanger.AppContext;

public class AppChecker extends Worker {

    public AppChecker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // No outcome of this call is checked, so the worker returns success whatever happened
        // here.
        AppContext.getInstance().autoStartForegroundServiceIfRequired();

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

}
