/*
 * Restarts the location listener service through Utils when the system job scheduler runs this
 * job, but only while Session.ACCESS_TOKEN is set.
 */
package com.mm.neopanicguard.neopg.service.restart;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.Utils;

public class StartGpsServiceJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        if(Session.ACCESS_TOKEN != null) {
            Utils.startLocationListenerService(Session.context);
            Log.d("StartJobService", "service restarted");
        }

        // Returning false tells JobScheduler that the work finished on this thread, so no later
        // jobFinished call is expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // completing.
        return true;
    }

}
