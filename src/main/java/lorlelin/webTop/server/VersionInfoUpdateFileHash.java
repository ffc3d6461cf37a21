/*
 * Fills in missing size and hash values for update files. After a query-parameter check, doGet
 * selects every VersionUpdateInfo row whose size is null or below 1 or whose hash is 0 or -1,
 * downloads each file into a temp folder under the working directory, hashes it with getFileHash
 * and writes size and hash back, then prints how many rows it handled.
 */
package lorlelin.webTop.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.security.fastMD5.MD5;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.UrlContentsFetcher;

/**
 * Servlet that downloads update files missing a size or hash and stores their size and hash
 */
public class VersionInfoUpdateFileHash  extends HttpServlet{
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		doGet(req, res);
	}//doPost()

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
		// Accepted parameters
		String needverify = req.getParameter("needverify");
		// Requests without a needverify value equal to the expected text get an empty response and
		// touch no data.
		if ((needverify==null) || (needverify.length()==0) || (!needverify.equals("<NEEDVERIFY_TOKEN>"))){
			return;
		}

		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rset=null;
		int count=0;

		PrintWriter out=res.getWriter();

		try{
			con=ConnectionPools.getConnection();

			// Collect the list of files to download
			String queryString = "select VersionInfo.versionInfoID, UpdateType, Filename, DownloadDir, DestRootDirType, destDirectory, size, hash, versionupdateinfoid" +
							"  from VersionUpdateInfo, VersionInfo" +
							"  where VersionInfo.versionInfoID=VersionUpdateInfo.versionInfoID" +
							" and (VersionUpdateInfo.size is null or VersionUpdateInfo.size < 1" +
							" or VersionUpdateInfo.hash = -1" +
							" or VersionUpdateInfo.hash = 0)";

			String filename;
			String downloadDir;
			int hash;
			File file;
			int versionupdateinfoid;

        	ps=con.prepareStatement(queryString);
			rset=ps.executeQuery();

			while(rset.next()){
				filename=rset.getString(3);
				downloadDir=rset.getString(4);
				hash=rset.getInt(8);
				versionupdateinfoid=rset.getInt(9);

				System.out.println("user.dir=" + System.getProperty("user.dir"));
				String userDir = System.getProperty("user.dir");
				// The temp folder is created when first needed; files are saved there by filename
				// alone, so rows sharing a filename overwrite the same local file.
				File tempDir = new File(userDir + File.separatorChar + "temp");
				if (!tempDir.exists()){
					tempDir.mkdir();
				}

				file = new File(System.getProperty("user.dir") + File.separatorChar + "temp" + File.separatorChar + filename);
				UrlContentsFetcher.saveContents(lorlelin.summit.util.ServerConfig.getDownloadURL() + "/" + downloadDir + "/" + filename, file, null, 2, 60000);

				System.out.println("\n***url="+lorlelin.summit.util.ServerConfig.getDownloadURL() + "/" + downloadDir + "/" + filename);
				System.out.println("***path="+userDir + File.separatorChar + "temp" + File.separatorChar + filename);


				hash = getFileHash(file);
				// Size is the local file's length; a download that leaves no file gives length 0
				// and hash -1, both still matched by the selection query, so that row is chosen
				// again next run.
				PreparedStatements.executeStatement("update VersionUpdateInfo set hash=? ,size=? where versionupdateinfoid=? ", hash, file.length(), versionupdateinfoid);

				System.out.println("***update count=" + count
						+ "; size=" + file.length()
						+ "; hash=" + hash
						);

				count++;
			}

			rset.close();
			rset=null;
			ps.close();
			ps=null;
			ConnectionPools.closeConnection(con);
			con=null;

			out.println("*** Total count:"+count);

		}//try
		catch(Throwable e){
			// Any error ends the loop at that row and its message is written to the response in
			// place of the total count.
			e.printStackTrace();
			ConnectionPools.closeAndCatch(rset, ps, con);
			out.println(e.getMessage());
    	}//catch
	    out.flush();

	}//doGet()

	/**
	 * Returns the first four bytes of the file's MD5 digest read as a big-endian int, so a digest
	 * starting 00 00 00 01 gives 1; an unreadable or missing file returns -1.
	 */
	public static int getFileHash(File file) {
		try {
		byte[] buffer = new byte[4096];
		InputStream in = new BufferedInputStream(new FileInputStream(file));

		MD5 md5 = new MD5();
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1)
			md5.Update(buffer, 0, bytesRead);
		in.close();

		byte[] md5Data = md5.Final();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(md5Data));
		int result = dis.readInt();
		dis.close();
		return result;
		}
		catch (IOException e) {
		System.out.println("UpdateDownloader.getFileHash ERROR " + e);
		}
		return -1;
		}

}//end class VersionInfoUpdateFileHash
