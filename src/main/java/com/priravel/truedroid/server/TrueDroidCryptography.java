package com.priravel.truedroid.server;

import android.text.TextUtils;
import android.util.Log;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.fourthline.cling.model.UnsupportedDataException;

/**
 * This is the Cryptography Key for communication between TrueDroid Application and Client Application
 * Change the COMMON_KEY to your app SN
 */
public class TrueDroidCryptography {
	private final static String TAG = "TrueDroidCryptography";
		
	/** COMMON_KEY for client device app using your app UUID or SN to replace
	 * NOTE: Please randomly set the value like 0123456789abcdef, otherwise will affect the encryption strength **/
	private final static String COMMON_KEY = "0000000000000000";
	
    private final static char[] DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
	private static byte[] CryptographyKey; //16 bytes: first 8 bytes are 16-chars from the TrueDroid server UDN with removing the '-'
										 //           the last 8 bytes is the 16-chars AES COMMON_KEY.

    private static String bytesToHexString(byte[] bytes)
    {
        StringBuffer hexString = new StringBuffer();

        for(int i = 0; i< bytes.length; i++)
        {
            hexString.append(DIGITS[(bytes[i] & 0xf0) >> 4]); /* shift 4 is equal divide 16 */
            hexString.append(DIGITS[bytes[i] & 0x0f]); /* AND 0x0f equal get low 4 byte */
        }

        return hexString.toString();
    }
    
    private static byte[] hexStringToBytes(String value)
    {
    	int nShort;
    	int nIndex;
    	char ch;
    	byte[] bytes = new byte[value.length()/2];

    	for (nIndex = 0; nIndex < value.length()/2; ++nIndex) {

    	   ch = value.charAt(nIndex * 2);
    	   nShort = (ch >= 'a' && ch <= 'z') ? ch - 'a' + 10 : ((ch >= 'A' && ch <= 'Z') ? ch - 'A' + 10 : ch - '0');
    	   bytes[nIndex] = (byte) (nShort * 16);

    	   ch = value.charAt(nIndex * 2 + 1);
    	   nShort =  (ch >= 'a' && ch <= 'z') ? ch - 'a' + 10 : ((ch >= 'A' && ch <= 'Z') ? ch - 'A' + 10 : ch - '0');
    	   bytes[nIndex] += nShort;
    	}
        return bytes;
    }
	
	/**
	* AES encode function
	* @param content the text for encoding
	* @return Return encoded data
	*/
	private static String aesEncode(String content) throws Exception
	{
		byte[] clearText = content.getBytes("UTF-8");
		Key skey = new SecretKeySpec(CryptographyKey, "AES");
		Cipher encoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encoder.init(Cipher.ENCRYPT_MODE, skey,new SecureRandom());
		byte[] iv = encoder.getIV(); //16 bytes random initialization vector
		byte[] encodedText = encoder.doFinal(clearText);
		
		byte[] iv_encodedText = new byte[iv.length+encodedText.length]; //append IV and encodedText
		System.arraycopy(iv, 0, iv_encodedText, 0, iv.length);
		System.arraycopy(encodedText, 0, iv_encodedText, iv.length, encodedText.length);
		
		return bytesToHexString(iv_encodedText); //turn to hex string
	}
		
	/**
	* AES decode function
	* @param ciphertext the text for decoding
	* @return Return decoded data
	*/
	private static String aesDecode(String ciphertext) throws Exception
	{
		byte[] iv_encodedText = hexStringToBytes(ciphertext); //turn from hex string to bytes
		byte[] iv = new byte[16];
		byte[] encodedText = new byte[iv_encodedText.length-iv.length];
		
		System.arraycopy(iv_encodedText, 0, iv, 0, iv.length); //get IV vector
		System.arraycopy(iv_encodedText, iv.length, encodedText, 0, encodedText.length); //get encodedText
		
		Cipher decoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Key skey = new SecretKeySpec(CryptographyKey, "AES");
		decoder.init(Cipher.DECRYPT_MODE, skey,new IvParameterSpec(iv)); //use the received IV
		byte[] clearText = decoder.doFinal(encodedText);
        
        return new String(clearText, "UTF-8");
	}
	
	/**
	* UDN bytes + COMMON_KEY bytes = cryptographic AES key
	* NOTE: All '-' are removed from the UDN; its first 16 chars give the first 8 bytes, and the 16 chars of COMMON_KEY give the last 8 bytes
	* @param UDN the UDN of the TrueDroid server
	*/
	synchronized
	public static void setCryptographyKey(String UDN)
	{
		try {
			UDN = UDN.replaceAll("-", "");
			assert(UDN.length()==32);
			byte[] udnBytes = hexStringToBytes(UDN.substring(0,16));
			byte[] commonKeyBytes = hexStringToBytes(COMMON_KEY);
			assert(udnBytes.length==8);
			assert(commonKeyBytes.length==8);
			CryptographyKey = new byte[16];
			System.arraycopy(udnBytes, 0, CryptographyKey, 0, 8);
			System.arraycopy(commonKeyBytes, 0, CryptographyKey, 8, 8);
		}
		catch(Throwable e){
		    Log.e(TAG,"",e);
	    }					
	}
	
	/**
	* Decode the ciphertext content using AES decoding
	* @param ciphertext the content for decoding
	* @return Return the decoded data
	* @throws UnsupportedDataException if the content is not AES text of the key, or no key is set
	*/
	public static String decode(String ciphertext) throws UnsupportedDataException
	{
		try {
		    if (!TextUtils.isEmpty(ciphertext)){
		        ciphertext = aesDecode(ciphertext);
			}
		}
		catch(Throwable e){
		    Log.e(TAG,"",e);
		    throw new UnsupportedDataException("Could not decode the message", e);
	    }
		return ciphertext;
	}
	
	/**
	* Encode the content using AES encoding
	* @param content the content for encoding
	* @return Return the encoded data
	* @throws UnsupportedDataException if encoding fails or no key is set
	*/
	public static String encode(String content) throws UnsupportedDataException
	{
		try {
		    if (!TextUtils.isEmpty(content)){
		        content = aesEncode(content);
			}
		}
		catch(Throwable e){
		    Log.e(TAG,"",e);
		    throw new UnsupportedDataException("Could not encode the message", e);
	    }
		return content;
	}	 
}
