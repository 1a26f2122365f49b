package com.tortalia.mobile.job;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Job lifecycle codes 0 to 4.
 */
public class JobState extends VanilaObject{

    /**
     * Public and mutable; compare this value, not JobState references.
     */
    public int state;
    public static final int STATE_CREATED = 0;
    public static final int STATE_AWAITING = 1;
    public static final int STATE_EXECUTING = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_FINISHED = 4;


    private JobState(final int state){
        this.state = state;
    }

    public static JobState asStateCreated(){
        JobState jobState = new JobState(STATE_CREATED);
        return jobState;
    }

    public static JobState asStateAwaiting(){
        JobState jobState = new JobState(STATE_AWAITING);
        return jobState;
    }

    public static JobState asStateExecuting(){
        JobState jobState = new JobState(STATE_EXECUTING);
        return jobState;
    }

    public static JobState asStateCancelled(){
        JobState jobState = new JobState(STATE_CANCELLED);
        return jobState;
    }

    public static JobState asStateFinished(){
        JobState jobState = new JobState(STATE_FINISHED);
        return jobState;
    }
}
