package lorlelin.communication.security.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.security.b.Key;
import lorlelin.communication.security.b.KeyType;
import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;

public class CryptoServlet extends HttpServlet
{
		public CryptoServlet()
		{
		}

		public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
				int keyID = 0;

				//Isolate keyID parameter, and return error if invalid parameter
				//If keyID is fine, then return key data as a byte[] via the response
				try
				{
						keyID = RequestParams.getParameterInt("ID", -1, request);
						if(keyID == -1)
						{
								int userID = RequestParams.getParameterInt("userID", -1, request);
								int authCode = RequestParams.getParameterInt("authCode", -1, request);
								keyID = RequestParams.getParameterInt("keyID", -1, request);
								verifyKeyAccessAuthorization(userID, authCode, keyID);
						}
						else
						{
								//A key named by ID is checked the same way: only a connection of a can that uses it gets it
								verifyKeyAccessAuthorization(RequestParams.getParameterInt("userID", -1, request), RequestParams.getParameterInt("authCode", -1, request), keyID);
						}

						//Serialize key data with a ByteArrayOutputStream
						ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
						DataOutputStream outputBuffer = new DataOutputStream(byteOut);

						Key key = KeyCache.getKeyFromCache(keyID); //First, try key cache
						if(key == null) //Nothing in cache, we need to load from database
						{
								key = new ServerKey(keyID);
								//Add to keyCache for future reference
								KeyCache.addKeyToCache(key);
						}

						KeyType keyType = key.getKeyType();

						outputBuffer.writeInt(keyType.getKeyTypeID());
						outputBuffer.writeUTF(keyType.getCipherAlgorithm()); //e.g.   Blowfish   or   Rijndael
						outputBuffer.writeUTF(keyType.getMessageDigest()); //e.g.   MD-5   or   SHA-1   or   MD-2   or   RIPEMD128   or   SHA-256
						outputBuffer.writeUTF(keyType.getPadding()); //e.g.   PKCS5Padding or NO_PADDING
						outputBuffer.writeUTF(keyType.getMode()); //e.g.   ECB or CBC or CFB8
						outputBuffer.writeByte(keyType.getMessageDigestLength());
						outputBuffer.writeInt(keyType.getKeyByteLength());
						outputBuffer.writeInt(keyType.getKeySpecLength());

						//Now write the key's byte and spec data
						outputBuffer.write(key.getByteData());
						outputBuffer.write(key.getSpecData());

						outputBuffer.flush();
						outputBuffer.close();

						//Now, actually send key data
						byte[] outputBytes = byteOut.toByteArray();
						response.setContentType("application/octet-stream");
						response.setContentLength(outputBytes.length);
						ServletOutputStream sOut = response.getOutputStream();
						sOut.write(outputBytes);
						sOut.close();
				}
				catch(Exception e)
				{
						sendErrorResponse(keyID, e.getMessage(), response);
				}
    }

		private static void verifyKeyAccessAuthorization(int userID, int authCode, int keyID) throws Exception
		{
				String query = "select count(*) from connection cn, can where cn.canID=can.canID and cn.connectionID=? and cn.authCode=? and can.keyID=?";

				//Check if an accurate authentication was found for this connection pair
				int count = PreparedStatements.getInt(query, userID, authCode, keyID, -1);
				if(count <= 0)
				{
						System.out.println("CryptoServlet.verifyKeyAccessAuthorization Could not verify authorization for requested key" + keyID);
						throw new Exception("Error: Could not verify authorization for requested key" + keyID);
				}
		}

		private static void sendErrorResponse(int ID, String message, HttpServletResponse response)
		{
				//Report the failure to the client
				try
				{
						//Open servlet output stream
						response.setContentType("text/html");
						ServletOutputStream sOut = response.getOutputStream();
						sOut.println("exception throws" + message + " ID=" + ID);
						sOut.close();
				}
				catch(Exception e)
				{
						e.printStackTrace();
				}
		}

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
				doGet(request, response);
    }
}
