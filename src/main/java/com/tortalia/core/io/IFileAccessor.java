/*
 * File access contract for storing objects and raw bytes under a name and key, reading them back,
 * checking existence, deleting files and folders, and producing a Base64 image thumbnail. The read
 * methods declare I/O, class-loading and javax.crypto exceptions, so callers must handle cipher
 * failures as well as missing files.
 */
package com.tortalia.core.io;

import com.tortalia.core.objectflavor.IVanilaObject;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Some operations come in two forms: one taking a root directory plus a file name, and one taking
 * a single name or path.
 */
public interface IFileAccessor extends IVanilaObject{
	
    public void write(DataObject dataObj, String fileKey);
    
    public void write(Object dataObject, String fileName, String fileKey);
    
    public void writeFile(String rootDir, String fileName, byte[] data);
   
    public void writeBytes(byte[] bytes, String fileName, String key);
    
    /**
     * The class argument fixes the return type to a DataObject subtype.
     */
    public <T extends DataObject> T read(Class<? extends T> clazz,String fileKey) throws IOException, ClassNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;
	
	public Object read(String fileName, String fileKey) throws IOException, ClassNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;
			
	public boolean isFileExists(String filename);
	
	public boolean isFileExists(String dir, String filename);
	
	public String getAbsoluteFilePath(String rootDir, String fileName);
	
	public void deleteFile(String filepath);
	
	public void deleteFile(String rootDir,String fileName);
	
	public void deleteFolder(String folderPath);
	
	public byte[] readFile(String dir, String path);
	
	/**
	 * Unlike read, this declares no checked exceptions.
	 */
	public  byte[] readBytes(String fileName, String key);

	
	public long getFileLength(String fileName);
	
	/**
	 * Returns the thumbnail as a Base64 string built from the given width, height and quality.
	 */
	public String getBase64ImageThumbnail(String path, int width, int height, int quality);



}
