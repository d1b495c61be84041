package oracle.apps.fnd.security;

import oracle.apps.fnd.common.VersionInfo;

/**
 * <p>This is a public interface for Apps security. The methods here
 * delegate to {@link oracle.apps.fnd.security.AolSecurityPrivate} and
 * {@link oracle.apps.fnd.security.HTTPData}.</p>
 *
 *  @see oracle.apps.fnd.security.AolSecurityPrivate
 */


public class AolSecurity
{

  /** <p> this will store the RCS ID for this class </p> */

  public static final String RCS_ID="$Header: AolSecurity.java 115.25 2002/08/06 19:43:58 devuser ship $";

  /** <p> this will store the value if the RCS ID is recorded </p> */

  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion (RCS_ID, "oracle.apps.fnd.security");



  /** <p> This constant is a security constant when {@link #encrypt(String, String, int)},
   * {@link #encrypt(String, String)}, and {@link #encrypt(String, int, String)} need to return an error
   * condition. This condition is when there was a failure in encryption. </p>
   */

  private static final String ZG_ENCRYPT_FAILED = "ZG_ENCRYPT_FAILED";

  /** <p> This constant is a security constant when {@link #decrypt(String, String)} needs to return an error
   * condition.  This condition is when there was a failure in decryption.</p>
   *
   */

  private static final String DECRYPT_FAILED = "DECRYPT_FAILED";


  /**
   *  <p> This is a default buffer length value of 100. So
   * this will be used to call the {@link #encrypt(String, String)} method
   * if another value is not specified as an argument</p>
   */


  private static final int DEFAULTLEN = 100;

  /** <p>this is holding the last encrypted String </p>*/

  private String m_cachedEncryptedString = null;

  /**
   * Constructs an AolSecurity object.
   *
   */

  public AolSecurity()
  {
  }

  /**
   * This method encrypts clearText with keyText for a buffer of len bytes.
   * Returns null if the encryption failed.
   * @param keyText the password.
   * @param clearText the Text of the String that the user wants to encrypt.
   * @param len length of the encrypted buffer.
   */

  public String encrypt(String keyText, String clearText, int len)
  {

    // refuse to encrypt NULL string or NULL key
    if ((clearText == null) || (keyText == null))
    {
      // Bad input returns a marker string, not null; only failures from the encryption step itself
      // are turned into null below.
      return ZG_ENCRYPT_FAILED+"_BADINPUT";
    }

    // don't allow the double-encryption hole which refuses to decrypt
    if (clearText.equals(m_cachedEncryptedString))
    {
        // The last ciphertext this instance produced may not be encrypted again. Only the most
        // recent result is checked, and only within this instance.
        return ZG_ENCRYPT_FAILED+"_DOUBLE_ENC";
    }

    // do the encryption
    String encrString = AolSecurityPrivate.encrypt(keyText, clearText, len);

    // clear the result if something went wrong
    if ((encrString != null) && (encrString.startsWith(ZG_ENCRYPT_FAILED)))
    {
      // Failure markers from the private layer become null here. This overload therefore returns
      // null for a failed encryption but a marker string for bad input or a repeated ciphertext.
      encrString = null;
    }

    // The result, null included, is kept so the next call can refuse to encrypt it again. A null
    // cached value never matches, since clearText is known to be non-null here.
    m_cachedEncryptedString = encrString;

    return m_cachedEncryptedString;

  }

  /**
   * This method clips or pads clearText to match len byte length with any extra characters
   * being appended to the end of the String, and then uses this to encrypt the String.
   * @param keyText the password (to be used without processing).
   * @param len length of the Text.
   * @param clearText the Text of the String that the user wants to encrypt.
   */

  public String encrypt(String keyText, int len, String clearText)
  {

    // refuse to encrypt NULL string or NULL key
    if ((clearText == null) || (keyText == null))
    {
      return ZG_ENCRYPT_FAILED+"_BADINPUT";
    }

    // don't allow the double-encryption hole which refuses to decrypt
    if (clearText.equals(m_cachedEncryptedString))
    {
        // Unlike the buffer-length form above, this overload hands the private result back
        // unchanged, with no marker check.
        return ZG_ENCRYPT_FAILED+"_DOUBLE_ENC";
    }

    // do the encryption
    String encrString = AolSecurityPrivate.encrypt(keyText, len, clearText);

    // track the result
    m_cachedEncryptedString = encrString;

    // return case.
    return m_cachedEncryptedString;

  }


  /**
   * This method clips or pads clearText to match default byte length of 100 bytes
   * with any extra characters being appended to the end of the String, then
   * uses default value for bufferLen to encrypt the String.
   * @param keyText the password.
   * @param clearText the Text of the String that the user wants to encrypt.
   */
  public String encrypt(String keyText, String clearText)
  {
    // Goes to the clip-or-pad form with len 100, not to the buffer-length form; encryptAolUser
    // does the same.
    return  encrypt(keyText, DEFAULTLEN, clearText);

  }


  /**
   * This method encrypts using {@link HTTPData#encrypt(String, String)}.
   *
   * @param keyText the password (to be used without processing).
   * @param clearText the Text of the String that the user wants to encrypt.
   *
   * @exception Exception any unexpected failure
   */
  public String URLEncrypt(String keyText, String clearText) throws Exception
  {

    // The URL forms let HTTPData's exceptions propagate and leave the cached ciphertext untouched,
    // so encrypt does not refuse their output as text to encrypt.
    return HTTPData.encrypt(keyText, clearText);

  }


  /**
   * This method encrypts a text string with the default buffer length.
   * @param keyText the password.
   * @param clearText the Text of the String that the user wants to encrypt.
   */
  String encryptAolUser(String keyText, String clearText)
  {

    return encrypt(keyText, DEFAULTLEN, clearText);

  }


  /**
   * This method decrypts encryptedTextIn using the simple decrypt method and
   * returns the string, or null if the decryption failed.
   * @param keyText the password.
   * @param encryptedTextIn the String that the user wants to decrypt.
   */
  public String decrypt(String keyText, String encryptedTextIn)
  {
    // decrypt explicitly does not use the AolUser method
    String decrString = decrypt(keyText, encryptedTextIn, false);

    // This path turns DECRYPT_FAILED markers into null; decryptAolUser already gets null from the
    // private layer.
    if ((decrString != null) && (decrString.startsWith(DECRYPT_FAILED)))
    {
      decrString = null;
    }

    return decrString;
  }


  /**
   * This method decrypts using {@link HTTPData#decrypt(String, String)}.
   *
   * @param keyText the password.
   * @param encryptedTextIn the String that the user wants to decrypt.
   */
  public String URLDecrypt(String keyText, String encryptedTextIn)
    throws Exception
  {

    return HTTPData.decrypt(keyText, encryptedTextIn);

  }


  /**
   * This method decrypts with the AolUser mechanism and returns an empty
   * string if the decryption throws.
   *
   * @param keyText the password.
   * @param encryptedTextIn the String that the user wants to decrypt.
   */
  String decryptAolUser(String keyText, String encryptedTextIn)
  {

    String decrString;
    try
    {
      decrString = decrypt(keyText, encryptedTextIn, true);
    }
    catch(Exception ex)
    {
      // An exception yields "", which callers cannot tell apart from an empty clear text.
      decrString = "";
    }
    return decrString;
  }


  //
  // based on parm we will decrypt aol_user or non aol-user version.
  //
  String decrypt(String keyText, String encryptedTextIn, boolean useAolSec)
  {

    // useAolSec selects the mechanism: true only from decryptAolUser, false from the public
    // decrypt.
    return AolSecurityPrivate.decrypt(keyText, encryptedTextIn, useAolSec);

  }


  /**
   * This is a hashing method which returns the hash of the
   * specified string.
   *
   * @param strParam The string to be hashed.
   */
  public String hash (String strParam){


    return AolSecurityPrivate.hash(strParam);

  }


  /**
   *
   * This is a convenience method which compares strHashed a
   * previously hashed string to str. If the hashed version
   * of str matches strHashed, then a string value of
   * <code>T</code> is returned else <code>F</code> is returned.
   *
   * @param str input string to be hashed.
   * @param strHashed Previously hashed string which is to be
   * compared with the hashed str.
   */
  public String compareHash (String str, String strHashed){

    String  strTemp = AolSecurityPrivate.hash (str);

    // Plain string equality of the two hashes; a null strHashed gives "F". The result is the
    // string "T" or "F", not a boolean.
    return (strTemp.equals (strHashed)) ?  "T" : "F";

  }


}
