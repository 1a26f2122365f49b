/*
 * Stand-in for the AWS Mobile SDK's com.amazonaws.services.s3.AmazonS3Client: S3 can't be had here, so the
 * objects are kept by the back-end stand-in, under PUT, GET and DELETE on {server}/s3/<bucket>/<key>, where
 * {server} is the app's own server setting (BuildConfig.HTTP_SERVER_BASE_URL, the system property
 * falcontrack.http.server). Failures are reported as AmazonClientException, with the I/O error as the cause.
 */
package com.amazonaws.services.s3;

import android.net.Uri;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.velrodor.falcontrack.droid.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public String getResourceUrl(String bucketName, String key) {
        String server = BuildConfig.HTTP_SERVER_BASE_URL;
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/s3/" + Uri.encode(bucketName) + "/" + Uri.encode(key);
    }

    /** Deleting a key that is not there is no error, as on S3. */
    public void deleteObject(String bucketName, String key) {
        send("DELETE", bucketName, key, null, null);
    }

    /** Used by the TransferUtility stand-in. */
    public void putObject(String bucketName, String key, File file) {
        send("PUT", bucketName, key, file, null);
    }

    /** Used by the TransferUtility stand-in: writes the object into destination. */
    public void getObject(String bucketName, String key, File destination) {
        send("GET", bucketName, key, null, destination);
    }

    private void send(String method, String bucketName, String key, File upload, File download) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getResourceUrl(bucketName, key)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (upload != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(upload.length());
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                copy(new FileInputStream(upload), connection.getOutputStream());
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2 && !(code == HttpURLConnection.HTTP_NOT_FOUND && "DELETE".equals(method))) {
                throw new AmazonClientException(method + " " + bucketName + "/" + key + " failed: HTTP " + code);
            }
            if (download != null) {
                File parent = download.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                copy(connection.getInputStream(), new FileOutputStream(download));
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
