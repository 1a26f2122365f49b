/*
 * Stand-in for the AWS Mobile SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider: Cognito (an
 * outside sign-in service) can't be had here, and the S3 stand-in on the back-end stand-in asks for no
 * credentials, so this provider fetches none.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
