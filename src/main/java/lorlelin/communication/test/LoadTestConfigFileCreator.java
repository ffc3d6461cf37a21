/*
 * Builds load-test config files from database rows: the useritemids of users whose username starts
 * with LOADTEST are read, up to TOTAL_ACCOUNTS of them, and each is joined with the connection
 * table to get connectionid, canid, authcode and keyid. Users are dealt out in order into groups
 * of NUM_NODES_ON_FILE, and each group owns two files: one for the first joined row of each user
 * and one for the second. All output goes first into per-group ByteArrayOutputStreams, through
 * PrintWriters kept in static Hashtables keyed by Integer group number. Only after every user is
 * processed are the buffers flushed and appended to the files under path. printHeader runs once
 * per writer before any node block, and each node block is printStaticFields, then printData, then
 * printBottomFields.
 */
package lorlelin.communication.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.b.IntVector;

/*
 Creates the config files for a load test. What it does is
 
 connect to db 
 get up to 5000 useritemid
 
 for each useritemid 
 	{
	 get corresponding connectionid, canid, authcode, keyid from connection table

	 print a node entry in config file 
 	}

	
 */
public class LoadTestConfigFileCreator {

	/**
	 * Written unchanged into every node block by printStaticFields, as the ssURL, csAddress and
	 * csPort values.
	 */
	public static final String ssURL = "https://webserver1.company.example/";
	public static final String csAddress = "cs2.company.example";
	public static final String csPort = "1901";
	/**
	 * Written unchanged into every node block by printBottomFields, as the datasize and period
	 * values.
	 */
	public static final long datasize = 20000;
	public static final long period = 1000;
	/**
	 * Directory the files are created in; it has to exist, because File.createNewFile throws an
	 * IOException when the parent directory is missing, and main's catch then ends the run.
	 */
	public static final String path = "C:/LoadTest";
	/**
	 * Node blocks per file, and the value printHeader writes as nodeNumber; main uses it to split
	 * its running user counter into a group (file number) and a node index from 1 to 100.
	 */
	public static final int NUM_NODES_ON_FILE = 100;

	/**
	 * Cap on the users processed; at 100 nodes per file it fills exactly the 50 groups main
	 * creates, so group never goes past 50.
	 */
	public static final int TOTAL_ACCOUNTS = 5000;

	/**
	 * File names for each user's first joined row, keyed by group number 1..50; main looks them up
	 * with new Integer(i), which finds the entry because Integer compares by value.
	 */
	public static Hashtable FILE_NAMES_1 = new Hashtable();
	static {
		FILE_NAMES_1.put(new Integer(1), "loadTestConfig1_1.txt");
		FILE_NAMES_1.put(new Integer(2), "loadTestConfig2_1.txt");
		FILE_NAMES_1.put(new Integer(3), "loadTestConfig3_1.txt");
		FILE_NAMES_1.put(new Integer(4), "loadTestConfig4_1.txt");
		FILE_NAMES_1.put(new Integer(5), "loadTestConfig5_1.txt");
		FILE_NAMES_1.put(new Integer(6), "loadTestConfig6_1.txt");
		FILE_NAMES_1.put(new Integer(7), "loadTestConfig7_1.txt");
		FILE_NAMES_1.put(new Integer(8), "loadTestConfig8_1.txt");
		FILE_NAMES_1.put(new Integer(9), "loadTestConfig9_1.txt");
		FILE_NAMES_1.put(new Integer(10), "loadTestConfig10_1.txt");
		// group 2
		FILE_NAMES_1.put(new Integer(11), "loadTestConfig11_1.txt");
		FILE_NAMES_1.put(new Integer(12), "loadTestConfig12_1.txt");
		FILE_NAMES_1.put(new Integer(13), "loadTestConfig13_1.txt");
		FILE_NAMES_1.put(new Integer(14), "loadTestConfig14_1.txt");
		FILE_NAMES_1.put(new Integer(15), "loadTestConfig15_1.txt");
		FILE_NAMES_1.put(new Integer(16), "loadTestConfig16_1.txt");
		FILE_NAMES_1.put(new Integer(17), "loadTestConfig17_1.txt");
		FILE_NAMES_1.put(new Integer(18), "loadTestConfig18_1.txt");
		FILE_NAMES_1.put(new Integer(19), "loadTestConfig19_1.txt");
		FILE_NAMES_1.put(new Integer(20), "loadTestConfig20_1.txt");
		// group 3
		FILE_NAMES_1.put(new Integer(21), "loadTestConfig21_1.txt");
		FILE_NAMES_1.put(new Integer(22), "loadTestConfig22_1.txt");
		FILE_NAMES_1.put(new Integer(23), "loadTestConfig23_1.txt");
		FILE_NAMES_1.put(new Integer(24), "loadTestConfig24_1.txt");
		FILE_NAMES_1.put(new Integer(25), "loadTestConfig25_1.txt");
		FILE_NAMES_1.put(new Integer(26), "loadTestConfig26_1.txt");
		FILE_NAMES_1.put(new Integer(27), "loadTestConfig27_1.txt");
		FILE_NAMES_1.put(new Integer(28), "loadTestConfig28_1.txt");
		FILE_NAMES_1.put(new Integer(29), "loadTestConfig29_1.txt");
		FILE_NAMES_1.put(new Integer(30), "loadTestConfig30_1.txt");
		// group 4
		FILE_NAMES_1.put(new Integer(31), "loadTestConfig31_1.txt");
		FILE_NAMES_1.put(new Integer(32), "loadTestConfig32_1.txt");
		FILE_NAMES_1.put(new Integer(33), "loadTestConfig33_1.txt");
		FILE_NAMES_1.put(new Integer(34), "loadTestConfig34_1.txt");
		FILE_NAMES_1.put(new Integer(35), "loadTestConfig35_1.txt");
		FILE_NAMES_1.put(new Integer(36), "loadTestConfig36_1.txt");
		FILE_NAMES_1.put(new Integer(37), "loadTestConfig37_1.txt");
		FILE_NAMES_1.put(new Integer(38), "loadTestConfig38_1.txt");
		FILE_NAMES_1.put(new Integer(39), "loadTestConfig39_1.txt");
		FILE_NAMES_1.put(new Integer(40), "loadTestConfig40_1.txt");
		// group 5
		FILE_NAMES_1.put(new Integer(41), "loadTestConfig41_1.txt");
		FILE_NAMES_1.put(new Integer(42), "loadTestConfig42_1.txt");
		FILE_NAMES_1.put(new Integer(43), "loadTestConfig43_1.txt");
		FILE_NAMES_1.put(new Integer(44), "loadTestConfig44_1.txt");
		FILE_NAMES_1.put(new Integer(45), "loadTestConfig45_1.txt");
		FILE_NAMES_1.put(new Integer(46), "loadTestConfig46_1.txt");
		FILE_NAMES_1.put(new Integer(47), "loadTestConfig47_1.txt");
		FILE_NAMES_1.put(new Integer(48), "loadTestConfig48_1.txt");
		FILE_NAMES_1.put(new Integer(49), "loadTestConfig49_1.txt");
		FILE_NAMES_1.put(new Integer(50), "loadTestConfig50_1.txt");
	}
	
	/**
	 * Same 50 group keys, naming the files that receive each user's second joined row.
	 */
	public static Hashtable FILE_NAMES_2 = new Hashtable();
	static {
		FILE_NAMES_2.put(new Integer(1), "loadTestConfig1_2.txt");
		FILE_NAMES_2.put(new Integer(2), "loadTestConfig2_2.txt");
		FILE_NAMES_2.put(new Integer(3), "loadTestConfig3_2.txt");
		FILE_NAMES_2.put(new Integer(4), "loadTestConfig4_2.txt");
		FILE_NAMES_2.put(new Integer(5), "loadTestConfig5_2.txt");
		FILE_NAMES_2.put(new Integer(6), "loadTestConfig6_2.txt");
		FILE_NAMES_2.put(new Integer(7), "loadTestConfig7_2.txt");
		FILE_NAMES_2.put(new Integer(8), "loadTestConfig8_2.txt");
		FILE_NAMES_2.put(new Integer(9), "loadTestConfig9_2.txt");
		FILE_NAMES_2.put(new Integer(10), "loadTestConfig10_2.txt");
		// group 2
		FILE_NAMES_2.put(new Integer(11), "loadTestConfig11_2.txt");
		FILE_NAMES_2.put(new Integer(12), "loadTestConfig12_2.txt");
		FILE_NAMES_2.put(new Integer(13), "loadTestConfig13_2.txt");
		FILE_NAMES_2.put(new Integer(14), "loadTestConfig14_2.txt");
		FILE_NAMES_2.put(new Integer(15), "loadTestConfig15_2.txt");
		FILE_NAMES_2.put(new Integer(16), "loadTestConfig16_2.txt");
		FILE_NAMES_2.put(new Integer(17), "loadTestConfig17_2.txt");
		FILE_NAMES_2.put(new Integer(18), "loadTestConfig18_2.txt");
		FILE_NAMES_2.put(new Integer(19), "loadTestConfig19_2.txt");
		FILE_NAMES_2.put(new Integer(20), "loadTestConfig20_2.txt");
		// group 3
		FILE_NAMES_2.put(new Integer(21), "loadTestConfig21_2.txt");
		FILE_NAMES_2.put(new Integer(22), "loadTestConfig22_2.txt");
		FILE_NAMES_2.put(new Integer(23), "loadTestConfig23_2.txt");
		FILE_NAMES_2.put(new Integer(24), "loadTestConfig24_2.txt");
		FILE_NAMES_2.put(new Integer(25), "loadTestConfig25_2.txt");
		FILE_NAMES_2.put(new Integer(26), "loadTestConfig26_2.txt");
		FILE_NAMES_2.put(new Integer(27), "loadTestConfig27_2.txt");
		FILE_NAMES_2.put(new Integer(28), "loadTestConfig28_2.txt");
		FILE_NAMES_2.put(new Integer(29), "loadTestConfig29_2.txt");
		FILE_NAMES_2.put(new Integer(30), "loadTestConfig30_2.txt");
		// group 4
		FILE_NAMES_2.put(new Integer(31), "loadTestConfig31_2.txt");
		FILE_NAMES_2.put(new Integer(32), "loadTestConfig32_2.txt");
		FILE_NAMES_2.put(new Integer(33), "loadTestConfig33_2.txt");
		FILE_NAMES_2.put(new Integer(34), "loadTestConfig34_2.txt");
		FILE_NAMES_2.put(new Integer(35), "loadTestConfig35_2.txt");
		FILE_NAMES_2.put(new Integer(36), "loadTestConfig36_2.txt");
		FILE_NAMES_2.put(new Integer(37), "loadTestConfig37_2.txt");
		FILE_NAMES_2.put(new Integer(38), "loadTestConfig38_2.txt");
		FILE_NAMES_2.put(new Integer(39), "loadTestConfig39_2.txt");
		FILE_NAMES_2.put(new Integer(40), "loadTestConfig40_2.txt");
		// group 5
		FILE_NAMES_2.put(new Integer(41), "loadTestConfig41_2.txt");
		FILE_NAMES_2.put(new Integer(42), "loadTestConfig42_2.txt");
		FILE_NAMES_2.put(new Integer(43), "loadTestConfig43_2.txt");
		FILE_NAMES_2.put(new Integer(44), "loadTestConfig44_2.txt");
		FILE_NAMES_2.put(new Integer(45), "loadTestConfig45_2.txt");
		FILE_NAMES_2.put(new Integer(46), "loadTestConfig46_2.txt");
		FILE_NAMES_2.put(new Integer(47), "loadTestConfig47_2.txt");
		FILE_NAMES_2.put(new Integer(48), "loadTestConfig48_2.txt");
		FILE_NAMES_2.put(new Integer(49), "loadTestConfig49_2.txt");
		FILE_NAMES_2.put(new Integer(50), "loadTestConfig50_2.txt");
	}
	
	/**
	 * File objects per group, filled by main's first loop and used by its last loop to append the
	 * buffered bytes.
	 */
	public static Hashtable FILES_1 = new Hashtable();

	public static Hashtable FILES_2 = new Hashtable();

	/**
	 * Writers per group, each wrapping the matching ByteArrayOutputStream so that node blocks are
	 * built in memory before anything reaches disk.
	 */
	public static Hashtable PRINT_WRITE_1 = new Hashtable();
	
	public static Hashtable PRINT_WRITE_2 = new Hashtable();

	public static Hashtable BYTE_ARRAY_OUTPUTSTREAM_1 = new Hashtable();

	public static Hashtable BYTE_ARRAY_OUTPUTSTREAM_2 = new Hashtable();

	/**
	 * Final contents of each buffer, taken with toByteArray after the writer is flushed and before
	 * it is closed.
	 */
	public static Hashtable BYTE_ARRAY_1 = new Hashtable();
	
	public static Hashtable BYTE_ARRAY_2 = new Hashtable();
	
	/**
	 * Returns the useritemid of every useritem whose username starts with LOADTEST, in the order
	 * the query yields them; on an SQLException the stack trace is printed and the ids read so
	 * far, possibly none, are returned.
	 */
	public static IntVector getUsersWithNumPC(Connection con, int num) {

		IntVector userList = new IntVector();

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		String sql = "select useritemid from useritem where username like 'LOADTEST%' ";

		try {

			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs != null && rs.next()) {
				userList.add(rs.getInt(1));
			}

		} catch (SQLException se) {
			se.printStackTrace();
		}
		return userList;
	}

	public static void main(String[] args) {

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		IntVector userList = null;
				
		// One pair of files per group; it must match the 50 keys in FILE_NAMES_1 and FILE_NAMES_2,
		// or the name lookups return null.
		int numFiles = 50;
		

		try{
			
			con = ConnectionPools.getConnection();
			
			userList = getUsersWithNumPC(con, 2);
			
			System.out.println("***number of users retrieved: "+userList.size());
			
			// For one useritemid, returns connectionid, canid, authcode and keyid for each
			// matching connection row; printData reads the columns by these positions.
			String sql = "select c.connectionid,u.canid,c.authcode,u.keyid from useritem u, connection c "
			+ "where u.canid=c.canid and u.useritemid = ?";

			Enumeration e = userList.elements();
			
			int userId = -1;
			
			// Creates each group's two files if they are absent (existing files are kept and later
			// appended to), then opens a buffer and writer per file and writes the header, so that
			// node blocks follow it.
			for (int i=1; i<=numFiles; i++){
				// create 2 files for each group
				FILES_1.put(new Integer(i), new File(path, (String)FILE_NAMES_1.get(new Integer(i))));
				FILES_2.put(new Integer(i), new File(path, (String)FILE_NAMES_2.get(new Integer(i))));
				
				((File)FILES_1.get(new Integer(i))).createNewFile();
				FILES_1.put(new Integer(i), new File(path, (String)FILE_NAMES_1.get(new Integer(i))));
				
				((File)FILES_2.get(new Integer(i))).createNewFile();
				FILES_2.put(new Integer(i), new File(path, (String)FILE_NAMES_2.get(new Integer(i))));
				
				BYTE_ARRAY_OUTPUTSTREAM_1.put(new Integer(i),  new ByteArrayOutputStream());
				BYTE_ARRAY_OUTPUTSTREAM_2.put(new Integer(i),  new ByteArrayOutputStream());
				
				PRINT_WRITE_1.put(new Integer(i), new PrintWriter(((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_1.get(new Integer(i)))));
				PRINT_WRITE_2.put(new Integer(i), new PrintWriter(((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_2.get(new Integer(i)))));
				
				printHeader((PrintWriter)PRINT_WRITE_1.get(new Integer(i)));
				printHeader((PrintWriter)PRINT_WRITE_2.get(new Integer(i)));
			}
			
			int counter = 0;
			int moduler = 0;
			int group = 0;
			// The check runs before the increment, so counter reaches TOTAL_ACCOUNTS on the last
			// pass and at most 5000 users are written; with fewer users, the later groups get only
			// a header.
			while (e.hasMoreElements() && counter < TOTAL_ACCOUNTS){
				
				counter++;
				
				// Counters 1..100 map to group 1, 101..200 to group 2, and so on: for 200,
				// (199/100)+1 = 2, while for 201, (201/100)+1 = 3.
				if (counter % NUM_NODES_ON_FILE == 0) {
					// 1*100, 2*100, ....
					group = ((counter - 1) / NUM_NODES_ON_FILE) + 1;
				}
				else {
					// 1156 => 12, 1239 => 13,...
					group = ((counter / NUM_NODES_ON_FILE) + 1);
				}
				// Node index inside the group's file, from 1 to 100: 1156 % 100 = 56, and a
				// multiple of 100 becomes 100 instead of 0, so the file's last block is node 100.
				moduler = counter % NUM_NODES_ON_FILE;				
				if (moduler == 0) {
					// 1*100, 2*100, ....
					moduler = NUM_NODES_ON_FILE;
				}
				
				userId = ((Integer)e.nextElement()).intValue();

				// The previous user's result set and statement are closed before a new statement
				// is prepared, so only one pair is open at a time; the last pair is closed after
				// the loop.
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				ps = con.prepareStatement(sql);
				ps.setInt(1, userId);
				
				rs = ps.executeQuery();
				
				System.out.println("***counter: "+counter);
				System.out.println("***moduler: "+moduler);
				
				// At most two joined rows are used per user: the first goes to the group's _1 file
				// and the second to its _2 file, while a third row is advanced over but not
				// written. A user with no row gets no block, leaving a gap in that file's node
				// numbers.
				for (int i=1; rs != null && rs.next() && i<=2; i++) {
					
					// c.connectionid,u.canid,c.authcode,u.keyid 
					
					System.out.println("***rs.getLong(1): "+rs.getLong(1));
					System.out.println("***rs.getLong(2): "+rs.getLong(2));
					System.out.println("***rs.getLong(3): "+rs.getLong(3));
					System.out.println("***rs.getLong(4): "+rs.getLong(4));
				
					if (i==1){
						printStaticFields((PrintWriter)PRINT_WRITE_1.get(new Integer(group)), moduler);
						printData((PrintWriter)PRINT_WRITE_1.get(new Integer(group)), moduler, rs);
						printBottomFields((PrintWriter)PRINT_WRITE_1.get(new Integer(group)), moduler);
					}else {
						//assuming that i==2
						printStaticFields((PrintWriter)PRINT_WRITE_2.get(new Integer(group)), moduler);
						printData((PrintWriter)PRINT_WRITE_2.get(new Integer(group)), moduler, rs);
						printBottomFields((PrintWriter)PRINT_WRITE_2.get(new Integer(group)), moduler);
					}
				}
			}
						
			
			RandomAccessFile raf1 = null;
			RandomAccessFile raf2 = null;
			
			/*
			 * Buffers are filled now, store the byte arrays within hashtable BYTE_ARRAY
			 * and append them to the files
			 * */
			for (int i=1; i<=numFiles; i++){
				
				((PrintWriter)PRINT_WRITE_1.get(new Integer(i))).flush();
				// The writer is flushed first because a PrintWriter over an OutputStream buffers
				// text internally; without the flush, toByteArray could miss the last blocks.
				BYTE_ARRAY_1.put(new Integer(i), ((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_1.get(new Integer(i))).toByteArray());
				((PrintWriter)PRINT_WRITE_1.get(new Integer(i))).close();
				((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_1.get(new Integer(i))).close(); 
				
				// Debug output of the group's second buffer object, printed before that buffer is
				// drained.
				System.out.println("***i: "+i 
						+" ByteArrayOutputStream object: "
						+BYTE_ARRAY_OUTPUTSTREAM_2.get(new Integer(i)));
				
				((PrintWriter)PRINT_WRITE_2.get(new Integer(i))).flush();
				BYTE_ARRAY_2.put(new Integer(i), ((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_2.get(new Integer(i))).toByteArray());
				((PrintWriter)PRINT_WRITE_2.get(new Integer(i))).close();
				((ByteArrayOutputStream)BYTE_ARRAY_OUTPUTSTREAM_2.get(new Integer(i))).close();
				
				// Opening the file in rw mode and seeking to its current length appends the buffer
				// after whatever the file already held, so running again on existing files adds a
				// second copy rather than replacing it.
				raf1 = new RandomAccessFile(((File)FILES_1.get(new Integer(i))), "rw");
				raf1.seek(raf1.length());
				raf1.write((byte[])BYTE_ARRAY_1.get(new Integer(i)));
				raf1.close();
				
				raf2 = new RandomAccessFile(((File)FILES_2.get(new Integer(i))), "rw");
				raf2.seek(raf2.length());
				raf2.write((byte[])BYTE_ARRAY_2.get(new Integer(i)));
				raf2.close();
			}	

			// Reached only after every file has been written; the last result set, statement and
			// connection are handed to ConnectionPools.closeAndCatch.
			ConnectionPools.closeAndCatch(rs, ps, con);
			
		}catch(Throwable t){
			
			// Any failure, such as a missing directory or an SQL error, ends the run here; files
			// already appended stay as written, and only the connection is passed on for closing.
			t.printStackTrace();
			
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
	}

	/**
	 * nodeNumber is always NUM_NODES_ON_FILE, even when fewer node blocks follow.
	 */
	public static void printHeader(PrintWriter pw){
		
		pw.println("# Load Test Config File");
		pw.println("");
		pw.println("nodeNumber = " + NUM_NODES_ON_FILE);
		pw.println("");				
	}
	
	/**
	 * counter is the node index within the file (main passes moduler, 1..100), not the overall
	 * user count; each line is node.<index>.<key>, then a tab, then = and the value.
	 */
	public static void printStaticFields(PrintWriter pw, int counter){	

		pw.println("node."+counter+".ssURL"+"\t"+"= " + ssURL);
		pw.println("node."+counter+".csAddress"+"\t"+"= " + csAddress);
		pw.println("node."+counter+".csPort"+"\t"+"= " + csPort);					
	}

	/**
	 * Reads the current row's four columns as longs, in query order; rs must already be positioned
	 * on a row by next().
	 */
	public static void printData(PrintWriter pw, int counter, ResultSet rs)throws SQLException{
		
		pw.println("node."+counter+".connectionID"+"\t"+"= " + rs.getLong(1));	                            
		pw.println("node."+counter+".canID"+"\t"+"= " + rs.getLong(2));
		pw.println("node."+counter+".authCode"+"\t"+"= " + rs.getLong(3));
		pw.println("node."+counter+".keyID"+"\t"+"= " + rs.getLong(4));							
	}

	/**
	 * The two trailing blank lines separate this block from the next node's.
	 */
	public static void printBottomFields(PrintWriter pw, int counter){
		
		pw.println("node."+counter+".datasize"+"\t"+"= " + datasize);		               
		pw.println("node."+counter+".period"+"\t"+"= " + period);
		pw.println("");
		pw.println("");
	}
	
	
}
