/*
 * Integer priority codes for three kinds of background IO job.
 */
package com.velrodor.messenger.domain;

public class JobPrioritizer {
    public static final int IO_BG_FG_GET_JOB = 0;
    public static final int IO_BG_OUTGOING_CUD_JOB = 1;
    public static final int IO_BG_INCOMING_CUD_JOB = 10;
}
