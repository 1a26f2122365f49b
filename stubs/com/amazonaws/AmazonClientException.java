/*
 * Stand-in for the AWS Mobile SDK's com.amazonaws.AmazonClientException (Cognito and S3 can't be had here;
 * see services.s3.AmazonS3Client): the error that the S3 stand-in reports when a request fails.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
