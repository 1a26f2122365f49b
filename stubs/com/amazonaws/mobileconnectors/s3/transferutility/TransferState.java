/*
 * Stand-in for the AWS Mobile SDK's TransferState (see TransferUtility here): the states a transfer reports.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED,
    WAITING_FOR_NETWORK
}
