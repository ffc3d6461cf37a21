/*
 * Builds the same statement vectors as LineSyntaxTreeBuilder but from a StreamTokenizer, treating
 * the '\n' token as the end of a statement. StreamTokenizer returns that token only when
 * end-of-line is made significant. Most handlers push the first word back so it becomes element 0,
 * then read tokens through getLine. getLine writes numbers as their double text (1 becomes 1.0)
 * and uses getToken to join operator characters. scpi lines instead keep their text as one string
 * at index 1. for and if blocks read the header and body statements from the same tokenizer, so
 * the caller continues after the closing line.
 */
package lorlelin.util.c;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

public class StreamSyntaxTreeBuilder
{

	public static void buildSyntaxTree(StreamTokenizer streamTokenizer, Vector commandVector) throws Exception
	{
		int ch;
		String firstWord;
		try
		{
			ch = streamTokenizer.nextToken();
			if(ch == streamTokenizer.TT_WORD)
			{
				firstWord = streamTokenizer.sval;
				if(firstWord.equalsIgnoreCase("scpi"))
					p_scpi(streamTokenizer, commandVector);
			 	else if(firstWord.equalsIgnoreCase("for"))
					p_for(streamTokenizer, commandVector);
			 	else if(firstWord.equalsIgnoreCase("if"))
					p_if(streamTokenizer, commandVector);
			 	else if(firstWord.equalsIgnoreCase("call"))
					p_call(streamTokenizer, commandVector);
				else if(firstWord.equalsIgnoreCase("exit"))
					p_exit(streamTokenizer, commandVector);
				else if(firstWord.equalsIgnoreCase("print"))
					p_print(streamTokenizer, commandVector);
			 	else
					p_operator(streamTokenizer, commandVector);
			}
		}catch(IOException ioe){}
			
	}

	private static void p_print(StreamTokenizer streamTokenizer, Vector commandVector)
	{	
		streamTokenizer.pushBack();
		getLine(streamTokenizer, commandVector);
	}

	private static void p_exit(StreamTokenizer streamTokenizer, Vector commandVector)
	{	
		commandVector.insertElementAt("exit", 0);
	}
	
	private static void p_scpi(StreamTokenizer streamTokenizer, Vector commandVector) 
	{
		int ch;
		StringBuffer buffer;

		try
		{
			commandVector.insertElementAt("scpi",0);
			buffer = new StringBuffer();
			// Words and numbers get a trailing space, and other characters are appended directly,
			// except that a colon replaces a preceding space. For example, MEAS:VOLT becomes
			// MEAS:VOLT plus a space, and a number 5 becomes 5.0 plus a space.
			while((ch = streamTokenizer.nextToken()) != streamTokenizer.TT_EOF && ch != '\n')
			{
				if(ch == streamTokenizer.TT_WORD)
					buffer.append(streamTokenizer.sval + " ");
				else if(ch == streamTokenizer.TT_NUMBER)
					buffer.append(streamTokenizer.nval + " ");
				else if((char)ch == ':' && buffer.length() > 0 && buffer.charAt(buffer.length() -1 ) == ' ')
					buffer.setCharAt(buffer.length() -1, (char)ch);
				else
					buffer.append((char)ch);
			}
			commandVector.insertElementAt(new String(buffer),1);

		}catch(IOException ioe)
		{
		}
	}

	private static void p_for(StreamTokenizer streamTokenizer, Vector commandVector) throws Exception
	{
	
		Vector vector = null;
		int count=1;
		int currentLine;
		int ch;
		
		// Line number kept for the missing-next message.
		currentLine  = streamTokenizer.lineno() - 1;
		
		try
		{
			commandVector.insertElementAt("for",0);
			
			// Pushing for back makes the first pass read the whole header line. That header is
			// stored at index 1, and body statements follow from index 2.
			streamTokenizer.pushBack();
			while((ch = streamTokenizer.nextToken()) != streamTokenizer.TT_EOF)
			{	
				// A body statement starting with scpi is read by p_scpi, so its text stays one
				// string rather than separate tokens.
				if(ch == streamTokenizer.TT_WORD && streamTokenizer.sval.equalsIgnoreCase("scpi"))
				{
					vector = new Vector();
					p_scpi(streamTokenizer, vector);
				}
				else
				{
					streamTokenizer.pushBack();
					vector = getLine(streamTokenizer, null);
				}

				if(vector.size() == 0)
					continue;

				// The first statement is the header, such as for i := 1 to 10. It is reported if
				// it is not six tokens with := and to, but it is still stored. After the header, a
				// lone next ends the loop without being stored.
				if(count == 1)
				{
					if(vector.size() != 6 || !vector.elementAt(2).equals(":=") ||
						!((String)vector.elementAt(4)).equalsIgnoreCase("to"))
					ScriptRunner.displayError("LINE " + (streamTokenizer.lineno() -1) + ": " + vector.toString());		
				}
				else if(vector.size() == 1 && ((String)vector.elementAt(0)).equalsIgnoreCase("next"))
					break;

				commandVector.insertElementAt(vector, count);
				count++;
			}

			// A last statement that does not start with next means end of input came first, so the
			// error is reported and the run cancelled.
			if(!((String)vector.elementAt(0)).equalsIgnoreCase("next"))
			{
				ScriptRunner.displayError("LINE " + currentLine + ": " + "FOR without NEXT");
				ScriptRunner.cancelProcess();
			}
		}catch(IOException ioe){}
	}

	private static void p_if(StreamTokenizer streamTokenizer, Vector commandVector) throws Exception
	{
		Vector vector;
		int count=1;
		int ch;
			
		try
		{
			commandVector.insertElementAt("if",0);
			
			streamTokenizer.pushBack();
			while((ch = streamTokenizer.nextToken()) != streamTokenizer.TT_EOF)
			{	
				if(ch == streamTokenizer.TT_WORD && streamTokenizer.sval.equalsIgnoreCase("scpi"))
				{
					vector = new Vector();
					p_scpi(streamTokenizer, vector);
				}
				else
				{
					streamTokenizer.pushBack();
					vector = getLine(streamTokenizer, null);
				}

				if(vector.size() == 0)
					continue;


				// The header must be five tokens ending in then. A header of another shape is
				// reported but still stored at index 1.
				if(count == 1 && (vector.size() != 5 || !((String)vector.elementAt(4)).equalsIgnoreCase("then")))
					ScriptRunner.displayError("LINE " + (streamTokenizer.lineno() -1) + ": " +vector.toString());		

				// end if closes the block without being stored. At end of input the block simply
				// ends.
				if(vector != null && vector.size() == 2 && ((String)vector.elementAt(0)).equalsIgnoreCase("end") &&
						((String)vector.elementAt(1)).equalsIgnoreCase("if"))
					break;

				commandVector.insertElementAt(vector, count);
				count++;
			}	
		}catch(IOException ioe){return;}
		
	}

	private static Vector p_operator(StreamTokenizer streamTokenizer, Vector commandVector) throws Exception
	{

		streamTokenizer.pushBack();
		getLine(streamTokenizer, commandVector);


		// Same check as the line-based builder: the second token must be := or contains.
		if(commandVector.size() < 2 || (!commandVector.elementAt(1).equals(":=") && !((String)commandVector.elementAt(1)).equalsIgnoreCase("contains")))
			ScriptRunner.displayError("LINE " + (streamTokenizer.lineno() -1) + ": " + commandVector);

		return commandVector;		

	}

	private static void p_call(StreamTokenizer streamTokenizer, Vector commandVector)
	{
		streamTokenizer.pushBack();
		getLine(streamTokenizer, commandVector);

	}

	/*
	 * Reads the tokens up to the end of the line into inputVector,
	 * or into a new vector when inputVector is null.
	 * Returns null if the stream cannot be read.
	 */
	private static Vector getLine(StreamTokenizer streamTokenizer, Vector inputVector)
	{
		String token;
		Vector vector;
		int count = 0;
		int ch;

		if(inputVector == null)
			vector = new Vector();
		else
			vector = inputVector;

		try
		{
			while((ch = streamTokenizer.nextToken()) != streamTokenizer.TT_EOF && ch != '\n')
			{
				if(ch == streamTokenizer.TT_WORD)
					token =  streamTokenizer.sval;
				else if(ch == streamTokenizer.TT_NUMBER)
					token =  String.valueOf(streamTokenizer.nval);
				else
				{
					token = getToken(streamTokenizer, (char)ch); 
					if(token == null)
						continue;
					
				}

					
				// Tokens are placed from index 0 on, so any elements already in inputVector end up
				// after them.
				vector.insertElementAt(token, count);
				count++;
			}

			return vector;
		}catch(IOException ioe)
		{
			return null;
		}
	}

	private static String getToken(StreamTokenizer streamTokenizer, char ch)
	{
		int nextToken;
		char chnext;
		try
		{
			// A quoted string arrives with ttype set to the quote character and is returned
			// without its quotes.
			if(streamTokenizer.ttype == '"')
				return streamTokenizer.sval;

			if(ch == '=')
				return String.valueOf(ch);
			else if(ch == ':')
			{
				// A colon joins the next word or character, so : followed by = gives :=, and :VOLT
				// stays one token.
				nextToken = streamTokenizer.nextToken();
				if(nextToken == streamTokenizer.TT_WORD)
					return String.valueOf(ch) + streamTokenizer.sval;
					
				chnext = (char)nextToken;
				return String.valueOf(ch) + String.valueOf(chnext);
			}	
			else if (ch == '>' || ch == '<')
			{
				// > or < takes a following = to make >= or <=. Any other token is pushed back to
				// be read on its own.
				chnext = (char)streamTokenizer.nextToken();
				if(chnext == '=')
					return String.valueOf(ch) + String.valueOf(chnext);
			  	else
				{	
					streamTokenizer.pushBack();
					return String.valueOf(ch);
				}
			}

			// Other characters give null, and getLine drops them.
			return null;
		}catch(IOException ioe){return null;}
	}
}
