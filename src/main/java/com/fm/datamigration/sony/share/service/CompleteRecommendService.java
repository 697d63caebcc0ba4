package com.fm.datamigration.sony.share.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fm.datamigration.sony.ui.CompleteRecommendActivity;

import app.util.Logger;
import app.util.NetworkUtils;

/**
 * Tells the completion screen when it may load its recommended apps. The screen starts this
 * service with its Messenger and schedules it as a job that needs a network. The screen gets
 * what=2 (start loading) once, as soon as there is a network: at once if it is already connected,
 * else when the job runs. While there is none it gets what=1 with ERROR.
 */
public class CompleteRecommendService extends JobService {
    private static final String TAG = "CompleteRecommendService";
    /** Job id kept far from WorkManager's ids, which count up from 0. */
    public static final int JOB_ID = Integer.MAX_VALUE;
    public static final String MESSENGER_INTENT_KEY = "messenger_intent_key";

    private Messenger messenger;
    private boolean jobStarted = false;
    private boolean loadStarted = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            messenger = intent.getParcelableExtra(MESSENGER_INTENT_KEY);
            // A new screen asks anew.
            loadStarted = false;
        }
        // The job may have run before the Messenger arrived.
        if (jobStarted || NetworkUtils.isNetworkConnected(this)) {
            startLoading();
        } else {
            send(1, CompleteRecommendActivity.ViewState.ERROR);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug(TAG, "onStartJob " + params.getJobId());
        jobStarted = true;
        startLoading();
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startLoading() {
        if (messenger != null && !loadStarted) {
            loadStarted = true;
            send(2, null);
        }
    }

    private void send(int what, Object obj) {
        if (messenger == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Logger.warn(TAG, "send " + what + " failed : " + e);
        }
    }
}
