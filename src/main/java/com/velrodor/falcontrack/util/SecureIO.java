/*
 * Singleton that keeps a mobile secret key in a file, encrypted under a master key derived from a
 * salt and the digits of a PIN. writeMobileSecretKey installs the TLS keys in the sync adapter and
 * pub-sub transceiver, then encrypts the key and stores it with its salt. loadMobileSKey reverses
 * this using the PIN from loadUserEnteredPin and caches the result in Base64. writePin stores a
 * derived hash of a PIN with its own salt.
 */
package com.velrodor.falcontrack.util;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.droid.util.Crypto;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.PubSubTransceiver;

import android.util.Base64;

public class SecureIO {

	private static SecureIO instance = new SecureIO();
	
	public final static String DEFAULT_KEY_LOCAL_B64 = "YOUR_DEFAULT_KEY_LOCAL_B64";
	
	public final static String HASHED_USER_ENTERED_PIN_FILE =  "HashedUserEnteredPinFile";
	public final static String BASE64_SALT_4_HASHED_PIN_FILE =  "Base64Salt4HashedPinFile";
	public final static String MOBILE_SKEY_FILE = "MobileSkeyFile";
	public final static String MOBILE_SKEY_BASE64_SALT_FILE =  "MobileSkeySaltFile";
	

	/**
	 * Read once when the instance is built at class load, so the mobile platform factory must be
	 * registered before SecureIO is first used.
	 */
	private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();	
	private IFileAccessor fileAccessor = platformFactory.getFileAccessor();
	private IStringUtils stringUtils = platformFactory.getStringUtils();
	private String cachedMobileSKey;
	

	public static SecureIO getInstance() {
		return instance;
	}
	
	
	private SecureIO() { }
	
	
	public void writeMobileSecretKey(int userPin, String mobileTlsKeyBase64) {

		// Any failure, from Base64 decoding to the file writes, is printed and swallowed, so
		// callers get no signal.
		try {
			byte[] defaultTlsKey = stringUtils.fromBase64(DEFAULT_KEY_LOCAL_B64);
			byte[] mobileTlsKey = stringUtils.fromBase64(mobileTlsKeyBase64);
			
			platformFactory.getSyncAdapter().setTlsKeys(defaultTlsKey, mobileTlsKey);
			((PubSubTransceiver)platformFactory.getSyncAdapter().getPubSubTransceiver()).setTlsKey(defaultTlsKey);
			
			// An existing salt is reused; a new one is generated only when none is stored yet.
			byte[] base64Salt = fileAccessor.readBytes(MOBILE_SKEY_BASE64_SALT_FILE, null);
			if(base64Salt == null) {
				base64Salt = Crypto.generate64bitSalt();
			}
			
			byte[] userPinBytes = Crypto.getBytesFromDigitsOfInt(userPin);
			byte[] derivedMasterKeyForEncryption = Crypto.generateMasterKey(base64Salt, userPinBytes);
			byte[] encryptedMobileSkey = Crypto.encrypt(derivedMasterKeyForEncryption, mobileTlsKey);
			
			// write to a file now
			fileAccessor.writeBytes(encryptedMobileSkey, MOBILE_SKEY_FILE, null);
			fileAccessor.writeBytes(base64Salt, MOBILE_SKEY_BASE64_SALT_FILE, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String loadMobileSKey() {

		String base64MobileSKey = DEFAULT_KEY_LOCAL_B64;

		// Called outside the try, so a NumberFormatException from parsing the PIN escapes this
		// method.
		int userPin = loadUserEnteredPin();
		
		try {
			// Load the existing salt if available
			byte[] base64Salt = fileAccessor.readBytes(MOBILE_SKEY_BASE64_SALT_FILE, null);
			if(base64Salt == null) {
				// A missing salt aborts decryption through IllegalAccessException, the only
				// exception caught here. The method then returns the last cached key or, if none
				// was ever loaded, DEFAULT_KEY_LOCAL_B64.
				throw new IllegalAccessException();
			}
			byte[] userPinBytes = Crypto.getBytesFromDigitsOfInt(userPin);
			byte[] derivedMasterKeyForEncryption = Crypto.generateMasterKey(base64Salt, userPinBytes);
			byte[] encryptedMobileSkey = fileAccessor.readBytes(MOBILE_SKEY_FILE, null);
			byte[] plainBytes = Crypto.decrypt(derivedMasterKeyForEncryption, encryptedMobileSkey);
			
			cachedMobileSKey = Base64.encodeToString(plainBytes, Base64.NO_WRAP);
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		if(cachedMobileSKey == null) {
			return base64MobileSKey;
		}
		
		return cachedMobileSKey;
	}
	
	
	private int loadUserEnteredPin() {
		byte[] hashedUserEnteredPinBytes = null;
		try {
			hashedUserEnteredPinBytes = fileAccessor.readBytes(HASHED_USER_ENTERED_PIN_FILE, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// TODO. Support for actual pin authentication later.		
		if(hashedUserEnteredPinBytes == null) {
			hashedUserEnteredPinBytes = "1234".getBytes();
		}
			
		// The file content is parsed as a decimal integer; content that is not one throws
		// NumberFormatException.
		int hashedUserPin = Integer.parseInt(new String(hashedUserEnteredPinBytes));
		
		return hashedUserPin;		
	}
	
	
	public void writePin(int pin) {
		byte[] base64Salt = fileAccessor.readBytes(BASE64_SALT_4_HASHED_PIN_FILE, null);
		if(base64Salt == null) {
			base64Salt = Crypto.generate64bitSalt();
		}
		
		try {
			// The salt is read outside the try, but hashing and both writes are inside it, so
			// their failures are only printed.
			byte[] hashedPin = Crypto.generateMasterKey(base64Salt, Crypto.getBytesFromDigitsOfInt(pin));
			fileAccessor.writeBytes(hashedPin, HASHED_USER_ENTERED_PIN_FILE, null);
			fileAccessor.writeBytes(base64Salt, BASE64_SALT_4_HASHED_PIN_FILE, null);
			System.out.println("writing pin successful....");
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}

}
