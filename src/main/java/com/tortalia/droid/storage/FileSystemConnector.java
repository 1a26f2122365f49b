/*
 * Stores app data in the app's private internal storage and uses the assets as a read-only
 * fallback. Objects are written through JsonOutputStream and read back through JsonInputStream,
 * wrapped in a Crypto cipher when a key is given. DataObjects are filed under their fully
 * qualified class name, so write(DataObject, key) and read(Class, key) meet on the same file. Raw
 * bytes, files in subdirectories of the files directory, thumbnails, existence checks, lengths and
 * deletions are handled by the remaining methods. The close helpers accept null, so finally blocks
 * can run even when no stream was opened.
 */
package com.tortalia.droid.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.droid.imageloader.ImageProcessingUtil;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.droid.util.Crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public class FileSystemConnector implements IFileAccessor {

    /**
     * Supplies the private files directory, openFileInput and openFileOutput, and the asset
     * manager used by the storage methods.
     */
    private Context context;

    public FileSystemConnector(Context context) {
        this.context = context;
    }

    // *** Byte[] read/write Start ***//

    @Override
    public void writeBytes(byte[] byteArray, String fileName, String tempKey) {
        BufferedOutputStream bufferStream = null;
        FileOutputStream stream = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending, and only
            // this app can read the file.
            stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bufferStream = new BufferedOutputStream(stream);
            bufferStream.write(byteArray);
            bufferStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes the file stream beneath it; exceptions are
            // printed and swallowed, so the method returns normally either way.
            closeOutputStream(bufferStream);
        }
    }

    @Override
    public byte[] readBytes(String nameKey, String tempPassword) {
        InputStream input = null;
        BufferedInputStream bufferStream = null;
        byte[] data = null;
        try {
            // Private storage is tried first and then the assets, so a private file shadows an
            // asset of the same name.
            input = openInputStream(nameKey);
            // A name found in neither place yields null; the finally block still runs with a null
            // stream, which the helper ignores.
            if (input == null) {
                return null;
            }
            bufferStream = new BufferedInputStream(input);
            data = new byte[bufferStream.available()];
            bufferStream.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(bufferStream);
        }

        // Stays null if an exception occurred before the array was allocated.
        return data;
    }

    // *** Byte[] read/write End ***//

    @Override
    public void write(Object data, String fileName, String fileKey) {
        // Null data returns before openFileOutput is called, so an existing file of that name is
        // left unchanged.
        if (data == null) {
            System.out.println("Null Data For = " + fileName);
            return;
        }

        OutputStream bufferStream = null;
        JsonOutputStream output = null;
        try {
            // Opening with MODE_PRIVATE truncates earlier content, so each call leaves exactly one
            // envelope in the file, which is what JsonInputStream.readObject expects.
            OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fileKey != null) {
                bufferStream = new BufferedOutputStream(stream);
                // The key string's bytes in the platform default charset go to
                // Crypto.createCipher; read must receive the same key string to build the matching
                // decrypt cipher.
                Cipher mCipher = Crypto.createCipher(fileKey.getBytes(), Cipher.ENCRYPT_MODE);
                output = new JsonOutputStream(new CipherOutputStream(bufferStream, mCipher));
            } else {
                output = new JsonOutputStream(stream);
            }
            output.writeObject(data);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the outermost stream closes the whole chain; for a CipherOutputStream this
            // is where the cipher is finished and its final block is written.
            closeOutputStream(output);
        }
    }

    /**
     * Unlike write, this method lets parsing, class lookup and cipher errors reach the caller; it
     * returns null only when the name is in neither private storage nor the assets.
     */
    @Override
    public Object read(String fileName, String fileKey) throws IOException, ClassNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream bufferStream = null;
        JsonInputStream osIn = null;
        Object data = null;
        try {
            InputStream in = openInputStream(fileName);
            if (in != null) {
                // A null key reads plain JSON; a non-null key decrypts with a cipher built the
                // same way as in write, so it must be the key used there.
                if (fileKey != null) {
                    bufferStream = new BufferedInputStream(in);
                    Cipher cipher = Crypto.createCipher(fileKey.getBytes(), Cipher.DECRYPT_MODE);
                    osIn = new JsonInputStream(new CipherInputStream(bufferStream, cipher));
                } else {
                    osIn = new JsonInputStream(in);
                }
                // readObject consumes the stream to its end and rebuilds the object under the
                // class name stored in the envelope.
                data = osIn.readObject();
            }
        } finally {
            closeInputStream(osIn);
        }

        return data;
    }

    @Override
    public void write(DataObject data, String fileKey) {
        // The runtime class name becomes the file name, so an instance of com.example.Settings is
        // stored in the file com.example.Settings, the name read(Class, key) looks up.
        String fileName = data.getClass().getName();
        write(data, fileName, fileKey);
    }

    /**
     * Works like the two-argument write but lets the caller choose the file name; a null name
     * falls back to the runtime class name.
     */
    public void write(DataObject data, String fileName, String fileKey) {
        if (fileName == null) {
            fileName = data.getClass().getName();
        }
        // The cast selects the Object overload; without it the call would resolve to this same
        // method and recurse without end.
        write((Object) data, fileName, fileKey);
    }

    @Override
    public <T extends DataObject> T read(final Class<? extends T> cls, String key) throws IOException, ClassNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The file is looked up by the fully qualified class name. cast passes null through and throws
        // ClassCastException if the stored object has another type.
        String nameKey = cls.getName();
        return cls.cast(read(nameKey, key));
    }

    @Override
    public void writeFile(String dirUrl, String fileName, byte[] data) {
        FileOutputStream outputStream = null;
        try {
            // The path lies under the private files directory: dirUrl "img" and fileName "a.png"
            // give filesDir/img/a.png, and mkdirs creates any missing parent directories.
            File dir = new File(context.getFilesDir() + "/" + dirUrl + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            if (file.exists()) {
                file.delete();
            }
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public byte[] readFile(String dirUrl, String fileName) {
        BufferedInputStream bufferStream = null;
        byte[] data = null;
        try {
            File dir = new File(context.getFilesDir() + "/" + dirUrl + "/");
            // A missing directory returns null at once; a missing file inside an existing
            // directory throws FileNotFoundException, which is caught, so the result is also null.
            if (!dir.exists()) {
                return null;
            }

            File file = new File(dir, fileName);
            InputStream input = new FileInputStream(file);
            bufferStream = new BufferedInputStream(input);
            data = new byte[bufferStream.available()];
            bufferStream.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(bufferStream);
        }

        return data;
    }

    @Override
    public String getAbsoluteFilePath(String dirUrl, String fileName) {
        // Only builds the path string; it neither checks that the file exists nor creates the
        // directory.
        File dir = new File(context.getFilesDir() + "/" + dirUrl);
        return dir.getAbsolutePath() + "/" + fileName;
    }

    @Override
    public String getBase64ImageThumbnail(String imageUrl, int targetWidth, int targetHeight, int quality) {
        Bitmap bitmap = ImageProcessingUtil.decodeSampledBitmapFromFile(imageUrl, targetWidth, targetHeight, null);
        String base64Thumbnail = null;
        // A null bitmap from the decoder makes the method return null without encoding anything.
        if (bitmap != null) {
            // The bitmap is encoded as JPEG with the given target size and quality, then
            // Base64-encoded through the platform factory's string utilities.
            byte[] thumbnail = BitmapUtils.toJpegImageBytes(bitmap, targetWidth, targetHeight, quality);
            base64Thumbnail = PlatformFactoryLocator.getPlatformFactory().getStringUtils().toBase64(thumbnail);
        }
        return base64Thumbnail;
    }

    @Override
    public long getFileLength(String fileName) {
        long length = 0;
        File file;
        try {
            // getFileStreamPath throws IllegalArgumentException for names that contain a path
            // separator; the catch then treats the name as an ordinary relative or absolute file
            // path.
            file = context.getFileStreamPath(fileName);
        } catch (Exception e) {
            file = new File(fileName);
        }
        if (file.exists()) {
            // A missing file reports 0, the same as an empty file.
            length = file.length();
        }
        return length;
    }

    @Override
    public boolean isFileExists(String fileName) {
        boolean exists;
        File file;
        try {
            file = context.getFileStreamPath(fileName);
        } catch (Exception e) {
            file = new File(fileName);
        }
        exists = file.exists();
        if (!exists) {
            // check for asset too if not exists
            try {
                // list("") returns only the entries at the root of the assets, so a name such as
                // sql/schema.sql is not matched here even when that asset exists; a listing error
                // leaves the result false.
                exists = Arrays.asList(this.context.getAssets().list("")).contains(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return exists;
    }

    @Override
    public boolean isFileExists(String directory, String fileName) {
        // Checks only under the private files directory; unlike the one-argument form, it does not
        // look in the assets.
        return new File(this.context.getFilesDir().getAbsolutePath() + "/" + directory + "/" + fileName).exists();
    }

    @Override
    public void deleteFile(String fileName) {
        File file;
        try {
            // The name is resolved the same way as in getFileLength; a file that does not exist is
            // silently ignored.
            file = context.getFileStreamPath(fileName);
        } catch (Exception e) {
            file = new File(fileName);
        }
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void deleteFolder(String folderName) {
        // A null or empty folderName targets the files directory itself.
        boolean subPath = folderName != null && folderName.length() > 0;
        String path = context.getFilesDir().getAbsolutePath() + "/" + (subPath ? folderName + "/" : "");
        File dir = new File(path);
        // listFiles returns null when the path is missing or is not a directory, and that ends the
        // recursion at this level.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.exists()) {
                if (f.isDirectory()) {
                    // Subdirectories recurse with a path relative to the files directory: deleting
                    // "a" that holds b/c.txt calls deleteFolder("a/b"), which removes c.txt and
                    // then a/b.
                    deleteFolder(subPath ? folderName + "/" + f.getName() : f.getName());
                } else {
                    f.delete();
                }
            }
        }
        // File.delete removes a directory only when it is empty, so this succeeds once the loop
        // has removed its children; a failure is not reported.
        dir.delete();
    }

    @Override
    public void deleteFile(String basePath, String fileName) {
        // basePath is used as given and is not resolved against the private files directory.
        String path = basePath + "/" + fileName;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Shared lookup for readBytes and read: private storage first, then the assets, and null when
     * neither has the name; lookup failures are swallowed, not thrown.
     */
    private InputStream openInputStream(String nameKey) {
        InputStream input = null;
        try {
            input = this.context.openFileInput(nameKey);
        } catch (FileNotFoundException e) {
            // not in private storage, fall back to assets
        }
        if (input == null) {
            try {
                AssetManager m = this.context.getAssets();
                input = m.open(nameKey);
            } catch (IOException e) {
                // not in assets either
            }
        }
        return input;
    }

    /**
     * Accepts null so finally blocks can call it even when opening failed; close errors are
     * printed, not thrown.
     */
    private static void closeInputStream(InputStream bufferStream) {
        if (bufferStream != null) {
            try {
                bufferStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as closeInputStream, for output streams.
     */
    private static void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // *** from object Start **//
    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String stringify() {
        return toString();
    }
}
