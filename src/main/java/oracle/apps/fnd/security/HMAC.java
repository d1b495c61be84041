package oracle.apps.fnd.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.apps.fnd.common.VersionInfo;

/**
 * HMAC (Hashed Message Authentication Code) (see RFC 2104)
 * <p>
 * The padded inner and outer key blocks are precomputed when the key
 * is set.
 */
public final class HMAC
{
   public final static String RCS_ID = "$Header: HMAC.java 115.2 2004/07/12 21:45:48 bdev noship $";
   public final static boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.security");

   /**
    * Flag for using an HMAC_MD5 without truncation.
    */
   public final static int HMAC_MD5 = 0;

   /**
    * Flag for using an HMAC_MD5 truncated to 10 bytes.
    */
   public final static int HMAC_MD5_80 = 1;

   /**
    * Flag for using an HMAC_MD5 truncated to 8 bytes.
    */
   public final static int HMAC_MD5_64 = 2;


   // IPAD and OPAD Fixes and hash parameters
   private final static byte IPAD = 0x36;
   private final static byte OPAD = 0x5C;
   /**
    * Indexed by the HMAC_* flag. All three use MD5 with a 64-byte block and a 16-byte digest; only
    * the output length differs (16, 10, 8).
    */
   private final static String[] HASH_ALG = {"MD5", "MD5", "MD5"};
   private final static int[] BLOCK_LENGTH = {64, 64, 64};
   private final static int[] HASH_LENGTH = {16, 16, 16};
   private final static int[] OUTPUT_BYTES = {16, 10, 8};


   // String to byte encoding of the input
   private final static String ENCODING = "UTF-8";


   // Instance Variables
   private byte[] iKey;
   private int iOps;
   private MessageDigest iMD;
   private int iBlockSize;
   private byte[] iIFix;
   private byte[] iOFix;


   /**
    * The only constructor requires the choice of HMAC_MD5 or HMAC_MD5 truncated.
    *
    * @param  aOps  choice of HMAC_MD5, HMAC_MD5_80 or HMAC_MD5_64
    * @throws IllegalArgumentException
    *           for incorrect choice of algorithm
    * @throws RuntimeException
    *           if the algorithm is not supported in the JVM
    */
   public HMAC(int aOps)
   {
      // aOps indexes the tables above, so only 0..2 are accepted.
      if (aOps < 0 || aOps > 2)
         throw new IllegalArgumentException();
      try {
         iMD = MessageDigest.getInstance(HASH_ALG[aOps]);
      }
      catch(NoSuchAlgorithmException e) {
         throw new RuntimeException("alg not supported");
      }
      iBlockSize = BLOCK_LENGTH[aOps];
      iOps = aOps;
      iIFix = new byte[iBlockSize];
      iOFix = new byte[iBlockSize];
   }



   /**
    * This method sets the secret key for this HMAC algorithm.
    *
    * @param  aKey  must be at least the length of the algorithm used
    * @throws IllegalArgumentException
    *           for a key shorter than required by the algorithm
    */
   public void setKey(byte[] aKey)
   {
      // Keys shorter than the digest (16 bytes) are rejected. Keys longer than the block (64) are
      // replaced by their 16-byte MD5, so a 100-byte key leaves 16 XORed bytes followed by 48 bare
      // IPAD or OPAD bytes in each pad.
      if (aKey == null || aKey.length < HASH_LENGTH[iOps])
         throw new IllegalArgumentException();
      if (aKey.length > iBlockSize)
      {
         iMD.update(aKey);
         iKey = iMD.digest();
      }
      else {
         iKey = aKey;
      }

      // Precompute key XOR ipad and key XOR opad, padded to the block size
      for (int i = 0; i < iKey.length; i++) {
         iIFix[i] = (byte) (iKey[i] ^ IPAD);
         iOFix[i] = (byte) (iKey[i] ^ OPAD);
      } // for
      // Bytes past the key stay as the bare pad byte, which equals a zero-padded key XOR the pad.
      for (int i = iKey.length; i < iBlockSize; i++) {
         iIFix[i] = IPAD;
         iOFix[i] = OPAD;
      } // for
   }



   /**
    * Perform the HMAC algorithm with the stored key on the data in aIn.
    * The data in aIn is translated into network bytes using the UTF-8
    * network transmission format.
    *
    * @param   aInString  String defining all the data on which HMAC should
    *          be performed.
    * @return  byte[] representing the HMAC according to algorithm chosen.
    * @throws  IllegalArgumentException
    *             if no String is specified.
    * @throws  IllegalStateException
    *             if no key was defined.
    * @throws  RuntimeException
    *             if the string to byte[] translation failed.
    * @tag     HMAC_MD5_IETF
    */
   public byte[] getHMAC(String aInString)
   {
      if (aInString == null) throw new IllegalArgumentException();
      try {
         // The input is hashed as UTF-8 bytes, so the same string gives the same HMAC on any
         // platform.
         return getHMAC(aInString.getBytes(ENCODING));
      }
      catch (UnsupportedEncodingException e) {
         throw new RuntimeException("Encoding unsupported");
      }
   }



   /**
    * Perform the HMAC algorithm with the stored key on the data in aIn.
    * The data in aIn is translated into network bytes using the UTF-8
    * network transmission format.
    *
    * @param   aInString  String defining all the data on which HMAC should
    *          be performed.
    * @param   aEncoding  An integer specifying how the data is to be encoded
    *          for output transmission.  Either Utils.NATIVE for native platform
    *          encoding, or Utils.BASE64 for BASE64 encoding.
    * @return  byte[] representing the HMAC encoded according to aEncoding
    * @throws  IllegalArgumentException
    *             if no String is specified.
    * @throws  IllegalStateException
    *             if no key was defined.
    * @throws  RuntimeException
    *             if the string to byte[] translation failed.
    * @tag     HMAC_MD5_IETF
    */
   public String getHMAC(String aInString, int aEncoding)
   {
      return Utils.encode(aEncoding, getHMAC(aInString));
   }



   /**
    * Clears the key material held by this object. Afterwards a new key
    * must be set before getHMAC(...) can be used again.
    */
   public void destroy()
   {
      // Clear the rest of the key data.
      if (iKey == null) return;
      // Only the key-derived prefix of each pad differs from IPAD or OPAD, so only that prefix is
      // zeroed. getHMAC then throws IllegalStateException until setKey is called again.
      for (int i = 0; i < iKey.length; i++)
      {
         iIFix[i] = 0;
         iOFix[i] = 0;
      }
      iKey = null;
   }



   /**
    * Static method for getting the bytes representing the digested content
    * using the HMAC algorithm. It is equivalent to calling new HMAC() with
    * setKey(), getHMAC() and destroy() sequentially.
    *
    * @param   aOps  int  Either HMAC_MD5, HMAC_MD5_80 or HMAC_MD5_64
    * @param   aIn  Input String
    * @param   aKey  Symmetric key
    * @return  byte[] representing the HMAC according to algorithm chosen.
    */
   public static byte[] getHMAC(int aOps, String aIn, byte[] aKey) {
      // A fresh HMAC per call shares no digest state between callers. An instance shares iMD
      // across calls without synchronization.
      HMAC tempHMAC = new HMAC(aOps);
      tempHMAC.setKey(aKey);
      byte[] tempOut = tempHMAC.getHMAC(aIn);
      tempHMAC.destroy();
      return(tempOut);
   }



   /**
    * Static method for getting the bytes representing the digested content
    * using the HMAC algorithm. It is equivalent to calling new HMAC() with
    * setKey(), getHMAC() and destroy() sequentially.
    *
    * @param   aOps  int  Either HMAC_MD5, HMAC_MD5_80 or HMAC_MD5_64
    * @param   aIn  Input String
    * @param   aKey  Symmetric key
    * @param   aEncoding  Either Utils.NATIVE or Utils.BASE64
    * @return  String representing the HMAC according to algorithm chosen.
    */
   public static String getHMAC(int aOps, String aIn, byte[] aKey, int aEncoding) {
      HMAC tempHMAC = new HMAC(aOps);
      tempHMAC.setKey(aKey);
      String tempOut = tempHMAC.getHMAC(aIn, aEncoding);
      tempHMAC.destroy();
      return(tempOut);
   }


   /**
    * Perform the HMAC algorithm: hash(K XOR opad, hash(K XOR ipad, aIn)).
    * Fix IPAD contents and Fix OPAD contents have already been pre-calculated
    * to ease the processing. The result is truncated to the output length of
    * the chosen algorithm.
    *
    * @param   aIn  byte[] defining all the data on which HMAC should be performed.
    * @return  byte[] representing the HMAC according to algorithm chosen.
    * @throws  IllegalStateException
    *             if no key was defined.
    * @tag     HMAC_MD5_IETF
    */
   private byte[] getHMAC(byte[] aIn)
   {
      byte[] hash;

      // make sure key has been set
      if (iKey == null) throw new IllegalStateException();

      // do iHash = hash(K XOR ipad, aIn)
      iMD.update(iIFix);
      iMD.update(aIn);
      // digest() resets the MessageDigest, so the same instance can compute the outer hash next.
      byte[] iHash = iMD.digest();

      // do hmac = hash(K XOR opad, iHash)
      iMD.update(iOFix);
      iMD.update(iHash);
      hash = iMD.digest();
      // Truncation keeps the leading bytes, so HMAC_MD5_80 returns hash[0..9] and HMAC_MD5_64
      // returns hash[0..7].
      if (OUTPUT_BYTES[iOps] < HASH_LENGTH[iOps]) {
         final byte[] out = new byte[OUTPUT_BYTES[iOps]];
         for (int i = 0; i < OUTPUT_BYTES[iOps]; i++) out[i] = hash[i];
         return(out);
      } // if
      return(hash);
   }



}
