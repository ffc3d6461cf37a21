/*
 * Stores a line-oriented key=value text file as two parallel, ordered lists of keys and values,
 * where blank, '#' and '=' -less lines are kept as comment rows so a later write reproduces them
 * in place. Constructors load from a path, a File or a stream; getters look keys up
 * case-insensitively and convert text to int, long or boolean, and setters replace a value in
 * place or append a new row. commitToFile overwrites the file from the lists, and rollbackToFile
 * discards edits by rereading it. Static helpers add a nibble-scrambling string encoding used by
 * the encrypted getters and setters, DES byte encryption and uppercase hex conversion.
 */
package lorlelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import lorlelin.util.b.StringVector;

public class PropertyFile
{

	/**
	 * keyNames and keyValues are always the same length; row i of both forms one line, and comment
	 * rows use COMMENT_STR as their key so writeToFile knows to emit only the value text.
	 */
	StringVector keyNames  = null;
	StringVector keyValues = null;
	private File file;

	/**
	 * Marker key for comment rows; writeToFile compares against it to decide whether to print "key
	 * = ".
	 */
	private static final String COMMENT_STR = "<comment>";

/*============================================================================*/
	public PropertyFile(String fileName) throws Exception
	{
		this.initialize();
		this.file = new File(fileName);
		// Tries the name as given first; only on failure is it resolved through the system
		// classpath resource lookup or an existing-file check, and a second failure throws.
		if (!readFromFile())
		{
			String fullPathName = getFullPathName(fileName);

        	if (fullPathName == null)
        		throw new Exception("Cannot open specified file"+fileName);

			this.file = new File(fullPathName);

			if (readFromFile() == false)
				throw new Exception("Cannot read from specified file");
		}
	} // PropertyFile

/*============================================================================*/
	public PropertyFile(InputStream in)
	{
		this.initialize();
		// No file is associated here, and the stream is read to its end but not closed; the caller
		// still owns it.
		readFromStream(in);
	} // PropertyFile

/*============================================================================*/
	public PropertyFile(File file)
	{
		this.initialize();
		this.file = file;
		// A read failure is ignored, leaving an empty property list bound to the file.
		readFromFile();
	} // PropertyFile


/*============================================================================*/
	public PropertyFile()
	{
		this.initialize();
	} // PropertyFile

/*============================================================================*/
	private int getKeyIndex(String key)
	{
		// Linear, case-insensitive scan; with duplicate keys the first row wins, and -1 means
		// absent.
		int size = keyNames.size();

		for (int i=0; i<size; i++)
		{
			String keyName = keyNames.getString(i);
			if (keyName != null)
				if (keyName.equalsIgnoreCase(key)) return i;
		} // for

		return -1;
	} // getKeyIndex

/*============================================================================*/
	public String getStringValue(String key, String defaultValue)
	{
		String value;

		int index = this.getKeyIndex(key);

		if (index == -1) return defaultValue;
		value = keyValues.getString(index);

		// One pair of surrounding double quotes is stripped, so "abc" in quotes yields abc, while
		// a lone quote character (length 1) is returned unchanged.
		if ((value.length()>=2) &&
		    (value.charAt(0)=='"') &&
		    (value.charAt(value.length()-1)=='"') ) {
		    value = value.substring(1, value.length()-1);
		} // if

		return value;
	} // getStringValue

/*============================================================================*/
	public int getIntValue(String key, int defaultValue)
	{
		// Values were trimmed when loaded, so a line such as "port = 80" parses to 80; any
		// unparsable text falls back to the default.
		String valueStr = getStringValue(key, null);
		if (valueStr == null) return defaultValue;
		try
		{
			return Integer.parseInt(valueStr);
		} // try
		catch (Exception e)
		{
			return defaultValue;
		} // catch
	} // getIntValue


/*============================================================================*/
	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		// Only the text 1 reads as true; "true" or "2" read as false, and a missing key maps the
		// default to 1 or 0 so it round-trips.
		return this.getIntValue(key, defaultValue?1:0) == 1;
	} // getBooleanValue

/*============================================================================*/
	public int getDecryptedIntValue(String key, int defaultValue)
	{
		// A missing key gives null here because decryptString passes null through, so the default
		// is returned.
		String valueStr = getDecryptedStringValue(key, null);
		if (valueStr == null) return defaultValue;
		try
		{
			return Integer.parseInt(valueStr);
		} // try
		catch (Exception e)
		{
			return defaultValue;
		} // catch
	} // getDecryptedIntValue


/*============================================================================*/
	public long getLongValue(String key, long defaultValue)
	{
		// Same lookup and fallback as getIntValue, but parsed as a long.
		String valueStr = getStringValue(key, null);
		if (valueStr == null) return defaultValue;
		try
		{
			return Long.parseLong(valueStr);
		} // try
		catch (Exception e)
		{
			return defaultValue;
		} // catch
	} // getLongValue

/*============================================================================*/
	public void setStringValue(String key, String value)
	{
		// An existing key keeps its row position and only its value is replaced (untrimmed); a new
		// key is appended after all rows, trimmed by addPropertyLine.
		int keyIndex = getKeyIndex(key);
		if (keyIndex==-1)	this.addPropertyLine(key, value);
		else				keyValues.setElementAt(value, keyIndex);
	} // setStringValue

/*============================================================================*/
	public void setIntValue(String key, int value)
	{
		this.setStringValue(key, value+"");
	} // setIntValue

/*============================================================================*/
	public void setBooleanValue(String key, boolean value)
	{
		// Booleans are stored as 1 or 0 to match what getBooleanValue accepts.
		this.setIntValue(key, (value ? 1:0));
	} // setBooleanValue

/*============================================================================*/
	public void setEncryptedIntValue(String key, int value)
	{
		// The decimal text of the int is scrambled, so getDecryptedIntValue reverses it.
		this.setEncryptedStringValue(key, value+"");
	} // setEncryptedIntValue

/*============================================================================*/
	public void setLongValue(String key, long value)
	{
		this.setStringValue(key, value+"");
	} // setLongValue

/*============================================================================*/
	public boolean commitToFile()
	{
		// Rewrites the whole file from the in-memory rows, so unsaved changes from setters become
		// permanent.
		return this.writeToFile();
	} // commitToFile

/*============================================================================*/
	public void rollbackToFile()
	{
		// Clears both lists before rereading; without initialize the file's rows would be appended
		// after the current ones.
		this.initialize();
		this.readFromFile();
	} // rollbackToFile


/*============================================================================*/
	private void initialize()
	{

		keyNames  = new StringVector(10, 10);
		keyValues = new StringVector(10, 10);
	} // initialize

/*============================================================================*/
	private boolean readFromFile()
	{
		try
		{
			// Any failure, including a missing file or a null file from the no-argument or stream
			// constructors, is reported as false.
			InputStream in = new FileInputStream(file);
			boolean result = readFromStream(in);
			in.close();
			return result;
		} // try
		catch (Exception e)
		{
			return false;
		} // catch
	} // readFromFile

/*============================================================================*/
	private boolean readFromStream(InputStream in)
	{
		try
		{
			if (in == null) return false;

			// Bytes are decoded with the platform default charset.
			InputStreamReader inr     = new InputStreamReader(in);
			LineNumberReader  lnr     = new LineNumberReader(inr);

			String lineStr = null;

			while(true)
			{
				lineStr = lnr.readLine();
				if (lineStr == null) break;
				addLine(lineStr);
			} // while
			return true;
		} // try
		catch (Exception e)
		{
			return false;
		} // catch
	} // readFromStream

/*============================================================================*/
	private void addLine(String lineStr)
	{
		// Blank lines, lines whose first non-space character is '#', and lines without '=' all
		// become comment rows with their text untouched.
		if (lineStr == null) return;

		if (lineStr.trim().length() == 0)
		{
			this.addCommentLine(lineStr);
			return;
		} // if

		if (lineStr.trim().charAt(0) == '#')
		{
			this.addCommentLine(lineStr);
			return;
		} // if

		// Splits at the first '=', so "a=b=c" gives key a and value b=c.
		int index = lineStr.indexOf('=');

		if (index == -1)
		{
			this.addCommentLine(lineStr);
			return;
		} // if

		this.addPropertyLine(lineStr.substring(0, index),
								  lineStr.substring(index+1, lineStr.length()));
	} // addLine

/*============================================================================*/
	private void addCommentLine(String commentStr)
	{
		keyNames.add(COMMENT_STR);
		keyValues.add(commentStr);
	} // addCommentLine

/*============================================================================*/
	private void addPropertyLine(String keyStr, String valueStr)
	{
		// Keys and values are trimmed, which is why writing them back with " = " and rereading
		// yields the same pair.
		keyStr   = keyStr.trim();
		valueStr = valueStr.trim();

		keyNames.addElement(keyStr);
		keyValues.addElement(valueStr);
	} // addPropertyLine

/*============================================================================*/
	private boolean writeToFile()
	{
		try
		{
			// Each row is written with a CRLF ending; comment rows are written verbatim and
			// property rows as "key = value", quotes included.
			FileOutputStream fos = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(fos);
			int size = keyNames.size();
			for (int i=0; i<size; i++)
			{
				String keyName  = keyNames.getString(i);
				String keyValue = keyValues.getString(i);

				if (!keyName.equals(COMMENT_STR))
				{
					pw.write(keyName + " = ");
				} // if
				pw.write(keyValue + "\r\n");
			} // for
			pw.close();
			fos.close();
		} // try
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		} // catch
		return true;
	} // writeToFile
/*============================================================================*/

	private String getFullPathName(String fileName)
	{
		// The system class loader is searched first; a classpath hit returns the URL's path part,
		// otherwise only an existing file yields its absolute path.
		URL url = ClassLoader.getSystemResource(fileName);
		if (url == null)
		{
				File file = new File(fileName);
				if (!file.exists()) return null;
				return file.getAbsolutePath();
		}
		else
		{
			return url.getFile();
		} // else
	} // getFullPathName

/*******************************************************************************/
/*******************************************************************************/
/*******************************************************************************/
/*******************************************************************************/
/*******************************************************************************/

	public void setEncryptedStringValue(String key, String value)
	{
		// Stores the scrambled form produced by encryptString instead of the plain text.
		this.setStringValue(key, encryptString(value));
	} // setEncryptedStringValue

/*============================================================================*/

	public String getDecryptedStringValue(String key, String defaultValue)
	{
		// A non-null default is also passed through decryptString, so it must be given in
		// scrambled form.
		return decryptString(this.getStringValue(key, defaultValue));
	} // getDecryptedStringValue

/*============================================================================*/

		   private static int baseOffset = 65;

		   /**
		    * Each byte of the string becomes two characters, low nibble first, each XORed with the
		    * next flip-code nibble and added to baseOffset. Example: byte 0x4B with flip codes 3
		    * and 3 gives baseOffset+8 then baseOffset+7.
		    */
		   private static String encryptString(String str)
		   {
			   int i;

			   int unencryptedSize = str.length();

			   byte[] binStr = str.getBytes();
			   byte[] flipCode = getFlipCode(unencryptedSize * 2);
			   String result = "";

			   for (i=0; i<unencryptedSize; i++)
			   {
				   int charValue = binStr[i];

				   // Turns the signed byte into 0..255 so the shift and mask see the unsigned
				   // value.
				   if (charValue < 0) charValue = charValue + 256;

				   int halfValue = (charValue & 0x0f) ^ flipCode[i*2];
				   result = result + (char)(baseOffset + halfValue);

				   halfValue = ((charValue >> 4) & 0x0f) ^ flipCode[i*2+1];
				   result = result + (char)(baseOffset + halfValue);
			   } // for
			   return result;
		   } // encryptString

/*============================================================================*/
		   private static String decryptString(String str)
		   {
			   if (str == null) return null;

			   int i;

			   // Two characters decode to one; an odd trailing character is ignored.
			   int unencryptedSize = str.length()/2;

			   byte[] binStr = str.getBytes();
			   byte[] flipCode = getFlipCode(unencryptedSize * 2);
			   String result = "";

			   for (i=0; i<unencryptedSize; i++)
			   {
				   // Subtracting baseOffset recovers the XORed nibble, and the same flip code at
				   // the same position XORs it back.
				   int charValue = binStr[i*2] - baseOffset;

				   if (charValue < 0) charValue = charValue + 256;

				   int halfValue1 = charValue ^ flipCode[i*2];

				   charValue = binStr[i*2+1] - baseOffset;
				   if (charValue < 0) charValue = charValue + 256;

				   int halfValue2 = charValue ^ flipCode[i*2+1];

				   // Recombines the pair as low + high*16, the reverse of the split in
				   // encryptString.
				   result = result + (char)(halfValue1 + halfValue2*16);
			   } // for
			   return result;
		   } // decryptString

/*============================================================================*/

		   private static byte[] getFlipCode(int length)
		   {
			   int i;

			   // Deterministic, so the same positions always get the same nibbles regardless of
			   // requested length. Trace: val 19, 323, 5491 give 3, 3, 3; then 93347 exceeds
			   // 40000, becomes 93347/386 = 241 and gives 1.
			   byte[] result = new byte[length];

			   int val = 19;
			   for (i=0; i<length; i++)
			   {
				   result[i] = (byte)(val&0x0f);

				   val = val * 17;
				   if (val > 40000) val = val/(2*193);
			   } // for
			   return result;
		   } // getFlipCode


/*============================================================================*/
	private static String xform = "DES";

/*============================================================================*/

	private static byte[] desEncrypt(byte[] inpBytes)
	{
		try
		{
			// "DES" alone uses the provider's default mode and padding; any failure, including a
			// null key from getKey, returns null.
			Cipher cipher = Cipher.getInstance(xform);
			cipher.init(Cipher.ENCRYPT_MODE, getKey());
			return cipher.doFinal(inpBytes);
		} // try
		catch (Exception e)
		{
			return null;
		} // catch
	}  // desEncrypt

/*============================================================================*/

	private static byte[] desDecrypt(byte[] inpBytes)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(xform);
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			return cipher.doFinal(inpBytes);
		} // try
		catch (Exception e)
		{
			return null;
		} // catch
	}  // desDecrypt


/*============================================================================*/

	public static byte[] desEncryptString(String in)
	{
		// String bytes use the platform default charset.
		return desEncrypt(in.getBytes());
	} // desEncryptString

/*============================================================================*/

	public static String desDecryptString(byte[] in)
	{
		// When desDecrypt fails it returns null, and building the String then throws
		// NullPointerException.
		return new String(desDecrypt(in));
	} // desDecryptString

/*============================================================================*/

	public static byte[] desEncryptInt(int in)
	{
		return desEncrypt(Integer.toString(in).getBytes());
	} // desEncryptInt

/*============================================================================*/

	public static int desDecryptInt(byte[] in)
	{
		// Besides the null case, decrypted text that is not a decimal int throws
		// NumberFormatException.
		return Integer.parseInt(new String(desDecrypt(in)));
	} // desDecryptInt

/*============================================================================*/

	public static byte[] desEncryptLong(long in)
	{
		return desEncrypt(Long.toString(in).getBytes());
	} // desEncryptLong

/*============================================================================*/

	public static long desDecryptLong(byte[] in)
	{
		return Long.parseLong(new String(desDecrypt(in)));
	} // desDecryptLong

/*============================================================================*/

	private static byte[] propertyFileKeyData =
      		{0,0,0,0,0,0,0,0};

/*============================================================================*/

	private static SecretKey getKey()
	{
		// Builds the DES key from the static key bytes each call; on failure it prints the stack
		// trace and returns null, which makes cipher.init fail.
		SecretKey key = null;
		try
		{
			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
			KeySpec keyspec = new DESKeySpec(propertyFileKeyData);
			key = keyfactory.generateSecret(keyspec);
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
		} // catch
		return key;
	} // getKey

/*============================================================================*/

	public static String getHexStringFromData(byte[] data)
	{
		// Two uppercase hex characters per byte, high nibble first; byte -1 becomes 255 and then
		// "FF".
		int length 		  = data.length;
		StringBuffer buffer = new StringBuffer(length*2);

		for (int i=0; i<length; i++)
		{
			int val = data[i];
			if (val < 0) val += 256;

			int upper = val >> 4;
			int lower = val & 0x0f;

			buffer.append(getHexChar(upper));
			buffer.append(getHexChar(lower));
		} // for

		return buffer.toString();
	} // getHexStringFromData

/*============================================================================*/

	public static byte[] getDataFromHexString(String hexStr)
	{
		// Reads two characters per byte; an odd trailing character is ignored, and upper*16+lower
		// is cast to a byte, so "FF" gives -1.
		int length = hexStr.length()/2;
		byte[] result = new byte[length];

		for (int i=0; i<length; i++)
		{
			int upper = getHexValue(hexStr.charAt(i*2));
			int lower = getHexValue(hexStr.charAt(i*2+1));

			int value = upper*16 + lower;

			result[i] = (byte)value;
		} // for

		return result;
	} // getDataFromHexString

/*============================================================================*/

	private static int getHexValue(char hexChar)
	{
		// Only digits and uppercase A-F are recognised; anything else returns -1.
		if ((hexChar >= '0') && (hexChar <= '9')) return (hexChar-'0');
		if ((hexChar >= 'A') && (hexChar <= 'F')) return (hexChar-'A'+10);
		return -1;
	} // getHexValue

/*============================================================================*/

	private static char getHexChar(int value)
	{
		// Expects a nibble 0..15; 10..15 map to A..F.
		if (value < 10) return (char)('0'+value);
		return (char)('A'+value-10);
	} // getHexChar

/*============================================================================*/
/*============================================================================*/

	public static void main(String[] unused) throws Exception
	{
		// Round trip demo: encrypt an int, hex-encode, decode, decrypt and print both values.
		int in = 12345;

		String encStr = getHexStringFromData(desEncryptInt(in));

		int out       = desDecryptInt(getDataFromHexString(encStr));

		System.out.println("In  "+in+" ("+encStr+")");
		System.out.println("Out "+out);
	} // main

/*============================================================================*/

} // class PropertyFile
