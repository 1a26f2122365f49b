/*
 * Gives the priority number used to order jobs.
 */
package com.tortalia.mobile.job;

public interface IPrioritable {
    public int getPriority();
}
