/*
 * Fetches a key's type and raw material over HTTP from a servlet and installs it as this cipher's
 * key. The constructor stores the credentials and the server prefix, then calls
 * getSetupParameters. That method builds the query, reads a binary response and hands the new key
 * to setLorlelinKey, leaving only generateSecretKey to be called before use.
 */
package lorlelin.communication.security.a;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.server.MessageMaker;

/**
 Client that fetches its key from the security server's crypto servlet.
*/

public class SecureClient extends lorlelin.communication.security.KeyCipher {
 private int userID;
 private int authCode;
 private int keyID;
 private String http;

public SecureClient(int _userID, int _authCode, int _keyID, String server) throws Exception {
 userID = _userID;;
 authCode = _authCode;
 keyID = _keyID;
 http = server;
 getSetupParameters(keyID);
}

public int getKeyID() {
   return keyID;
}

public void getSetupParameters(int ID) throws Exception {
        // The server prefix is concatenated directly, so it must end with a slash; e.g. userID 5,
        // authCode 7 and keyID 3 yield ?userID=5&authCode=7&keyID=3&ID=3.
        String urlStr = new StringBuffer().append(http).append("servlet/lorlelin.communication.security.server.CryptoServlet").toString(); 
        urlStr = new StringBuffer().append(urlStr).append("?userID=").append(userID).toString(); 
        urlStr = new StringBuffer().append(urlStr).append("&authCode=").append(authCode).toString(); 
        urlStr = new StringBuffer().append(urlStr).append("&keyID=").append(keyID).toString(); 
        urlStr = new StringBuffer().append(urlStr).append("&ID=").append(keyID).toString();  

        try {
            // The server string, upper-cased, must contain one of two names; otherwise the attempt
            // is logged and refused before any connection is made.
            if ((http.toUpperCase().indexOf("LORLELIN") == -1) &&  (http.toUpperCase().indexOf("PRIRITIA") == -1)) {
                 MessageMaker.logBigProblem(new StringBuffer().append(lorlelin.db.SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis())).append("- SecureClient.getSetupParameters  keys are not fetched from keysafe.example or keyvault.example: userID="). append(userID).append(" keyID=").append(keyID).toString());
                 // Caught below and replaced by the generic retrieval failure.
                 throw new Exception("Invalid URL for retrieving keys");
            } 
  	    URL url = new URL(urlStr);	

            URLConnection connection = url.openConnection();
            // Caching is turned off so each call reads the key from the server.
            connection.setUseCaches(false);
            connection.setDoInput(true);
 
            DataInputStream in = new DataInputStream(connection.getInputStream());
    
            // Response layout as DataInputStream reads it: a big-endian int type id, four
            // modified-UTF-8 strings, one signed byte for the digest length, two int lengths, then
            // the key bytes and the spec bytes.
            int keyTypeID = in.readInt();

            String cipherAlgorithm = in.readUTF();
            String messageDigest = in.readUTF();
            String padding = in.readUTF();
            String mode = in.readUTF();
            // readByte is signed, so a length byte above 127 arrives as a negative number.
            int messageDigestLength = in.readByte();
            int keyByteLength = in.readInt();
            int keySpecLength = in.readInt();
            // The arrays are sized from the server's lengths, and readFully throws if the stream
            // ends early.
            byte keyByte[] = new byte[keyByteLength];
            byte keySpec[] = new byte[keySpecLength];
            in.readFully(keyByte);
            in.readFully(keySpec);
            in.close();

            lorlelin.communication.security.b.KeyType keyType = new FetchedKeyType(keyTypeID, cipherAlgorithm, messageDigest, padding, mode, messageDigestLength, keyByteLength, keySpecLength);

            // The key is named by the ID argument, not by the keyID field.
            lorlelin.communication.security.b.Key newKey = new FetchedKey(ID, keyType);

            // setLorlelinKey reads only the key type, so the bytes can be attached afterwards;
            // generateSecretKey must still be called after these setters.
            setLorlelinKey(newKey);
            newKey.setByteData(keyByte);
            newKey.setSpecData(keySpec);
 } catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("SecureClient.getSetupParameters failed with URL: ").append(http).toString());
                throw new Exception("SecureClient: cannot retrieve key from servlet");
 }
 }    
}
