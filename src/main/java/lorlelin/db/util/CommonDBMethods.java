/*
 * Static helpers that run SQL through the ConnectionPools pool. They read the first column of the
 * first row as an int, long, String or blob, or the first column of every row as an array, and
 * they execute statements with an optional commit. Overloads without a Connection borrow one from
 * the pool, return it with closeConnection, and on SQLException call
 * closeConnectionAndCatchExceptions and fall back to a default or null. Most overloads that take a
 * Connection leave it open for the caller and rethrow after closing their statement and result
 * set. Two string helpers escape quotes for SQL literals and turn null results into empty text.
 */
package lorlelin.db.util;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.b.IntVector;
import lorlelin.util.b.LongVector;

public class CommonDBMethods
{
	/**
	 * Prints the first column of every row as a double. SQL errors are printed and not thrown.
	 */
	public static void demoQuery(String queryString)
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		try
		{
			con = ConnectionPools.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery( queryString );
		
			while (rset.next ())
			{
			 double x = rset.getDouble(1);
			 System.out.println("Value: " + x);
			}
			rset.close();
			stmt.close();

			ConnectionPools.closeConnection(con);
		}
		catch (SQLException ex)
		{
			   ex.printStackTrace();
			   try
			   {
			      if (rset != null) rset.close();
			      if (stmt != null) stmt.close();
			   }
			   catch (Exception e) {;}

			   // Releasing the connection through the catching variant keeps a failure during
			   // cleanup from escaping this catch block.
			   ConnectionPools.closeConnectionAndCatchExceptions(con);
		}



	}

	/** 
	 * take a list of integers and return the list of form (2, 3, 5)
	 */
	public static String getListOfConstants(int[] values)
	{
		// A null array and an empty array both give null, not "()".
		if(values==null) return null;
		int size = values.length;
		if(size==0) return null;

		// Example: {2, 3, 5} appends "2", then ", 3", then ", 5", and the closing bracket gives
		// "(2, 3, 5)".
		String result = "(";
		for(int index=0; index<size; index++)
		{
			if(index!=0) result += ", ";
			result += values[index];
		}

		result += ")";

		return result;
	}
	
	/**
	 * Default -1
	 */
	public static int getInt(String queryString, Connection con) throws SQLException
	{
		// Delegates with -1, so a query that returns no row yields -1.
		return getInt(queryString, -1, con);
	}

	/**
	 * return the first column of the first row, or defaultValue if there is no row.
	 */
	public static int getInt(String queryString, int defaultValue, Connection con) throws SQLException
	{
		Statement stmt = null;
		ResultSet rset = null;
		int result = 0;
		
		try
		{
			stmt = con.createStatement();
			rset = stmt.executeQuery( queryString );

			// Only the first row is read; any further rows are ignored.
			if( rset.next() )
			{
				result = rset.getInt(1);
			} 
			else
			{
				result = defaultValue;
			}

			rset.close();
			// Nulling each handle after closing it keeps the catch block from closing it a second
			// time.
			rset = null;
			stmt.close();
			stmt = null;
	
			return result;
		}
		catch(SQLException ex)
		{
			// Closes whatever is still open and rethrows. The connection belongs to the caller and
			// stays open.
			if( rset != null) rset.close();
			if( stmt != null) stmt.close();
			throw ex;
		}
	}

    /**
    *  get int, returning defaultValue if there is no row or on error
    */
	public static int getInt(String queryString, int defaultValue)
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		// Preset, so a query with no row and a query that fails both return defaultValue, and the
		// caller cannot tell them apart.
		int result = defaultValue;
		try
		{
			con  = ConnectionPools.getConnection();
			stmt = con.createStatement();
			rset = stmt.executeQuery( queryString );
		
			if( rset.next() )	
			{				
				result = rset.getInt(1);
			}

			rset.close();
			rset = null;
			stmt.close();
			stmt = null;
					
			ConnectionPools.closeConnection(con);
		}
		catch( SQLException ex)
		{
			try
			{
				if(rset != null){ rset.close();  }
				if(stmt != null){ stmt.close();  }
			}
			catch( Exception e) {;}

			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}

		return result;
	}
    
    /**
     * get Long, returning defaultValue if there is no row or on error
     */
	 public static long getLong(String queryString, long defaultValue)
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		long result = defaultValue;

		try
		{
			con = ConnectionPools.getConnection();
			stmt = con.createStatement();

			rset = stmt.executeQuery( queryString );
		
			if( rset.next() )	
			{				
				result = rset.getLong(1);
			}

			rset.close();
			rset = null;
			stmt.close();
			stmt = null;
					
			ConnectionPools.closeConnection(con);
		}
		catch( SQLException ex)
		{
			try
			{
				if(rset != null){ rset.close();  }
				if(stmt != null){ stmt.close();  }
			}
			catch(Exception e) {;}

			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}

		return result;
	}
	
	/**
	 *  get Long from the query
	 *  @throws: SQL exception when no results is returned
	 */
	public static long getLong(String queryString, Connection con) throws SQLException
	{
		Statement stmt = null;
		ResultSet rset = null;

		long result = 0;
		try
		{
			stmt = con.createStatement();

			rset = stmt.executeQuery( queryString );
		
			if( rset.next() )	
			{				
				result = rset.getLong(1);
			}
			else
			{
				// Thrown inside the try, so the catch below still closes the result set and
				// statement before passing it on.
				throw new SQLException("no results obtained from  query");
			}

			rset.close();
			rset = null;
			stmt.close();
			stmt = null;

			return result;
		}
		catch(SQLException ex)
		{
			if( rset != null ) rset.close();
			if( stmt != null ) stmt.close();
			throw ex;
		}
	}

	/**
	 *  get the String from the query
	 *
	 */
	public static String getString(String queryString, String defaultValue)
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;

		String result = defaultValue;

		try
		{
			con = ConnectionPools.getConnection();
			stmt = con.createStatement();

			rset = stmt.executeQuery( queryString );
		
			if( rset.next() )	
			{				
				result = rset.getString(1);
			}

			// SQL NULL and the literal text "null" in any case both become defaultValue. The
			// Connection overloads return the value as read.
			if((result==null) || result.equalsIgnoreCase("null"))
			{
				result = defaultValue;
			}

			rset.close();
			rset = null;
			stmt.close();
			stmt = null;
					
			ConnectionPools.closeConnection(con);
		}
		catch( SQLException ex)
		{
			try
			{
				if(rset != null){ rset.close();  }
				if(stmt != null){ stmt.close();  }
			}
			catch(Exception e) {;}

			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		

	    return result;
    }
	
	/**
	 *  get the String from the query
	 *
	 */
	public static String getString(String queryString, Connection con) throws SQLException
	{

		// Passing null as the default makes a query with no row return null.
		return getString(queryString, null, con);
    }

	
	/**
	 * return the result of the first column of a row.
	 * 
	 */
	public static String getString(String queryString, String defaultValue, Connection con)  throws SQLException
	{
		Statement stmt = null;
		ResultSet rset = null;

		String result = defaultValue;

		try
		{
			stmt = con.createStatement();

			rset = stmt.executeQuery( queryString );
		
			if( rset.next() )	
			{				
				result = rset.getString(1);
			}

			rset.close();
			rset = null;
			stmt.close();
			stmt = null;

			return result;
		}
		catch(SQLException ex)
		{
			if( rset != null ) rset.close();
			if( stmt != null ) stmt.close();
			throw ex;
		}
	}

	
	/**
     * retrieve blob data from the database.
	 */
	public static byte[] getBlob(String queryString, int blobID, Connection conn) throws SQLException
	{
		byte[] byteData = null;
		PreparedStatement selectStmt = null;
		ResultSet rest = null;
				
		try
		{
			selectStmt = conn.prepareStatement(queryString);
			
			// queryString must contain a ? placeholder at position 1, which receives blobID.
			selectStmt.setInt(1,blobID);
			rest = selectStmt.executeQuery(); 

			if (rest.next())
			{
				Blob dataBlob = rest.getBlob(1);
				// Blob positions start at 1, so getBytes(1, length) copies the whole blob; the
				// length is cast to int first.
				int length = (int)dataBlob.length();
				byteData = dataBlob.getBytes(1,length);
			}
	
			rest.close();
			rest = null;
			selectStmt.close();
			selectStmt = null;
		}
		catch (SQLException e)
		{
			if( rest != null ) rest.close();
			if( selectStmt != null ) selectStmt.close();
			throw e;
		}

		// null means no row.
		return byteData;
	}
	
	/**
	 * Counts rows by stepping through the result set. On SQLException it prints the trace and
	 * returns the count reached so far, which is 0 if the query itself failed.
	 */
	public static int getArrayQuerySize(String queryString, Connection con)
	{
		int size = 0;

		try
		{
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery( queryString );

			while(rset.next()) 	{ size++; }

			rset.close();
			stmt.close();
		}
		catch( SQLException ex)
		{
			ex.printStackTrace();
		}

		return size;
	}
	
	public static int[] getIntArrayQuery(String queryString)
	{
		// An SQL error returns null, so callers can tell a failure apart from a successful query.
		int[] errorValue = null;
		int[] result = errorValue;
		Connection con = null;

		try
		{
			con = ConnectionPools.getConnection();
	
			result = getIntArrayQuery( queryString, con);

			ConnectionPools.closeConnection(con);
		}
		catch( SQLException ex)
		{
			ConnectionPools.closeConnectionAndCatchExceptions(con);
			result = null;
		}

		return result;
	}
	/**
	 *  Get an integer vector from the result of the query corresponding to the query
	 */
	public static int[] getIntArrayQuery(String queryString, Connection con) throws SQLException
	{
		// Appends the first column of each row in result order, then returns the contents through
		// IntVector.getArray.
		IntVector resultVector = new IntVector(10, 10);

		Statement stmt = con.createStatement();
		ResultSet rset = stmt.executeQuery( queryString );

		while(rset.next()) 	{ resultVector.add( rset.getInt(1) ); }

		rset.close();
		stmt.close();
			
		return resultVector.getArray();
	}
	
	
	/**
	 * Long counterpart of getIntArrayQuery, with the same null-on-error rule.
	 */
	public static long[] getLongArrayQuery(String queryString)
	{
		long[] errorValue = null;
		long[] result = errorValue;
		Connection con = null;

		try
		{
			con = ConnectionPools.getConnection();
	
			result = getLongArrayQuery( queryString, con);

			ConnectionPools.closeConnection(con);
		}
		catch( SQLException ex)
		{
			ConnectionPools.closeConnectionAndCatchExceptions(con);
			result = null;
		}

		return result;
	}
	
	public static long[] getLongArrayQuery(String queryString, Connection con) throws SQLException
	{
		LongVector resultVector = new LongVector(10, 10);

		Statement stmt = con.createStatement();
		ResultSet rset = stmt.executeQuery( queryString );

		while(rset.next()) 	{ resultVector.add( rset.getLong(1) ); }

		rset.close();
		stmt.close();
			
		return resultVector.getArray();
	}
	
	/**
	 * The caller prepares and binds ps. The first column of the first row is returned, or
	 * defaultValue when there is no row or an SQLException occurs; ps is not closed here.
	 */
	public static int getInt(PreparedStatement ps, int defaultValue)
	{
		int result = defaultValue;

		try 
		{	
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = rs.getInt(1);
			}
		}
		catch(SQLException e)
		{
		}

		return result;
	}
	
	/**
	 * submit sql command and commit
	 */
	public static boolean submitStatement(String stmtString)
	{
		// Returns true only if the statement and both commits succeed. Any SQLException gives
		// false, and the connection is released through the catching variant.
		Connection con = null;
		boolean result = false;
		
		try
		{
			con = ConnectionPools.getConnection();
			result = submitStatement( stmtString, true, con );
			con.commit();
			ConnectionPools.closeConnection(con);
		}
		catch(SQLException ex) 
		{
			result = false;
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}

		// false is returned when the statement or the commit fails.
		return result;

	}
	
	/**
	 * handling single quote before it is sent to sql
	 */
	public static String formatStringLiteral( String string )
	{
		int pos = 0;
	
		// Doubles every single quote. Example: "a'b" finds the quote at 1, becomes "a''b" and sets
		// pos to 3, then the next search returns -1. Advancing by 2 skips both quotes so the
		// inserted one is not found again.
		while( (pos != -1) && (pos < string.length()) )
		{
			pos = string.indexOf( '\'', pos );
			if( pos != -1)
			{
				string = string.substring(0, pos) + "\'" + string.substring(pos, string.length());
				pos=pos+2;			
			}
		}
		
		return string;
	}

	/**
	 * This converts null query results to empty results.
	 */
	public static String reformatStringResult(String string)
	{
	  // SQL NULL and the text "null" in any case both become "".
	  if( string==null) return "";
	  if( string.equalsIgnoreCase("null")) return "";
	  return string;
	}


	/**
	 * Uses the caller's connection and does not close it. With doCommit false, committing is left
	 * to the caller. A failure prints the trace and returns false instead of throwing.
	 */
	public static boolean submitStatement(String stmtString, boolean doCommit, Connection con)
	{

		try
		{
			Statement stmt = con.createStatement();
			stmt.execute(stmtString);
			stmt.close();

			if (doCommit) con.commit();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
			return false;
		}

		return true;

	}
	
	/**
	 * This is a snippet of sample code that demonstrates use of 
	 * preparedStatement.  It also demonstrates a simplified form
	 * exception handling.
	 */

	public static int preparedStatementCodeSnippet()
	{
		// Binds one parameter by position. The loop keeps the last row's value, and the result
		// stays -1 when no row arrives or an SQLException occurs.
		String queryString = "SELECT COUNT(NAME) FROM HeartBeat WHERE NAME = ?";
		int result = -1;
		Connection con = null;

		PreparedStatement ps = null;
		ResultSet rset = null;

		try
		{
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(queryString);

			//order is very important here.  First string is position 1, then 2...
			ps.setString(1, "ExampleString");

			rset = ps.executeQuery(  );

			while(rset.next()) 	{ result = rset.getInt(1); }

			rset.close();
			rset = null;

			ps.close();
			ps = null;

			ConnectionPools.closeConnection(con);
			// Cleared after release so the handle is not used again.
			con = null;
		}
		catch(SQLException e)
		{
			try
			{
				if(rset != null)
				{
					rset.close();
				}
				if(ps != null)
				{
					ps.close();
				}
			}
			catch(SQLException e2)
			{
				//do nothing case this is the catch of closing blocks
			}
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		return result;
	}


	public static void main(String[] args)
	{
		// The input has one inner quote and two trailing ones. Each quote is doubled, so the
		// printed output ends in four quotes.
		String in = "Dana's group''";
		String out = formatStringLiteral(in);
		System.out.println( in + " => " + out);
	}

    

}
