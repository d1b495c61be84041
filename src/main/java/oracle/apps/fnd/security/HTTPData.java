package oracle.apps.fnd.security;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.zip.CRC32;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.util.Decoder;
import oracle.apps.fnd.util.Encoder;

/**
*
* This is a wrapper for an array of bytes so that a few functions may be carried out on the array of bytes.
* <ul>
* <li>encrypt the data with a key</li>
* <li>encode the data (such as URL, Base64)</li>
* <li>CRC Check</li>
* <li>Manipulate it with a SET[UN]TRANSLATE Base64</li>
* </ul>
*/
public final class HTTPData
{
	    public static final String RCS_ID = "$Header: HTTPData.java 115.13 2004/07/02 00:04:17 dev1 noship $";
		private static final String className = HTTPData.class.getName();
	    public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion
			(RCS_ID, className.substring (0, className.lastIndexOf (".")));
	private final static String DEFAULT_CHARACTER_SET = "UTF-8";	

	private String mCharSet = DEFAULT_CHARACTER_SET;
	
	//shared registry of the builtin decoders/encoders
	private static Hashtable sDecoders = new Hashtable(3);
	private static Hashtable sEncoders = new Hashtable(3);

	//allows individual instances of the class to override decoders
	private Hashtable mDecoders;
	private Hashtable mEncoders;
	
	//builtin decoders/encoders
	public final static Decoder DECODE_BASE64 = new Base64Decoder();
	public final static Encoder ENCODE_BASE64 = new Base64Encoder();

	public final static Decoder DECODE_URL = new URLDecoder();
	public final static Encoder ENCODE_URL = new URLEncoder();
	
	//public constants
	public final static String BASE64 = "BASE64";
	public final static String URL = "URL";
	
	private final Object m_sync = new Object();
		
	private byte[] mProcessedData = null;
	
	static
	{
		sDecoders.put(BASE64,DECODE_BASE64);
		sEncoders.put(BASE64,ENCODE_BASE64);
		sDecoders.put(URL,DECODE_URL);
		sEncoders.put(URL,ENCODE_URL);
	}

	/**
	*
	* Constructs an instance with the supplied string data
	* @param data The String data to be used
	* @exception Throws an exception
	*/
	public HTTPData( String data ) throws Exception
	{
		this(data,DEFAULT_CHARACTER_SET);
	}

	/**
	*
	* Constructs an instance with the supplied string data using the specified character set
	* @param data The String data to be used
	* @param charset The character set used to convert the String to bytes
	* @exception Throws an exception
	*/
	public HTTPData( String data, String charset ) throws Exception
	{
		setCharSet(charset);
		setData(data.getBytes(mCharSet));
	}

	/**
	*
	* Constructs an instance with the supplied data
	* @param data The byte array data to be used
	* @exception Throws an exception
	*/
	public HTTPData( byte[] data ) throws Exception
	{
		this(data,DEFAULT_CHARACTER_SET);
	}
	
	/**
	*
	* Constructs an instance with the supplied data using the specified character set
	* @param data The byte array data to be used
	* @param charset The character set used for later String conversions
	* @exception Throws an exception
	*/
	public HTTPData( byte[] data, String charset ) throws Exception
	{
		setCharSet(charset);
		setData(data);
	}
	
	/**
	 * 
	 * This exists so that if an instance of an HTTPData class is being reused by a caller,
	 * it may be reinitialized by calling its reset() when the data is to later be used by the instance.
	 * For example:
	 * <code>
	 * 
	 * HTTPData httpData = new HTTPData("Any String for now");
	 * 
	 * //use once...
	 * httpData.encrypt(...).encode(...);
	 * ...
	 * 
	 * //then reuse 
	 * httpData.reset().encrypt(...).encode(...);
	 * 
	 * </code>
	 * 
	 * Currently this does nothing and returns the same instance.
	 * 
	 * @exception Exception the exception
	 */
	public HTTPData reset( ) throws Exception
	{
		return this;
	}

	/**
	*
	* Reinitialize the instance with the supplied string data
	* @param data The String data to be used
	* @exception Throws an exception
	* @return the HTTPData object
	*/
	public HTTPData initialize( String data ) throws Exception
	{
		return initialize(data,DEFAULT_CHARACTER_SET);
	}

	/**
	*
	* Reinitialize and with the supplied string data using the specified character set
	* @param data The String data to be used
	* @exception Throws an exception
	* @return the HTTPData object
	*/
	public HTTPData initialize( String data, String charset ) throws Exception
	{
		setCharSet(charset);
		return setData(data.getBytes(mCharSet));
	}

	/**
	*
	* Sets internal data to a copy of the specified data
	* @param p_data The byte array data
	* @exception Throws an exception
	* @return the HTTPData object
	*/
	private HTTPData setData( byte[] p_data ) throws Exception
	{
		if (p_data == null) {
			throw new IllegalArgumentException("p_data can not be null");
		}
		synchronized(m_sync)
		{
			mProcessedData = new byte[p_data.length];
			System.arraycopy(p_data, 0, mProcessedData, 0, p_data.length);
		}
		return this;
	}
	
	/**
	*
	* Sets the default character set to be used
	* @param p_charset The String object that contains a valid JVM character set name
	* @return The HTTPData instance
	*/
	private HTTPData setCharSet( String p_charset )
	{
		if(p_charset==null) p_charset=DEFAULT_CHARACTER_SET;
		mCharSet=p_charset;
		return this;
	}
	
	/**
	*
	* Does nothing; the character set is only set through the constructors and initialize().
	* @param p_charset The String object that contains a valid JVM character set name
	* @return The HTTPData instance
	*/
	public HTTPData setCharacterSet( String p_charset )
	{
		return this;
	}
	
	
	/**
	*
	* Gets the default character set being used for conversions
	* @return The String representing the character set
	*/
	public String getCharacterSet()
	{
		return mCharSet;
	}	

	/**
	*
	* Encrypt the internal data using the key in p_key
	* @param p_key The String key
	* @exception Throws an exception
	* @return The HTTPData instance
	*/
	public HTTPData encrypt( String p_key ) throws Exception
	{
		if( p_key==null ) return this;
		return encrypt(Rijndael.getInstance(p_key));
	}

	/**
	*
	* Encrypt the internal data using the key in p_key
	* @param p_key The SessionKey
	* @exception Throws an exception
	* @return The HTTPData instance
	*/
	public HTTPData encrypt( SessionKey p_key ) throws Exception
	{
		if( p_key==null ) return this;
		return encrypt(Rijndael.getInstance(p_key));
	}
	
	/**
	*
	* Encrypt the internal data using the key in p_key
	* @param p_Rijndael Initialized Rijndael instance with key
	* @exception Throws an exception
	* @return The HTTPData instance
	*/
	private HTTPData encrypt( Rijndael p_Rijndael ) throws Exception
	{
		synchronized(m_sync)
		{
			mProcessedData = encrypt(p_Rijndael,mProcessedData);
		}
		return this;
	}

	/**
	*
	* Prefixes p_data with its 4-byte big-endian CRC32 and encrypts the result.
	* @param p_Rijndael Initialized Rijndael instance with key
	* @param p_data the data to be encrypted
	* @exception Exception the exception
	* @return byte array of encrypted data, or null if either argument is null
	*/
	private static byte[] encrypt( Rijndael p_Rijndael, byte[] p_data ) throws Exception
	{
		if( p_Rijndael == null || p_data == null ) return null;

		//a CRC of this call's own, as calls run concurrently
		CRC32 crc = new CRC32();
		//update the crc
		crc.update(p_data);

		//get the long
		long crcval = crc.getValue();
			
		//room for the 4-byte CRC prefix
		byte[] bdata = new byte[p_data.length+4];

		//copy it
		System.arraycopy(p_data,0,bdata,4,p_data.length);

		for(int i=0;i<4;i++)
		{
			bdata[i] = (byte)((crcval >> (3-i)*8) & 0xFF);
		}
		return p_Rijndael.encryptB(bdata);
	}

	/**
	*
	* Decrypt the internal data using the key in p_key and verify its CRC.
	* @param p_key the String key use for decryption
	* @exception Exception the exception
	* @return The HTTPData instance
	*/
	public HTTPData decrypt( String p_key ) throws Exception
	{
		if( p_key==null ) return this;
		return decrypt(Rijndael.getInstance(p_key));
	}

	/**
	*
	* Decrypt the internal data using the key in p_key and verify its CRC.
	* @param p_key the SessionKey object use for decryption
	* @exception Exception the exception
	* @return The HTTPData instance
	*/
	public HTTPData decrypt( SessionKey p_key ) throws Exception
	{
		if( p_key==null ) return this;
		return decrypt(Rijndael.getInstance(p_key));
	}

	/**
	*
	* Decrypt the internal data using the supplied Rijndael instance and verify its CRC.
	* @param p_Rijndael Initialized Rijndael object with key
	* @exception Exception the exception
	* @return The HTTPData instance
	*/
	private HTTPData decrypt( Rijndael p_Rijndael ) throws Exception
	{
		synchronized(m_sync)
		{
			mProcessedData = decrypt(p_Rijndael,mProcessedData);
		}
		return this;
	}

	/**
	*
	* Decrypts p_data using the key p_key, verifies the CRC and returns the plain bytes.
	* @param p_key the SessionKey object use for decryption
	* @param p_data the data to be decrypted
	* @exception Exception the exception
	* @return byte array of decrypted data
	*/
	public static byte[] decrypt( SessionKey p_key, byte[] p_data ) throws Exception
	{
		if( p_key==null ) return null;
		return decrypt(Rijndael.getInstance(p_key),p_data);
	}

	private static byte[] decrypt( Rijndael p_Rijndael, byte[] p_data ) throws Exception
	{
		if( p_Rijndael == null || p_data == null ) return null;
		if( p_data.length == 0 ) return p_data;
		byte[] tempData = p_Rijndael.decrypt(p_data);
		byte[] out = null;
		//try the current 4-byte CRC layout first, then the older
		//length-prefixed layout with zero padding
		try
		  {
		  		out = checkCRC(tempData);
		  }
		  catch( DataVerificationException dve )
		  {
						out = checkCRC(tempData,true);
		  }
		return out;
	}

	private static byte[] checkCRC( byte[] p_data )
	{
		return checkCRC(p_data,false);
	}

	private static byte[] checkCRC( byte[] p_data, boolean p_old )
	{
		//crc's on empty data is useless, won't match anything. so no CRC
		if( p_data.length == 0 ) return p_data;
		//defaults for the current layout: a 4-byte CRC at the start
		int crcStart=0,crcEnd=4,end=p_data.length;
		if( p_old )
		{
			//if it's the old style then
			//we start at index 1.
			crcStart=1;
			//the first byte holds the length of the CRC
			crcEnd = p_data[0];
			if(crcEnd<1 || crcEnd>4) throw new DataVerificationException("Invalid CRC length. " + crcEnd);
			// crcStart=1 anyway, so just add
			crcEnd = crcEnd+crcStart;
			//start at the end and try to find a non-zero
			end = p_data.length-1;

			//strip the trailing zero padding
			while(end >= crcEnd && p_data[end]==0) end--;
			//add one so its size and not index
			end++;
		}
		byte[] bdata = new byte[end-crcEnd];
		System.arraycopy(p_data,crcEnd,bdata,0,bdata.length);
		CRC32 crc = new CRC32();
		crc.update(bdata);
		long crcval = crc.getValue();
		long crccheck = 0;
		//assemble the stored CRC, most significant byte first
		for(int i=crcStart;i<crcEnd;i++)
		{
							//get rid of sign
					crccheck = (crccheck << 8) | (p_data[i] & 0xFF);
		}
		// VALIDATE CRC
		if (crcval != crccheck){ throw new DataVerificationException("CRC Mismatch. "+Long.toHexString(crcval) + " != " + Long.toHexString(crccheck)); }
		return bdata;
	}
	
	/**
	*
	* Decrypts p_data using the key p_key, verifies the CRC and returns the plain bytes.
	* @param p_key the String key to associate the decryption with
	* @param p_data the byte array containing the data to be decrypted
	* @exception Exception
	* @return byte array of decrypted data
	*/
	public static byte[] decrypt(String p_key, byte[] p_data) throws Exception
	{
		if( p_key == null ) return null;
		return decrypt(Rijndael.getInstance(p_key),p_data);		
	}	

	/**
	*
	* Encode the internal data using an Encoder instance
	* @param p_encoder The encoder instance to be used
	* @return The HTTPData instance
	*/
	public HTTPData encode( Encoder p_encoder )
	{
		if( p_encoder == null )
		{
			throw new IllegalArgumentException("p_encoder can not be null");
		}
		synchronized(m_sync)
		{
			mProcessedData = p_encoder.encode(mProcessedData);
		}
		return this;
	}

	/**
	*
	* Encode the data using an registered encoder
	* @param p_encoderID The String key
	* @return The HTTPData instance
	*/
	public HTTPData encode( String p_encoderID )
	{
		return encode(getEncoder(p_encoderID));
	}

	/**
	*
	* Retrieve and Encoder instance for use by the encode(String) or
	* directly by the caller.
	* @param p_encoderID The String key
	* @return the proper Encoder instance
	*/
	public Encoder getEncoder( String p_encoderID )
	{
		if(p_encoderID==null) throw new IllegalArgumentException("p_name can not be null");
		//getEncoder will first look in the instance overrides.  
		// If it isn't found then it looks into the static registry.
		Encoder out = null;
		if( mEncoders != null 
		&& (out = (Encoder)mEncoders.get(p_encoderID.toUpperCase())) != null ) return out;
		return (Encoder)sEncoders.get(p_encoderID.toUpperCase());
	}

	/**
	*
	* Registers an encoder for use with this instance.
	* NOTE: That this allows the user to override predefined types BASE64 and URL.
	* @param p_encoderID The String key
	* @param p_encoder The Encoder instance
	* @return The HTTPData instance
	*/	
	public HTTPData setEncoder( String p_encoderID, Encoder p_encoder )
	{
		if(p_encoder==null) throw new IllegalArgumentException("p_encoder can not be null");
		if(p_encoderID==null) throw new IllegalArgumentException("p_name can not be null");
		if( mEncoders == null ) mEncoders = new Hashtable();
		//overwrite any override being used
		mEncoders.put(p_encoderID.toUpperCase(),p_encoder);
		return this;
	}

	/**
	*
	* Base64 Encodes the internal data.
	* @return The HTTPData object for chaining
	*/
	public HTTPData encodeBase64( ) throws Exception
	{
		return encode(ENCODE_BASE64);
	}

	/**
	*
	* Encode the internal data with URLEncode
	* @return The HTTPData object for chaining
	*/
	public HTTPData encodeURL( ) throws Exception
	{
		return encode(ENCODE_URL);
	}
	
	/**
	*
	* Decode the internal data using an Decoder instance
	* @param p_decoder The decoder instance to be used
	* @return The HTTPData instance
	*/
	public HTTPData decode( Decoder p_decoder )
	throws Exception
	{
		if( p_decoder == null )
		{
			throw new IllegalArgumentException("p_decoder can not be null");
		}
		synchronized(m_sync)
		{
			mProcessedData = p_decoder.decode(mProcessedData);
		}
		return this;
	}

	/**
	*
	* Decode the data using an registered decoder
	* @param p_decoderID The String key
	* @return The HTTPData instance
	*/
	public HTTPData decode( String p_decoderID ) throws Exception
	{
		return decode(getDecoder(p_decoderID));
	}

	/**
	*
	* Retrieve and Decoder instance for use by the decode(String) or
	* directly by the caller.
	* @param p_decoderID The String key
	* @return the proper Decoder instance
	*/
	public Decoder getDecoder( String p_decoderID )
	{
		if(p_decoderID==null) throw new IllegalArgumentException("p_name can not be null");
		Decoder out = null;
		if( mDecoders != null 
		&& (out = (Decoder)mDecoders.get(p_decoderID.toUpperCase())) != null ) return out;
		return (Decoder)sDecoders.get(p_decoderID.toUpperCase());
	}

	/**
	*
	* Registers an decoder for use with this instance.
	* NOTE: That this allows the user to override predefined types BASE64 and URL.
	* @param p_decoderID The String key
	* @param p_decoder The Decoder instance
	* @return The HTTPData instance
	*/
	public HTTPData setDecoder( String p_decoderID, Decoder p_decoder )
	{
		if(p_decoder==null) throw new IllegalArgumentException("p_decoder can not be null");
		if(p_decoderID==null) throw new IllegalArgumentException("p_name can not be null");
		if( mDecoders == null ) mDecoders = new Hashtable();
		//overwrite any override being used
		mDecoders.put(p_decoderID.toUpperCase(),p_decoder);
		return this;
	}
	
	/**
	*
	* Base64 decodes the internal data.
	* @return The HTTPData object for chaining
	*/
	public HTTPData decodeBase64( ) throws Exception
	{
		return decode(DECODE_BASE64);
	}

	/**
	*
	* Decode the internal data with URLDecode
	* @return The HTTPData object for chaining
	*/
	public HTTPData decodeURL( ) throws Exception
	{
		return decode(DECODE_URL);
	}

	/**
	*
	* Removes the specified character from the internal data.
	*
	* @param p_remove_me The character to remove
	* @return The HTTPData instance
	*/
	public HTTPData remove( char p_remove_me ) throws Exception
	{
		return remove(String.valueOf(p_remove_me));
	}
	
	/**
	*
	* Removes the specified characters from the internal data.
	*
	* @param p_remove_me The String characters to remove
	* @return The HTTPData instance
	*/
	public HTTPData remove( String p_remove_me ) throws Exception
	{
		return translate(p_remove_me,null);
	}
	
	/**
	*
	* Will remove any List characters from the internal String using the
	* translate scheme of positionally matching the list of characters in
	* p_search_list and replacing them in the processed String with the same
	* positional character in the list p_replace_list.  If p_replace_list is
	* null then the characters in p_search_list will be removed from the internal
	* data.
	*
	* NOTE: Translate must perform the same exact function as tr/// in perl
	*
	* @param p_search_list The list of characters to look for
	* @param p_replace_list The list of replacement characters
	* @return The command object for stacked method calls
	*/
	private HTTPData translate(String p_search_list, String p_replace_list) throws Exception
	{
		synchronized(m_sync)
		{
			mProcessedData = translate(p_search_list,p_replace_list,new String(mProcessedData,getCharacterSet())).getBytes(getCharacterSet());
		}
		return this;
	}	

	/**
	*
	* Will remove any List characters from the input p_translate_me using the
	* translate scheme of positionally matching the list of characters in
	* p_search_list and replacing them in the processed String with the same
	* positional character in the list p_replace_list.  If p_replace_list is
	* null then the characters in p_search_list will be removed from the String.
	*
	* NOTE: Translate must perform the same exact function as tr/// in perl
	*
	* @param p_search_list The list of characters to look for
	* @param p_replace_list The list of replacement characters
	* @param p_translate_me The data to parse
	* @return The processed String
	*/
	private static String translate(String p_search_list, String p_replace_list,
	String p_translate_me) throws Exception
	{
		//nothing to search for
		if( p_search_list == null ) return p_translate_me;
		//same logic as array's and string's (e.g. substring(0,0) == "" )
		if( p_replace_list == null ) p_replace_list = "";
		//no input string ?
		if( p_translate_me == null ) return null;
		char[] searchChars = new char[p_search_list.length()];
		char[] replaceChars = new char[p_replace_list.length()];
		char[] inputChars = new char[p_translate_me.length()];
		p_search_list.getChars(0,p_search_list.length(),searchChars,0);
		p_replace_list.getChars(0,p_replace_list.length(),replaceChars,0);
		p_translate_me.getChars(0,p_translate_me.length(),inputChars,0);
		return new String(translate(searchChars,replaceChars,inputChars));
	}

	private static char[] translate(char[] searchChars, char[] replaceChars, 
	char[] input) 
	{
		//no search chars ? gimme the data
		if(searchChars == null || searchChars.length == 0) return input;
		//no end chars ?  Empty chars as no data can ever get copied.
		if(replaceChars == null) replaceChars = new char[0];
		//make a new temp that we'll work on without touching the input
		char[] result = new char[input.length];
		System.arraycopy(input,0,result,0,input.length);

		//set when the current character is to be dropped
		boolean dropChar = false;

		//current position marker for new array
		int writePos = 0;

		for(int i=0;i<result.length;i++)
		{
			//move the current character down over any dropped ones
			result[writePos] = result[i];
			//go thru all possible searches looking for existance on the string
			for(int j=0;j<searchChars.length;j++)
			{
				if(searchChars[j]==result[i])
				{
					//be careful with off by one values
					if( j < replaceChars.length )
					{
						result[writePos] = replaceChars[j];
					}
					else
					{
						dropChar = true;
					}
				}
			}
			//incr the array position marker ONLY when the character is kept ...
			//a dropped character gets overwritten by the next one.
			if( !dropChar )
			{
				writePos++;
			}
			else
			{
				//this is it, we lose this item completly.
				dropChar = false;
			}
		}

		//create an array of the correct size and simply copy out the results.
		char[] snapshot = new char[writePos];
		System.arraycopy(result,0,snapshot,0,snapshot.length);
		return snapshot;
	}

	/**
	*
	* Replaces the Base64 characters "/", "+" and "=" with "-", "." and "~".
	* THIS IS NOT THE SAME AS A BASE64 ENCODING.
	*
	* @return The HTTPData instance
	*/
	public HTTPData translateBase64() throws Exception
	{
		return translateBase64(false);
	}

	/**
	*
	* Replaces the Base64 characters "/" and "+" with "-" and ".".  If
	* p_drop_padding is false, "=" is replaced with "~"; otherwise "=" is removed.
	* THIS IS NOT THE SAME AS A BASE64 ENCODING.
	*
	* @param p_drop_padding true to drop "=" instead of mapping it to "~"
	* @return The HTTPData instance
	*/
	public HTTPData translateBase64(boolean p_drop_padding) throws Exception
	{
		String searchList = "/+=";
		String replaceList = "-.";
		if(!p_drop_padding)
		{
			replaceList+="~";
		}		
		return translate(searchList,replaceList);
	}

	/**
	*
	* Restores the '/','+','=' characters back into the input String.
	* THIS IS NOT THE SAME AS A BASE64 DECODING.
	*
	* @return An HTTPData object containing the data with "/", "+", and "="
	*/
	public HTTPData untranslateBase64() throws Exception
	{
		return translate("-.~","/+=");
	}

	/**
	*
	* Returns the internal data as bytes
	* @return The byte array representation of the data
	*/
	public byte[] getBytes()
	{
		byte snapshot[] = null;
		synchronized(m_sync)
		{
			snapshot = new byte[mProcessedData.length];
			System.arraycopy(mProcessedData, 0, snapshot, 0, mProcessedData.length);
		}
		return(snapshot);
	}
	
	/**
	*
	* Returns the internal data as a string, using the instance character set
	* to convert the string.
	* @return The String representation of the data.
	*/
	public String toString()
	{
		try
		{
			return new String(mProcessedData,getCharacterSet());
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new DataVerificationException("Error converting data to a String using " +
			"Character Set: "+getCharacterSet(),uee);
		}
	}
	
	/**
	*
	* Encrypts data for sending over HTTP (encrypt, base 64 encode, then
	* translate the Base64 special characters).  This is a static method so that
	* you don't have to create any objects in order to use it.
	* <br>
	* <br>
	* NOTE: a CRC is prepended to the data before encryption
	* <br>
	* <br>
	* @param p_key The key to use for the plain test encryption
	* @param p_data The data to be encrypted
	* @return The URL Safe Base64 encoded representation of the encrypted data
	*/
	public static String encrypt( String p_key, String p_data ) throws Exception
	{
		if( p_key==null ) return null;
		return encrypt(Rijndael.getInstance(p_key),p_data,DEFAULT_CHARACTER_SET);
	}

	/**
	*
	* Encrypts data for sending over HTTP (encrypt, base 64 encode, then
	* translate the Base64 special characters).  This is a static method so that
	* you don't have to create any objects to use it.
	* <br>
	* <br>
	* NOTE: a CRC is prepended to the data before encryption
	* <br>
	* <br>
	* @param p_key The key to use for the plain test encryption
	* @param p_data The data to be encrypted
	* @return The URL Safe Base64 encoded representation of the encrypted data
	*/
	public static String encrypt( SessionKey p_key, String p_data ) throws Exception
	{
	return encrypt(p_key,p_data,DEFAULT_CHARACTER_SET);
	}	

	/**
	*
	* Encrypts data for sending over HTTP (encrypt, base 64 encode, then
	* translate the Base64 special characters).  This is a static method so that
	* you don't have to create an object to use it.
	* <br>
	* <br>
	* NOTE: a CRC is prepended to the data before encryption
	* <br>
	* <br>
	* @param p_key The key to use for the plain test encryption
	* @param p_data The data to be encrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The URL Safe Base64 encoded representation of the encrypted data
	*/
	public static String encrypt( SessionKey p_key, String p_data, String p_charset ) throws Exception
	{
		if( p_key==null ) return null;
		return encrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}

	private static String encrypt( Rijndael p_Rijndael, String p_data, String p_charset ) throws Exception
	{
		//encrypt the data, get the base64 data to handle weird chars
		//then translate the base64 special chars for URL encoding
			return new HTTPData(p_data,p_charset).encrypt(p_Rijndael).encodeBase64().translateBase64(true).toString();
	}
	
	/**
	*
	* Encrypts data for sending over HTTP (encrypt, base 64 encode, then
	* translate the Base64 special characters).  This is a static method so that
	* you don't have to create any objects to use it.
	* <br>
	* <br>
	* NOTE: a CRC is prepended to the data before encryption
	* <br>
	* <br>
	* @param p_key The key to use for the plain test encryption
	* @param p_data The data to be encrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The URL Safe Base64 encoded representation of the encrypted data
	*/
	public static String encrypt( String p_key, String p_data, String p_charset ) throws Exception
	{
		if( p_key == null ) return null;
		return encrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}
	
	/**
	*
	* Same as {@link #encrypt(String,String,String)} but without the null key check.
	*
	* @param p_key The key to use for the plain test encryption
	* @param p_data The data to be encrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The URL Safe Base64 encoded representation of the encrypted data
	*/
	public static final String encryptRaw( String p_key, String p_data, 
	String p_charset) throws Exception
	{
		return encrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}
	
	
	/**
	*
	* Decrypts data sent over HTTP using {@link #encrypt(String,String)} using the
	* default character set
	* @param p_key The key to use for the decryption
	* @param p_data The data to be decrypted
	* @return The String representation of the data
	*/
	public static String decrypt( String p_key, String p_data ) throws Exception
	{
		return decrypt(Rijndael.getInstance(p_key),p_data,DEFAULT_CHARACTER_SET);
	}

	/**
	*
	* Decrypts data sent over HTTP using {@link #encrypt(String,String)} using the
	* default character set
	* @param p_key The key to use for the decryption
	* @param p_data The data to be decrypted
	* @return The String representation of the data
	*/
	public static String decrypt( SessionKey p_key, String p_data ) throws Exception
	{
		if( p_key==null ) return null;
		return decrypt(Rijndael.getInstance(p_key),p_data);
	}	
	
	private static String decrypt( Rijndael p_Rijndael, String p_data ) throws Exception
	{
		return decrypt(p_Rijndael,p_data,DEFAULT_CHARACTER_SET);
	}

	/**
	*
	* Decrypts data sent over HTTP using {@link #encrypt(String,String)}
	* @param p_key The key to use for the decryption
	* @param p_data The data to be decrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The String representation of the data
	*/
	public static String decrypt( SessionKey p_key, String p_data, 
	String p_charset ) throws Exception
	{
		if( p_key==null ) return null;
		return decrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}

	private static String decrypt( Rijndael p_Rijndael, String p_data, String p_charset ) throws Exception
	{
		return new HTTPData(p_data,p_charset).decodeURL().untranslateBase64().decodeBase64().decrypt(p_Rijndael).toString();
	}

	/**
	*
	* Decrypts data sent over HTTP using {@link #encrypt(String,String)}
	* @param p_key The key to use for the decryption
	* @param p_data The data to be decrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The String representation of the data
	*/
	public static String decrypt( String p_key, String p_data, String p_charset ) throws Exception
	{
		return decrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}

	/**
	*
	* Decrypts data sent over HTTP using {@link #encrypt(String,String)};
	* same as {@link #decrypt(String,String,String)}.
	* @param p_key The key to use for the decryption
	* @param p_data The data to be decrypted
	* @param p_charset The character set used for String to byte[] and reverse
	* @return The String representation of the data
	*/
	public static final String decryptRaw( String p_key, String p_data, String p_charset)
	throws Exception
	{
		return decrypt(Rijndael.getInstance(p_key),p_data,p_charset);
	}
	
	private static class Base64Decoder implements Decoder
	{
		public final byte[] decode(byte[] p_data) throws DataVerificationException
		{
			try
			{
				return Base64.decode(p_data);
			}
			catch( Exception e )
			{
				throw new DataVerificationException("Base64 decode failed ",e);
			}
		}

		Base64Decoder() {}
	}

	private static class Base64Encoder implements Encoder
	{
		public final byte[] encode(byte[] p_data)
		{
			return Base64.encode(p_data);
		}

		Base64Encoder() {}
	}	

	private static class URLEncoder implements Encoder
	{
		public byte[] encode(byte[] p_data)
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream(p_data.length+20);
			PrintStream ps = new PrintStream(os, true);
			for(int i=0;i<p_data.length;i++) 
			{
				if(p_data[i] >= 0 && Character.isLetterOrDigit((char)p_data[i]))
				{
					ps.print((char)p_data[i]);
					continue;
				}
				switch((char)p_data[i])
				{
					case '*':
					case '-':
					case '.':
					case '_':
					case '!':
					case '(':
					case ')':
					case '\'':
					case '~':
						ps.print((char)p_data[i]);
						break;
					case ' ':
						ps.print('+');
						break;
					default:
						ps.print("%");
						//always two hex digits per byte
						ps.print(Integer.toHexString((p_data[i] & 0xFF) | 0x100).substring(1));
				}
			}
			return os.toByteArray();
		}

		URLEncoder() {}
	}	
	
	private static class URLDecoder implements Decoder
	{
		public byte[] decode(byte[] p_data) throws DataVerificationException
		{
			byte[] out = new byte[p_data.length];
			int j = 0;
			try
			{
				for(int i=0;i < p_data.length;i++)
				{
					//transformations are easy
					if(p_data[i] == '+')
					{
						out[j++] = ' ';
						continue;
					}
					
					if(p_data[i] != '%')
					{
						out[j++] = p_data[i];
						continue;
					}
					//next two are hex data, parsed as a short to allow values above 0x7F
					out[j++] = (byte)Short.parseShort(""+(char)p_data[i+1]+""+(char)p_data[i+2],16);
					//move the array to the correct location
					i+=2;
				}
			}
			catch( NumberFormatException | IndexOutOfBoundsException nfe )
			{
				throw new DataVerificationException("URL decode failed ",nfe);
			}

			//only the decoded bytes
			byte[] trimmed = new byte[j];
			System.arraycopy(out,0,trimmed,0,j);
			return trimmed;
		}

		URLDecoder() {}
	}
	
}
