package com.solletia.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyUtil {
	private static final String TAG = "KeyUtil";
	public static final int IS_TEXT = 1;
	public static final int IS_FILE = 0;
	public static final int IS_ERR = -1;

	/**
	 * Generate an encoded RSA private key from its CRT components:
	 * modulus, public and private exponent, primes, prime exponents and CRT coefficient.
	 */
	public static byte[] generatePrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) {
		byte[] privateKey = null;
		try {
			RSAPrivateCrtKeySpec privateKSpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			privateKey = kf.generatePrivate(privateKSpec).getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return privateKey;
	}
	
	
	/**
	 * Generate public key from two big integer Modulus and PublicExponent
	 * @param modulus
	 * @param publicExponent
	 * @return the public key.
	 */
	public static byte[] generatePublicKey(BigInteger modulus, BigInteger publicExponent) {
		byte[] publicKey = null;
		try {
			RSAPublicKeySpec publicKSpec = new RSAPublicKeySpec(modulus, publicExponent);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(publicKSpec).getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicKey;
	}
	
	
	public static byte[] retrievePrivateKey(String keyfile) {
		FileInputStream fis = null;
		byte[] prikey = null;
		try {
			fis = new FileInputStream(keyfile);
			prikey = new byte[fis.available()];
			fis.read(prikey);  //private key

		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found");
			e.printStackTrace();
		} catch (IOException io) {
			Log.e(TAG, "exception");
			io.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {

				}
		}
		return prikey;
	}
	
	/**
	 * Retrieve bytes of stored public key 
	 * @param keyfile The path of the file where the key is stored.
	 * @return byte[]
	 */
	public static byte[] retrievePublicKey(String keyfile) {
		FileInputStream fis = null;
		byte[] pubkey = null;
		try {
			fis = new FileInputStream(keyfile);
			pubkey = new byte[fis.available()];
			fis.read(pubkey);  //public key
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "exception");
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {

				}
		}
		return pubkey;
	}
	
	
	public static boolean verifyIntegrity( byte[] data, byte[] sessionKey, byte[] mac ) {
		 boolean isEquals = false;
		 if(data!=null&&sessionKey!=null&&mac!=null)
			try {
				SecretKeySpec skey = new SecretKeySpec(sessionKey, "AES");
				
				Mac mmac = Mac.getInstance("HmacSHA1");
			    mmac.init(skey);
			    mmac.update(data);
				byte[] rawmac = mmac.doFinal();
				
				isEquals = Arrays.equals(rawmac, mac);
			} catch (Exception e) {

			}
		return isEquals;
	}
	
	public static String asHex (byte buf[]) {
		if (buf == null)
			return "";
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}
	
	/**
	 * Generate a symmetric (AES) session key
	 */
	public static byte[] generateSessionKey() {
		try {
			byte[] sessionKey = null;
			KeyGenerator keyGen = KeyGenerator.getInstance("AES"); // generate symmetric key
			keyGen.init(128);
			sessionKey = keyGen.generateKey().getEncoded();
			return sessionKey;
		} catch (Exception e) {

		}
		return null;
	}
	
	/** Computes the HmacSHA1 MAC of the data **/
	public static byte[] Macing(byte[] data, byte[] sessionKey ) {
		byte[] rawmac = null;
		try {
			SecretKeySpec skey = new SecretKeySpec(sessionKey, "AES");
			Mac mmac = Mac.getInstance("HmacSHA1");
		    mmac.init(skey);
		    mmac.update(data);
			rawmac = mmac.doFinal();
			return rawmac;
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * Generate session Key from given password 
	 * @param password
	 * @return
	 */
	public static byte[] generateSessionKey(String password) {
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] salt = new byte[]{'S','A','L','T','_','K','E','Y'};
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128); // 128-bit key
			return keyFactory.generateSecret(keySpec).getEncoded();
		}catch(Exception e) {
			Log.i("Exception", e.toString());
		}
		return null;
	}
	
	/**
	 * Encrypt the given content using the given session key thought AES
	 * @param contentToEncrypt
	 * @param sessiontKey
	 * @param ivRandom
	 * @return
	 */
	public static byte[] encryptWithSessionKey(byte[] contentToEncrypt, byte[] sessiontKey, byte[] ivRandom ) { 
		try {
			SecretKeySpec sessionKeySpec = new SecretKeySpec(sessiontKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");	
			cipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, new IvParameterSpec(ivRandom));
			return cipher.doFinal(contentToEncrypt);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "NoSuchPaddingException");
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			Log.e(TAG, "InvalidKeyException");
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSizeException");
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e(TAG, "BadPaddingException");
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "InvalidAlgorithmParameterException");
			e.printStackTrace();
		}
		return null;
	}
	
	/** Decrypts the encrypted contentToDecrypt using the sessionKey and the randomIV from AES.*/
	public static byte[] decryptWithSessionKey(byte[] contentToDecrypt, byte[] sessionKey, byte[] randomIV) {
		try {
			IvParameterSpec ivspec = new IvParameterSpec(randomIV);
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), ivspec);
	        return cipher.doFinal(contentToDecrypt);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "NoSuchPaddingException");
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			Log.e(TAG, "InvalidKeyException");
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "InvalidAlgorithmParameterException");
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSizeException");
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e(TAG, "BadPaddingException");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Encrypt the given file with the sessionKey. 
	 * And add the file header at the beginning.
	 * In case of an encryption error null will be returned.
	 * @param content The content of the file.
	 * @param sessionKey The session key which will be used.
	 * @param sourceID The local id of the source which send this encrypted file.
	 * @param timeSent The time the session was sent.
	 * @param sessionTimeout The timeout time for this session.
	 * @param isEncrypted Tells if this is a content of a file or a session request.
	 * @param type The type of the file. If it is a file or a text.
	 * @return The encrypted content of the file with the file header. Null in case of an encryption error.
	 */
	public static byte[] encryptFileWithSessionKey(byte[] content, byte[] sessionKey, short sourceID, long timeSent, short sessionTimeout, boolean isEncrypted, short type ) {
		try {
			byte[] prepended = new byte[16];
			byte[] one = Util.writeBooleanToByte(true);
			prepended[0] = one[0];
			// add session timeout
			byte[] timeout = Util.writeShortToByte(sessionTimeout);
			prepended[1] = timeout[0];
			prepended[2] = timeout[1];
			// add isEncrypted boolean to datagram
			byte[] isEncryptedByte = Util.writeBooleanToByte(isEncrypted);
			prepended[3] = isEncryptedByte[0];
			// add type to datagram
			byte[] typeByte = Util.writeShortToByte(type);
			prepended[4] = typeByte[0];
			prepended[5] = typeByte[1];
			// add local id
			byte[] sourceIDByte = Util.writeShortToByte(sourceID);
			prepended[6] = sourceIDByte[0];
			prepended[7] = sourceIDByte[1];
			// add timestamp
			byte[] timeByte = Util.writeLongToByte(timeSent);
			for(int i=8;i<=15;i++){
				prepended[i] = timeByte[i-8];
			}
			// append the content to the header
			content = Util.appendByte(prepended, content);
			// random IV, sent in front of the datagram
			byte[] iv = generateRandomIV(16);
	
			byte[] encrContetnt = encryptWithSessionKey(content, sessionKey, iv);
			// the MAC key is the first half of the session key
			byte[] MACpart1 = Arrays.copyOfRange(sessionKey, 0, sessionKey.length / 2);
			byte[] mac = Macing(content, MACpart1);
			byte[] first = Util.appendByte(iv, mac);
			return Util.appendByte(first, encrContetnt);
		} catch(Exception e) {
			Log.e(TAG, "encryptFileWithSessionKey");
		}
		return null;
	}
 
	
	public static int verifySaDatagram(byte[] datagram) {
		try {
			if (datagram.length < 16) {
				return -1;
			}
			boolean verify = Util.readByteToBoolean(new byte[] { Util.preByte(datagram, 16)[0] });
			if (verify) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
	
		}
		return -1;
	}
	
	/** Returns the decrypted datagram or null in case of an error. */
	public static byte[] decryptBySessionKey(byte[] datagram, byte[] sessionKey) {
		try {
			if (datagram.length < 52 ) {
				// 16 bytes IV + 20 bytes MAC + at least one encrypted block
				return null;
			}

			byte[] header = Util.preByte(datagram, 36);
			byte[] iv = Util.preByte(header, 16);
			byte[] mac = Util.subByte(header, 16);
			byte[] content = KeyUtil.decryptWithSessionKey(Util.subByte(datagram, header.length), sessionKey, iv);
			
			byte[] MACpart1 = Arrays.copyOfRange(sessionKey, 0, sessionKey.length / 2);
			boolean verified = verifyIntegrity(content, MACpart1, mac);
			if (!verified) {
				return null;
			}
			return content;
		} catch(Exception e) {

		}
		return null;
	}
	
	public static byte[] encryptWithPubRSA(byte[] data, byte[] pubkey) {
		byte[] encryptedData = null;
		try {
			RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubkey));
			Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			
			encryptedData = cipher.doFinal(data);
		} catch (Exception e) {

		}
		return encryptedData;
	}

	public static byte[] decryptWithPriRSA(byte[] encryptedData, byte[] prikey) {
		byte[] decryptedData = null;
		try{	
			// build the private key from its PKCS#8 encoding
			RSAPrivateKey privateKey = (RSAPrivateKey) java.security.KeyFactory.getInstance("RSA") .generatePrivate(new PKCS8EncodedKeySpec(prikey) );
			Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");	//decypher
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			
			decryptedData = cipher.doFinal(encryptedData);
		} catch (Exception e) {

		}
		return decryptedData;
	}
	
/************************************** PRI RSA Encryption / PUB RSA Decryption ***************************************************************/
	
	/**
	 * Encrypts the given data with the with private key in RSA technique with the algorithm RSA/ECB/PKCS1Padding.
	 * @param data The data to encrypt.
	 * @param privateKey The private key to encrypt with.
	 * @return The encrypted data.
	 */
	public static byte[] encryptWithPriRSA(byte[] data, byte[] privateKey) {
		byte[] encryptedData = null;
		try {
			PrivateKey mykey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mykey);
			
			encryptedData = cipher.doFinal(data);
		} catch (Exception e) {

		}
		return encryptedData;
	}
	
	/**
	 * Decrypt the given data, with the public key in RSA technique with the algorithm RSA/ECB/PKCS1Padding.
	 * @param encryptedData The data to decrypt..
	 * @param publicKey The public key.
	 * @return The decrypted data.
	 */
	public static byte[] decryptWithPubRSA(byte[] encryptedData, byte[] publicKey) {
		byte[] decryptedData = null;
		try{	
			// build the public key from its X.509 encoding
			RSAPublicKey pubKey = (RSAPublicKey) java.security.KeyFactory.getInstance("RSA") .generatePublic( new X509EncodedKeySpec(publicKey) );
			Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");	//decypher
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			
			decryptedData = cipher.doFinal(encryptedData);
		} catch (Exception e) {

		}
		return decryptedData;
	}
	
	
	/**
	 * Generate RSA key pair public~private
	 * @return KeyPair
	 */
	public static KeyPair generteRSAKeyPairs() {
		KeyPair keyPair = null;
		try {
			final KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			final SecureRandom random = new SecureRandom();
			final BigInteger publicExp = new BigInteger("65537");
			// NOTE: the maximum length of data is limited by the key length!
			final int keylength = 1024; 
			keyPairGen.initialize(new RSAKeyGenParameterSpec(keylength, publicExp), random);

			keyPair = keyPairGen.generateKeyPair();
		} catch(Exception e) {

		}
		return keyPair;
	}
	
	public static byte[] generateSessionKeyInitializationRequest(BigInteger p, BigInteger g, BigInteger q, BigInteger x, BigInteger y, BigInteger exponent, byte[] recipientPublicKey) {
		try {
			byte[] datagram = null;
			/** compute g' = q^exponent mod p **/
			final BigInteger g_prime = q.modPow(exponent, p);
			// encrypt g_prime by clients public key, datagram1 = encryptWithPubRSA
			byte[] datagram1 = KeyUtil.encryptWithPubRSA(g_prime.toString().getBytes("UTF-8"), recipientPublicKey);
			// datagram2 = y
			byte[] datagram2 = y.toByteArray(); 
			// datagram = recipientPublicKey + datagram1 + datagram2
			datagram = Util.appendByte(Util.appendByte(recipientPublicKey, datagram1), datagram2);	
			// header
			byte[] headerByte = Util.writeIntegerToByte(123456789);
			datagram = Util.appendByte(headerByte, datagram);
			return datagram;
		} catch(Exception e) {

		}
		return null;
	}
	

	
	public static int[] bytearray2intarray(byte[] bytearray) {
		int[] intarray = new int[bytearray.length];
		int i = 0;
		for (byte data: bytearray) {
			intarray[i] = data & 0xFF;
			i++;
		}
		return intarray;
	}
	
	public static byte[] generateRandomIV(int blockSize) {
		byte[] ivRandom = new byte[blockSize];
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(ivRandom);
		} catch (NoSuchAlgorithmException e) {
			
		}
		return ivRandom;
	}
	
	/**
	 * rot13 encryption algorithm.
	 * @param s The string to encrypt
	 * @return The rot13 encrypted string.
	 */
    public static String rot13(String s) {
        StringBuilder o = new StringBuilder();
        
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ( (c >= 'a' && c <='m') || (c >= 'A' && c <= 'M') )
                c += 13;
            else if( (c >= 'n' && c <='z') || (c >= 'N' && c <= 'Z') ) 
                c -= 13;
            o.append(c);
        }
        return o.toString();
    }
    
	public static byte[][] generateClientRSAKey() {
		final byte[][] rsa_key = new byte[3][];
		try {
			final KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			final BigInteger publicExp = new BigInteger("65537");
			// NOTE: the maximum length of data is limited by the key length!
			final int keylength = 1024; 
			keyPairGen.initialize(new RSAKeyGenParameterSpec(keylength, publicExp), random);

			final KeyPair keyPair = keyPairGen.generateKeyPair();
			final RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
			
			rsa_key[0] = Util.bi2bin(publicKey.getPublicExponent());
			rsa_key[1] = Util.bi2bin(publicKey.getModulus());
			rsa_key[2] = keyPair.getPrivate().getEncoded();
		} catch(Exception e) {
			Log.i(TAG, e.toString());
		}
		return rsa_key;
	}
}
