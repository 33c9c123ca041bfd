package com.calnera.ps.extlog.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class LoggerCrypter {
	private Logger logger;
	
	public LoggerCrypter(String loggerName) {
		logger = Logger.getLogger(loggerName);
	}
	
	public void info(String message) {
		logger.info(encryptString(message));
	}
	
	public void debug(String message) {
		logger.debug(encryptString(message));
	}
	
	public void warn(String message) {
		logger.warn(encryptString(message));
	}
	
	public void error(String message) {
		logger.error(encryptString(message));
	}
	
	public void fatal(String message) {
		logger.fatal(encryptString(message));
	}
	
	public void error(String message, Exception e) {
		logger.error(encryptString(message), e);
	}
	
	public void fatal(String message, Exception e) {
		logger.fatal(encryptString(message), e);
	}

	/**
	 * Encrypts the given string using a simple XOR operation.
	 * Encryption scheme: each byte of the UTF-16LE encoded string is XOR'ed
	 * with its index modulo 127.
	 * Then this XOR'ed byte array is encoded to a base64 string
	 *
	 * @param encryptStr   String to encrypt
	 * @return String      The Base64 encrypted String
	 */
	public static String encryptString(String encryptStr) {

	    byte[] bytes;
	    try {
	    	bytes = encryptStr.getBytes("UTF-16LE");
	    } catch (UnsupportedEncodingException e) {
    		System.out.println("UnsupportedEncodingException: " + e.getMessage());
	    	bytes = encryptStr.getBytes();
	    }
	    int iLength = bytes.length;
	    for(int index=0; index <iLength; index++) {
	      bytes[index] = (byte)(bytes[index] ^ (index%127));

	    }
	    String newEncrypt = Base64.encodeBase64String(bytes);
        newEncrypt = newEncrypt.replaceAll("","");
        return newEncrypt;
	}


	/**
	 * Decrypts the given string that is XOR and Base64 encrypted
	 *
	 * Decryption scheme: the reverse of the encryption has to do a base64
	 * decode 1st and XOR each byte with its index modulo 127 2nd to get the
	 * original string.
	 *
	 * @param decryptStr   String to decrypt
	 * @return String      The Plain Text String
	 */
	public static String decryptString(String decryptStr) {

	    byte[] bytes = Base64.decodeBase64(decryptStr);
	    int iLength = bytes.length;

	   for(int index=0;index<iLength;index++)
	    {
	      bytes[index] = (byte)(bytes[index] ^ (index%127));

	    }

	    String newDeCrypt;
		try {
			newDeCrypt = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
    		System.out.println("UnsupportedEncodingException: " + e.getMessage());
			newDeCrypt = new String(bytes);
		}
	    return newDeCrypt;
	  }

	public static boolean isBase64(String encryptStr) {
		byte[] array = encryptStr.getBytes();
	    int iLength = array.length;
	    boolean bIsBase64 = true;
	    int index=0;
	    while(index < iLength && bIsBase64)
	    {
	      bIsBase64 = Base64.isBase64(array[index]);
	      index++;

	    }
	    return bIsBase64;
	}

}
