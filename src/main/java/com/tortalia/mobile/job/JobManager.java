/*
 * Keeps one handler in a static field that every AsyncJob posts and cancels through, so set it
 * before posting.
 */
package com.tortalia.mobile.job;

import com.tortalia.core.objectflavor.VanilaObject;

public class JobManager extends VanilaObject{

    private static IJobHandler sJobHandler;

    public static void setJobHandler(final IJobHandler jobHandler){
        sJobHandler = jobHandler;
    }

    public static IJobHandler getJobHandler(){
        return sJobHandler;
    }
}
