/*
 * Turns one script line into a Vector of tokens that ScriptInterpreter executes, choosing a
 * handler by the first space-separated word. Simple statements (scpi, call, print, exit and
 * assignments) fill the caller's vector directly. for and if blocks store a keyword at index 0,
 * the header's token vector at index 1 and one token vector per body line after that. They read
 * those body lines from the same LineNumberReader, so the caller resumes after the block's closing
 * line. getLine and getNextToken do the tokenizing, splitting glued :=, >= and <= operators out of
 * words, and errors go out through ScriptRunner.displayError.
 */
package lorlelin.util.c;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class LineSyntaxTreeBuilder
{
	private static Vector prevLineVector;

	/**
	 * A blank line, or one whose first word is exactly #, leaves commandVector untouched. Every
	 * branch writes from index 0, so the caller must empty the vector before each call.
	 */
	public static void buildSyntaxTree(String line, LineNumberReader lineNumberReader ,Vector commandVector) throws Exception
	{
		String firstWord;
		StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
				
		if(stringTokenizer.hasMoreTokens() == false)
			return;

		firstWord = stringTokenizer.nextToken();
		
		if(!firstWord.equals("#"))
		{
			if(firstWord.equalsIgnoreCase("scpi"))
				p_scpi(line, commandVector);
		 	else if(firstWord.equalsIgnoreCase("for"))
				p_for(line, lineNumberReader, commandVector);
		 	else if(firstWord.equalsIgnoreCase("if"))
				p_if(line, lineNumberReader, commandVector);
		 	else if(firstWord.equalsIgnoreCase("call"))
				p_call(line, commandVector);
			else if(firstWord.equalsIgnoreCase("exit"))
				p_exit(line, commandVector);
			else if(firstWord.equalsIgnoreCase("print"))
				p_print(line, commandVector);
		 	else
				p_operator(line, lineNumberReader, commandVector);
		}
			
	}

	private static void p_print(String line, Vector commandVector)
	{	
		getLine(line, commandVector);
		// getLine stores the first word as typed, so this turns PRINT or Print into the lowercase
		// print that ScriptInterpreter.run matches.
		commandVector.setElementAt("print", 0);
	}

	private static void p_exit(String line, Vector commandVector)
	{	
		commandVector.insertElementAt("exit", 0);
	}
	
	private static void p_scpi(String line, Vector commandVector) 
	{
		getLine(line, commandVector);
	}

	private static void p_for(String line, LineNumberReader lineNumberReader, Vector commandVector) throws Exception
	{
	
		Vector vector = null;
		int count=2;
		int currentLine;
		

		currentLine  = lineNumberReader.getLineNumber();
		
		try
		{
			commandVector.insertElementAt("for",0);
			
			// The header must split into six tokens. For example, for i := 1 to 10 and for i:=1 to
			// 10 both give [for, i, :=, 1, to, 10]. A header of any other shape is reported but
			// still stored.
			vector = getLine(line, null);
			if(vector.size() != 6 || !vector.elementAt(2).equals(":=") ||
				!((String)vector.elementAt(4)).equalsIgnoreCase("to"))
				ScriptRunner.displayError("LINE " + (lineNumberReader.getLineNumber() -1) + ": " + vector.toString());		

			commandVector.insertElementAt(vector, 1);

			// Body lines are pulled from the shared reader, so they are consumed here and the
			// caller's loop never sees them. Comment and blank lines give empty vectors and are
			// skipped.
			while((line = lineNumberReader.readLine()) != null)
			{	
				vector = getLine(line, null);
				if(vector.size() == 0)
					continue;

				// A line holding only next closes the loop, and the next line itself is not
				// stored.
				if(vector.size() == 1 && ((String)vector.elementAt(0)).equalsIgnoreCase("next"))
					return;

				commandVector.insertElementAt(vector, count);
				count++;
			}

			// Reaching end of input without next also cancels the run, which stops the caller's
			// read loop.
			ScriptRunner.displayError("LINE " + currentLine + ": " + "FOR without NEXT");
			ScriptRunner.cancelProcess();
		}catch(IOException ioe){}
	}

	private static void p_if(String line, LineNumberReader lineNumberReader, Vector commandVector) throws Exception
	{
	
		Vector vector;
		int count=2;
		

			
		try
		{
			commandVector.insertElementAt("if",0);
			
			vector = getLine(line, null);

			// A single > or < is not split out of a word, so the header needs spaces around those
			// operators; for example, if x > 5 then gives five tokens. An else line is kept as an
			// ordinary body vector, and the interpreter uses it to split the two branches.
			if(vector.size() != 5 || !((String)vector.elementAt(4)).equalsIgnoreCase("then"))
				ScriptRunner.displayError("LINE " + (lineNumberReader.getLineNumber() -1) + ": " +vector.toString());		

			commandVector.insertElementAt(vector, 1);


			// Reading stops at a line of exactly end if, which is not stored, or silently at end
			// of input.
			while((line = lineNumberReader.readLine()) != null)
			{	
				vector = getLine(line, null);

				if(vector != null && vector.size() == 2 && ((String)vector.elementAt(0)).equalsIgnoreCase("end") &&
						((String)vector.elementAt(1)).equalsIgnoreCase("if"))
					break;

				if(vector.size() == 0)
					continue;

				commandVector.insertElementAt(vector, count);
				count++;
			}	
		}catch(IOException ioe){return;}
		
	}

	private static Vector p_operator(String line, LineNumberReader lineNumberReader, Vector commandVector) throws Exception
	{

		getLine(line, commandVector);
		// Accepts the shapes name := value and name contains value. Any other shape is reported
		// with its line, but the vector is still handed back for the interpreter.
		if(commandVector.size() < 2 || (!commandVector.elementAt(1).equals(":=") && !((String)commandVector.elementAt(1)).equalsIgnoreCase("contains")))
			ScriptRunner.displayError("LINE " + (lineNumberReader.getLineNumber() -1) + ": " + commandVector);

		return commandVector;		

	}

	private static void p_call(String line, Vector commandVector)
	{
		getLine(line, commandVector);

	}

	/*
	 * Splits the line into tokens and stores them in inputVector,
	 * or in a new vector when inputVector is null.
	 * A line whose first token starts with '#' is a comment and adds nothing.
	 */
	private static Vector getLine(String line, Vector inputVector)
	{
		String nextToken;
		Vector vector;
		int count = 0;

		if(inputVector == null)
			vector = new Vector();
		else
		{
			vector = inputVector;
			count = vector.size();
		}

		StringTokenizer stringTokenizer = new StringTokenizer(line);

		// The first token is inserted at index 0 as it stands and never split. Only the tokens
		// after it go through getNextToken.
		if(stringTokenizer.hasMoreTokens())
		{
			nextToken = stringTokenizer.nextToken();
			if((nextToken).startsWith("#"))	
				return vector;
			else
			 	vector.insertElementAt(nextToken,0);
			
		}

		while(stringTokenizer.hasMoreTokens())
			getNextToken(vector, stringTokenizer);

		return vector;
	}

	private static void getNextToken(Vector vector, StringTokenizer stringTokenizer)
	{
		String temp;
		String subTemp;
		int length;
		int index = -1;
		// New pieces are appended from the current end of the vector.
		int count = vector.size();

		if(stringTokenizer.hasMoreTokens())
		{
			temp = stringTokenizer.nextToken();
			// Split tokens such as "a:=b" around the two-character operator.
			if((length = temp.length()) > 2)
			{
				// Only the first operator found is split off, and the rest of the word stays
				// whole. For example, a:=b:=c gives a, :=, b:=c, while :=5 gives :=, 5 because an
				// index of 0 adds no left part.
				if((index = temp.indexOf(":=")) != -1||
					(index = temp.indexOf(">=")) != -1 ||
					(index = temp.indexOf("<=")) != -1)
				{		
					if(index > 0)
					{
						subTemp =  temp.substring(0,index);
						vector.insertElementAt(subTemp,count);
						count++;
					}
	
					subTemp = temp.substring(index, index + 2);
					vector.insertElementAt(subTemp, count);
					count++;
					if (index + 2 != length)
					{
						subTemp =  temp.substring(index + 2);				
						vector.insertElementAt(subTemp,count);
					}
						
	
					return;
				}
			}

			vector.insertElementAt(temp,count);
		}
	}
}
