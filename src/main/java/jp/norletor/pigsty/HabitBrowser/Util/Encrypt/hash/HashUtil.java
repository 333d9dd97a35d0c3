/*
 * Computes message digests with the JDK's MessageDigest. The string and byte-array overloads wrap
 * their input in a HashArgs, use MD5 unless told otherwise, and pass it to hash(HashArgs). That
 * method streams the input in 8 KB chunks and stores the digest on the same object.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.hash;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public final class HashUtil {

	public static String hash(String value) throws UnsupportedEncodingException {
	    return hash(value, HashType.MD5);
	}
	
	public static String hash(String value, HashType type) throws UnsupportedEncodingException {
	    HashArgs args = new HashArgs();
        args.setInputString(value);
	    args.setHashType(type);
	    hash(args);
	    return args.getOutputString();
	}

	/**
	 * Any exception, such as an unknown algorithm name or a read failure, is swallowed here. The
	 * output then stays unset, and autoClose is not reached.
	 */
	public static void hash(HashArgs args) {
	    try {
	        MessageDigest hash = MessageDigest.getInstance(args.getHashType().getInternalName());
	        InputStream is = args.getInput();
	        byte[] buff = new byte[8192];
	        int len;
	        while ((len = is.read(buff, 0, buff.length)) != -1) {
	            hash.update(buff, 0, len);
	        }
	        args.setOutputBinary(hash.digest());
	        args.autoClose();
	    } catch (Exception ex) {
	    }
	}
	
	public static byte[] hash(byte[] binary) {
        return hash(binary, HashType.MD5);
    }

    public static byte[] hash(byte[] binary, HashType type) {
        HashArgs args = new HashArgs();
        args.setInputBinary(binary);
        args.setHashType(type);
        hash(args);
        return args.getOutputBinary();
    }

}
