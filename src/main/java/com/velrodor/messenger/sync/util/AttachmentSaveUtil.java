/*
 * Copies an attachment file to a destination: image types are first decoded, downsampled to the
 * device height and re-encoded, while a plain channel copy serves other types and any case where
 * the image path fails or throws. Both paths create dest if missing, overwrite it otherwise, and
 * report success as a boolean rather than throwing.
 */
package com.velrodor.messenger.sync.util;

import android.graphics.Bitmap;

import com.tortalia.droid.imageloader.ImageProcessingUtil;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AttachmentSaveUtil {

  private static boolean writeCompressedImage(File src, File dest) {
    boolean success = false;
    // An existing dest is reused; the FileOutputStream below truncates it before writing.
    if(!dest.exists()) {
      try {
        System.out.println("AttachmentSaveUtil : " + dest.getAbsolutePath());
        dest.createNewFile();
      } catch (IOException ex) {
        ex.printStackTrace();
        return false;
      }
    }

    MobilePlatformInfo platformInfo = (MobilePlatformInfo)MobilePlatformFactoryLocator.getMobilePlatformFactory()
            .getPlatformInfo();

    // Both bounds read the same height, so reqHeight = min*min/max + min is twice the height: 800
    // gives 800*800/800 + 800 = 1600. A zero height makes the division throw ArithmeticException,
    // which copyFile catches and answers with a plain copy.
    int max = (int)platformInfo.deviceHeightInDpi;
    int min = (int)platformInfo.deviceHeightInDpi;

    int reqHeight = min * min / max + min;

    Bitmap bitmap = ImageProcessingUtil.decodeSampledBitmapFromFile(
            src.getAbsolutePath(), min, reqHeight, null);

    // The decoded bitmap becomes one byte array written in a single channel write; success needs
    // every byte written, otherwise copyFile falls back to the channel copy.
    byte[] bytesArray = BitmapUtils.toJpegImageBytes(bitmap, 0, 0, 100);
    ByteBuffer byteBuffer = ByteBuffer.wrap(bytesArray);

    FileOutputStream fileOutputStream = null;
    FileChannel writeChannel = null;

    try {
      fileOutputStream = new FileOutputStream(dest);
      writeChannel = fileOutputStream.getChannel();
      int numOfBytesWritten = writeChannel.write(byteBuffer);

      fileOutputStream.close();

      success = numOfBytesWritten == bytesArray.length;

    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      // Repeats the closes so a failure mid-write still releases the stream; closing an already
      // closed stream has no effect.
      if(fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

      if(writeChannel != null) {
        try {
          writeChannel.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return success;
  }

  private static boolean copyFileChannel(File src, File dest) {
    boolean success = false;
    if(!dest.exists()) {
      try {
        System.out.println("AttachmentSaveUtil : " + dest.getAbsolutePath());
        dest.createNewFile();
      } catch (IOException ex) {
        ex.printStackTrace();
        return false;
      }
    }

    FileInputStream fileInputStream = null;
    FileOutputStream fileOutputStream = null;
    FileChannel readChannel = null;
    FileChannel writeChannel = null;

    try {
      fileInputStream = new FileInputStream(src);
      fileOutputStream = new FileOutputStream(dest);
      readChannel = fileInputStream.getChannel();
      writeChannel = fileOutputStream.getChannel();
      // One transferTo call copies from offset 0 through the source's size; success means no
      // exception occurred, and any Exception, runtime ones included, yields false.
      readChannel.transferTo(0, readChannel.size(), writeChannel);

      fileInputStream.close();
      fileOutputStream.close();

      success = true;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if(fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

      if(fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

      if(readChannel != null) {
        try {
          readChannel.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }

      if(writeChannel != null) {
        try {
          writeChannel.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return success;
  }

  /**
   * Types match by substring and case, so "image/jpeg" and ".png" count as images but "JPG" does
   * not, nor does null.
   */
  public static boolean copyFile(File src, File dest, String attachmentType) {

    boolean success = false;

    // A false result or an exception from writeCompressedImage leads to copyFileChannel, which
    // overwrites whatever partial output dest holds.
    if(attachmentType != null && (attachmentType.contains("jpg") ||
            attachmentType.contains("jpeg") ||
            attachmentType.contains("png") ||
            attachmentType.contains("webp"))) {

      try {
        success = writeCompressedImage(src, dest);
        if(!success) {
          success = copyFileChannel(src, dest);
        }
        return success;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // Plain copy for non-images, or when image compression threw
    success = copyFileChannel(src, dest);

    return success;
  }
}
