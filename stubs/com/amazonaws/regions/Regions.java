/*
 * Stand-in for the AWS Mobile SDK's com.amazonaws.regions.Regions (see services.s3.AmazonS3Client): the
 * S3 stand-in lives on the back-end stand-in, so the region names nothing.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
