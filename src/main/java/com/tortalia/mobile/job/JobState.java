/*
 * Job state as an int code wrapped in an object. The private constructor means instances come only
 * from the factory methods below, each returning a new object, so code must compare the state
 * field, not references.
 */
package com.tortalia.mobile.job;

import com.tortalia.core.objectflavor.VanilaObject;

public class JobState extends VanilaObject{

    public int state;
    /**
     * Codes run 0 to 4: created, awaiting, executing, cancelled, finished.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_AWAITING = 1;
    public static final int STATE_EXECUTING = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_FINISHED = 4;


    private JobState(final int state){
        this.state = state;
    }

    public static JobState asStateCreated(){
        return new JobState(STATE_CREATED);
    }

    public static JobState asStateAwaiting(){
        return new JobState(STATE_AWAITING);
    }

    public static JobState asStateExecuting(){
        return new JobState(STATE_EXECUTING);
    }

    public static JobState asStateCancelled(){
        return new JobState(STATE_CANCELLED);
    }

    public static JobState asStateFinished(){
        return new JobState(STATE_FINISHED);
    }
}
