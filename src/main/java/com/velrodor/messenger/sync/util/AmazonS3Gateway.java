/*
 * Wraps one S3 bucket: a Cognito identity pool supplies credentials to an S3 client, and a
 * TransferUtility on that client runs uploads and downloads. Each start call returns an integer
 * transfer id that later calls pass back to resume, reattach a listener, test state, cancel or
 * drop the record. Downloads land under basePath, which the local-path helpers also read.
 * createInstance must run once before getInstance returns anything.
 */
package com.velrodor.messenger.sync.util;

import android.content.Context;
import android.net.Uri;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class AmazonS3Gateway {

  private final String logTag = AmazonS3Gateway.class.getSimpleName();

  private static AmazonS3Gateway instance = null;

  private AmazonS3Client s3Client;
  private TransferUtility transferUtility;
  private String basePath;
  private String bucketName;

  private AmazonS3Gateway(Context context, String basePath, String identityPoolId, String bucketName, Regions regions) {

    this.basePath = basePath;
    this.bucketName = bucketName;

    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
            context, identityPoolId,
            regions);

    s3Client = new AmazonS3Client(credentialsProvider);
    transferUtility = new TransferUtility(s3Client, context);
  }

  /**
   * Only the first call builds the gateway; later calls return it unchanged and ignore their
   * arguments.
   */
  public static AmazonS3Gateway createInstance(Context context, String basePath, String identityPoolId, String bucketName,
                                               Regions regions, String cacheDirectory) {

    if (instance == null) {
      instance = new AmazonS3Gateway(context, basePath, identityPoolId, bucketName, regions);
    }
    return instance;
  }

  public static AmazonS3Gateway getInstance() {
    return instance;
  }

  public String getURLForKey(String key) {
    return s3Client.getResourceUrl(bucketName, key);
  }

  public String getLocalFilePath(String fileName) {
    return basePath + "/" + fileName;
  }

  /**
   * Always inserts a dot, so the extension must come without one to match the path download
   * writes: "jpg" gives basePath/link.jpg, while ".jpg" gives basePath/link..jpg.
   */
  public boolean isLocalFileExists(String attachmentLink, String fileExtension) {
    File file = new File(basePath + "/" + attachmentLink + "." + fileExtension);
    return file.exists();
  }

  /**
   * Returns -1 without starting anything when filePath is null, the same value
   * isTransferInProgress treats as no transfer; otherwise returns the id of the queued upload,
   * whose progress reaches transferListener.
   */
  public int upload(String filePath, String key, TransferListener transferListener) {

    if (filePath == null) {
      return -1;
    }

    File file = new File(filePath);
    if (true) {
      StringBuilder sb = new StringBuilder();
      sb.append("file Name:: ").append(file.getName());
    }

    if (true) {
      StringBuilder sb = new StringBuilder();
      sb.append("filePath :: ").append(file.getAbsolutePath());
    }

    TransferObserver transferObserver = transferUtility.upload(bucketName, key, file);
    transferObserver.setTransferListener(transferListener);
    return transferObserver.getId();
  }

  /**
   * The local file is basePath/key plus the extension, with a dot added only when missing: key
   * "a1" with "jpg" or ".jpg" both give basePath/a1.jpg. A null fileExtension throws before any
   * transfer starts.
   */
  public int download(String key, String fileExtension, TransferListener transferListener) {
    File file = new File(basePath +
            "/" + key + (fileExtension.startsWith(".") ? "" : ".") + fileExtension);
    if (true) {
      StringBuilder sb = new StringBuilder();
      sb.append("download : file Name:: ").append(file.getName());
    }
    if (true) {
      StringBuilder sb = new StringBuilder();
      sb.append("download : filePath :: ").append(file.getAbsolutePath());
    }

    TransferObserver transferObserver = transferUtility.download(bucketName, key, file);
    transferObserver.setTransferListener(transferListener);
    transferObserver.refresh();
    return transferObserver.getId();
  }

  /**
   * Reattaches the listener and resumes the transfer unless it is already IN_PROGRESS; uploadById
   * does the same.
   */
  public void downloadById(int transferId, TransferListener transferListener) {
    TransferObserver transferObserver = transferUtility.getTransferById(transferId);
    transferObserver.setTransferListener(transferListener);
    if (transferObserver.getState() != TransferState.IN_PROGRESS) {
      transferUtility.resume(transferId);
    }
  }

  public void uploadById(int transferId, TransferListener transferListener) {
    TransferObserver transferObserver = transferUtility.getTransferById(transferId);
    transferObserver.setTransferListener(transferListener);
    if (transferObserver.getState() != TransferState.IN_PROGRESS) {
      transferUtility.resume(transferId);
    }
  }

  /**
   * IN_PROGRESS, WAITING and WAITING_FOR_NETWORK all count as running, and only then is the
   * listener attached, so finished, failed or cancelled transfers get no callbacks from here. An
   * id of -1, or one with no record, yields false.
   */
  public boolean isTransferInProgress(int transferId, TransferListener transferListener) {
    boolean isInProgress = false;
    if (transferId != -1) {
      TransferObserver transferObserver = transferUtility.getTransferById(transferId);
      if (transferObserver != null) {
        if (transferObserver.getState() == TransferState.IN_PROGRESS ||
                transferObserver.getState() == TransferState.WAITING||
                transferObserver.getState() == TransferState.WAITING_FOR_NETWORK) {
          transferObserver.setTransferListener(transferListener);
          isInProgress = true;
        }
      }
    }
    return isInProgress;
  }

  public void delete(String key) {
    s3Client.deleteObject(bucketName, key);
  }

  /**
   * A transfer with no record reports as cancelled, so a deleted record and a real cancel look the
   * same to callers.
   */
  public boolean isCancelled(int transferId) {
    TransferObserver transferObserver = transferUtility.getTransferById(transferId);
    return (transferObserver == null? true : transferObserver.getState() == TransferState.CANCELED);
  }

  /**
   * Returns false when no record exists; otherwise attaches the listener, then returns
   * TransferUtility's own cancel result.
   */
  public boolean cancel(int transferId, TransferListener transferListener) {
    TransferObserver transferObserver = transferUtility.getTransferById(transferId);
    if (transferObserver == null) {
      return false;
    }
    transferObserver.setTransferListener(transferListener);
    return transferUtility.cancel(transferId);
  }

  public void deleteId(int transferId) {
    transferUtility.deleteTransferRecord(transferId);
  }

  /**
   * Divides by 1024 per unit and stops at the first unit below 512: 1,048,576 bytes gives 1024 KB,
   * then "1.00 MB". Sizes under 1 KB still show in KB (100 gives "0.10 KB"), 512 TB or more gives
   * an empty string, and decimals follow the default locale.
   */
  public String getBytesString(long bytes) {
    String[] sizes = new String[]{"KB", "MB", "GB", "TB"};
    double result = (double) bytes;

    for (int i = 0; i < sizes.length; i++) {
      result /= 1024;
      if (result < 512) {
        return String.format("%.2f", result) +
                " " + sizes[i];
      }
    }
    return "";
  }

  /**
   * Streams the Uri's content, 2046 bytes at a time, into a new randomly named file in the
   * app-private SampleImagesDir and returns it; each call makes a new file, which the caller owns.
   */
  public File copyContentUriToFile(Context context, Uri uri) throws IOException {
    InputStream inputStream = context.getContentResolver()
            .openInputStream(uri);

    File file = new File(context.getDir("SampleImagesDir", Context.MODE_PRIVATE),
            UUID.randomUUID().toString());

    file.createNewFile();
    FileOutputStream fileOutputStream = new FileOutputStream(file);

    byte[] buffer = new byte[2046];
    int numBytesRead;
    while ((numBytesRead = inputStream.read(buffer)) != -1) {
      fileOutputStream.write(buffer, 0, numBytesRead);
    }
    fileOutputStream.flush();
    fileOutputStream.close();
    inputStream.close();

    return file;
  }

}
