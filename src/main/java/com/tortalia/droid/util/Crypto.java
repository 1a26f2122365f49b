package com.tortalia.droid.util;

import android.content.Context;
import android.util.Base64;

import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Payload, stored-request and file encryption, PIN key derivation, and the TLS socket factories.
 *
 * Data is AES in CBC mode with PKCS#5 padding. A key of 16, 24 or 32 bytes is used as it is; any
 * other key is first hashed with SHA-256. encrypt puts a random 16-byte IV in front of the cipher
 * text and decrypt reads it from there. The cipher for files (createCipher) has no room for an IV,
 * so it derives one from the key: the same key always gives the same stream.
 */
public final class Crypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int MASTER_KEY_ITERATIONS = 10000;
	private static final int MASTER_KEY_BITS = 256;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	/**
	 * Null when either argument is null or encryption fails.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		if (key == null || data == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, toAesKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when either argument is null, or the data was not encrypted with this key.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		if (key == null || data == null) {
			return null;
		}
		try {
			return decryptOrThrow(key, data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static byte[] decryptOrThrow(byte[] key, byte[] data) throws GeneralSecurityException {
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("too short for IV and cipher text: " + data.length);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toAesKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * Base64 (one line, fit for a header) of the encrypted data; null when encryption fails.
	 */
	public static String getEncodedEncryptedData(byte[] data, byte[] key) {
		byte[] encrypted = encrypt(key, data);
		return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * The text and the key are taken as UTF-8.
	 */
	public static String getEncodedEncryptedData(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		return getEncodedEncryptedData(data.getBytes(UTF_8), key.getBytes(UTF_8));
	}

	/**
	 * Reverses getEncodedEncryptedData(String, String). Unlike decrypt it throws when the data does
	 * not decrypt, so a caller can keep the stored text as it was.
	 */
	public static String getDecryptedDecodedData(String data, String key) throws GeneralSecurityException {
		byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
		return new String(decryptOrThrow(key.getBytes(UTF_8), decoded), UTF_8);
	}

	/**
	 * A cipher for a file stream in the given Cipher mode; its IV comes from the key (see the class
	 * comment).
	 */
	public static Cipher createCipher(byte[] key, int mode) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key), IV_LENGTH);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, toAesKey(key), new IvParameterSpec(iv));
		return cipher;
	}

	private static SecretKeySpec toAesKey(byte[] key) throws NoSuchAlgorithmException {
		byte[] aesKey = key;
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			aesKey = MessageDigest.getInstance("SHA-256").digest(key);
		}
		return new SecretKeySpec(aesKey, "AES");
	}

	/**
	 * 8 random bytes.
	 */
	public static byte[] generate64bitSalt() {
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		return salt;
	}

	/**
	 * The decimal digits of the number as ASCII characters: 1234 gives "1234".
	 */
	public static byte[] getBytesFromDigitsOfInt(int number) {
		return String.valueOf(number).getBytes(Charset.forName("US-ASCII"));
	}

	/**
	 * A 256-bit key from the PIN digits and salt, by PBKDF2 with HMAC-SHA1.
	 */
	public static byte[] generateMasterKey(byte[] salt, byte[] pinBytes) {
		try {
			PBEKeySpec spec = new PBEKeySpec(new String(pinBytes, UTF_8).toCharArray(), salt,
					MASTER_KEY_ITERATIONS, MASTER_KEY_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The platform's factory, which trusts the system's certificate authorities.
	 */
	public static SSLSocketFactory newSSLSocketFactory() {
		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	/**
	 * A factory that trusts only the X.509 certificate in the app's asset of that name. Without the
	 * asset (or with one that does not parse) it is the platform's factory, so plain http and tcp
	 * connections, which never use it, are unaffected.
	 */
	public static SSLSocketFactory newCustomSSLSocketFactory(String certificateAsset) {
		try {
			Context context = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
			Certificate certificate;
			InputStream input = context.getAssets().open(certificateAsset);
			try {
				certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
			} finally {
				input.close();
			}
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("server", certificate);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			System.out.println("Crypto : no certificate " + certificateAsset + " (" + e + "), using the platform's trust");
			return newSSLSocketFactory();
		}
	}
}
