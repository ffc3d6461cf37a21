/*
 * Executes the token vectors built by LineSyntaxTreeBuilder against a symbol table that maps
 * variable names to string values. run matches element 0 case-sensitively, so the builder's
 * lowercased keywords select the statement handlers and anything else is treated as an assignment.
 * The for and if handlers remove their keyword, read the header vector, then pass each body vector
 * back through run. SCPI statements go out through ScriptRunner and block until its static
 * response is set or the polling runs out. Loops stop early once ScriptRunner's running status
 * turns false.
 */
package lorlelin.util.c;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Executes the syntax trees built from script lines.
 *  
 */
public class ScriptInterpreter 
{
	

	public ScriptInterpreter()
	{
		super();
		
	}


	public static void run(Vector commandVector, Hashtable symbolHashtable) throws Exception
	{
		if(commandVector.isEmpty() == true)
			return;
		String firstWord = (String)commandVector.elementAt(0);
		
		if(firstWord.equals("scpi"))
			r_scpi(commandVector, symbolHashtable);
		else if(firstWord.equals("for"))
	 		r_for(commandVector, symbolHashtable);
	 	else if(firstWord.equals("if"))
	 		r_if(commandVector, symbolHashtable);
		else if(firstWord.equals("call"))
	 		r_call(commandVector, symbolHashtable);
		else if(firstWord.equals("exit"))
			r_exit(commandVector, symbolHashtable);
		else if(firstWord.equals("print"))
			r_print(commandVector, symbolHashtable);
	 	else
			r_operator(commandVector, symbolHashtable);
	}

	private static void r_exit(Vector commandVector, Hashtable symbolHashtable)
	{
		ScriptRunner.cancelProcess();
	}

	private static void r_print(Vector commandVector, Hashtable symbolHashtable)
	{
		int size = commandVector.size();
		String result = "";
		String value;
        
		// Each token after print is replaced by its variable's value when one exists and printed
		// as-is otherwise. For example, with x=5, print x volts displays 5 volts followed by
		// trailing spaces.
		for(int i = 1; i < size; i++)
		{
			String variable =  (String)commandVector.elementAt(i);

			value = (String)symbolHashtable.get(variable);
			if(value == null)	
				result = result + variable + " ";
			else
				result = result + value + " ";	

			
		}
		ScriptRunner.displayMessage(result + " ");
	}
	
	private static String r_scpi(Vector commandVector, Hashtable symbolHashtable)
	{
		String command = "";
		int size = commandVector.size();
		String response;
		int count = 0;

		// Rebuilds the command text from the tokens after element 0, each followed by a space. For
		// example, [scpi, *IDN?] sends *IDN? with a trailing space.
		for(int i = 1; i < size;i++)
			command = command + (String)commandVector.elementAt(i) + " ";

		// Clearing the response before sending lets the wait below end on an answer to this
		// command rather than on an earlier response still held.
		ScriptRunner.setResponseNull();

		ScriptRunner.runStatement(command);

		// Wait up to about six seconds for the device to answer.
		while(((response = ScriptRunner.getResponse()) == null) && count < 60)
		{
			try
			{
			// An interrupted sleep skips the increment, so it does not count toward the 60 polls.
			Thread.sleep(100);
			count++;
			}catch(InterruptedException ie)
			{
			}

		}

		// On timeout the caller gets an error text instead of null, and the listener gets
		// EVENT_TIMEOUT.
		if(response == null)
		{
			response = "ERROR: No response from device timeout.";
			ScriptRunner.raiseEvent(ScriptListener.EVENT_TIMEOUT);
			ScriptRunner.displayMessage(response);

		}
		return response;
	}
	
	private static void r_for(Vector commandVector, Hashtable symbolHashtable) throws Exception
	{
		String variable;
		String iniValue; 
		String finValue;
		int start;
		int end;
		
		
		// Removing the for marker leaves the header vector at index 0 and the body at index 1
		// onwards. This changes the tree in place.
		commandVector.removeElementAt(0);
		
		// Get the initialisation conditions of the loop
		Vector vector =  (Vector)commandVector.elementAt(0);
		variable = (String)vector.elementAt(1);
		iniValue  = (String)vector.elementAt(3); 
		finValue  = (String)vector.elementAt(5); 
		
		// Put the value in the symbol table.
		symbolHashtable.put(variable,iniValue);
		// Bounds are parsed as doubles and truncated, so 1.5 to 3 runs 1, 2, 3. A bound that is
		// not a number throws NumberFormatException out to the caller.
		start = Double.valueOf(iniValue).intValue();
		end = Double.valueOf(finValue).intValue();

	
		// The upper bound is inclusive. If start exceeds end, the body never runs and the variable
		// keeps the initial text. After a normal finish it holds the last value, for example 3 for
		// 1 to 3.
		for(int j = start; j <= end && ScriptRunner.getScriptRunningStatus() == true; j++)
		{
			symbolHashtable.put(variable,j+"");
			for(int i = 1; i < commandVector.size() && ScriptRunner.getScriptRunningStatus() == true; i++)
				run((Vector)commandVector.elementAt(i), symbolHashtable);
		}
		
	}

	private static void r_if(Vector commandVector, Hashtable symbolHashtable) throws Exception
	{
		String stringVal;
		String variable;
		String operator;
		String value;
		String then;
		int size;
		int count = 1;
		boolean condition;
		boolean elseFound = false;
		
		// Once the marker is removed, the header vector [if, variable, operator, value, then] sits
		// at index 0.
		commandVector.removeElementAt(0);
		
		Vector vector =  (Vector)commandVector.elementAt(0);
		variable = (String)vector.elementAt(1);
		operator  = (String)vector.elementAt(2);
		value  = (String)vector.elementAt(3); 
		then  = (String)vector.elementAt(4); 
		
		size = commandVector.size();
		stringVal = (String)symbolHashtable.get(variable);
		// An undefined variable skips both branches.
		if(stringVal == null)
			return;
		
		condition = compare(operator, value, stringVal);

		if(condition == true )
		{
			// The true branch runs statements from index 1 up to, but not including, the first
			// else vector.
			for(; count < size; count++)
			{
				Vector temp = (Vector)commandVector.elementAt(count);
				if(((String)temp.elementAt(0)).equals("else"))
					break;
				run(temp, symbolHashtable);
			}	
		}
		else
		{
			// The false branch skips statements until the else vector has been seen. The flag is
			// set after the run check, so else itself is never executed.
			for(; count < size; count++)
			{
				Vector temp = (Vector)commandVector.elementAt(count);
				if(elseFound == true)
					run(temp, symbolHashtable);

				if(((String)temp.elementAt(0)).equals("else"))
					elseFound = true;
			}	
		}
	}
	
	/**
	 * Compares stringVal, the variable's value, against value. For example, operator >= with value
	 * 3 and a variable holding 5 gives true.
	 */
	private static boolean compare(String operator, String value, String stringVal)
	{
		boolean condition = true;
		int comparedValue;

		// contains is a case-insensitive substring test, so a variable holding ABCdef contains cd.
		if(operator.equalsIgnoreCase("contains"))
		{
			comparedValue = stringVal.toUpperCase().indexOf(value.toUpperCase());
			return comparedValue > -1;

		}

		// When both sides parse as numbers they compare numerically, so 10 > 9. If either side
		// fails to parse, they compare as strings, where 10 < 9 because 1 sorts before 9.
		try
		{

			double doubleVal = Double.valueOf(value).doubleValue();
			double val = Double.valueOf(stringVal).doubleValue();
			// An operator not listed leaves the condition true in the numeric path but gives false
			// in the string path.
			if(operator.equals("="))
				condition = val ==  doubleVal;
			else if(operator.equals(">"))
				condition = val >  doubleVal;
			else if(operator.equals(">="))
				condition = val >= doubleVal;
			else if(operator.equals("<"))
				condition = val < doubleVal;
			else if(operator.equals("<="))
				condition = val <= doubleVal;
		}catch(NumberFormatException nfe)
		{
			comparedValue = stringVal.compareTo(value);

			if(operator.equals("=") && comparedValue == 0)
				condition = true;
			else if(operator.equals(">=")&& comparedValue >= 0 )
				condition = true;
			else if(operator.equals(">") && comparedValue > 0)
				condition = true;
			else if(operator.equals("<") && comparedValue < 0)
				condition = true;
			else if(operator.equals("<=") && comparedValue <= 0)
				condition = true;
			else
				condition = false;
		}

		return condition;
	}
		
	private static void r_operator(Vector commandVector, Hashtable symbolHashtable) throws Exception
	{
		// A vector of fewer than three tokens is ignored without a message.
		if(commandVector.size() < 3)
			return;
		String str = (String)commandVector.elementAt(0);
		String op = (String)commandVector.elementAt(1);

		if (op.equals(":="))
		{
			String term = (String)commandVector.elementAt(2);
			String result;

			// For x := scpi *IDN?, the two removals leave [scpi, *IDN?], so r_scpi builds the
			// command from index 1. x then receives the device's response or the timeout text.
			if(term.equals("scpi"))
			{
				commandVector.removeElementAt(0);
				commandVector.removeElementAt(0);
				result = r_scpi(commandVector, symbolHashtable);
				
				// Put the result in the symbol table if the assignment exists.
				symbolHashtable.put(str,result);
			}
			else if(commandVector.size() > 3)
			{
				// Only a single value token can be assigned, so x := a b is rejected and x stays
				// unchanged.
				ScriptRunner.displayError("ERROR : Too much parameters");
			}
			else
			{
				symbolHashtable.put(str,term);
			}
		}
		else
		{
			// A contains line passes the builder's check but ends up here.
			ScriptRunner.displayError("ERROR : \":=\" is expected");
		}



		
	}

	private static void r_call(Vector commandVector, Hashtable symbolHashtable)
	{
		String scriptName = (String)commandVector.elementAt(1);
		Hashtable newSymbolHashtable;
		Vector commandVectorIn = new Vector();
		LineNumberReader lineNumberReader;
		String line;
		
		try
		{
			// Called scripts are looked up under ScriptRunner.pathName. A missing file is printed
			// to standard output and the call is skipped.
			lineNumberReader = new LineNumberReader(new FileReader(ScriptRunner.pathName + scriptName));
		}catch(FileNotFoundException fnfe)
		{
			System.out.println("Script : " + ScriptRunner.pathName +  scriptName + " not found.");
			return;
		}
			

		try
		{
			// The called script runs with its own symbol table.
			newSymbolHashtable = new Hashtable();
			// Each line is parsed and run through this reader, so for and if blocks in the called
			// script read their bodies from it. The caller's variables are not visible here, and
			// assignments made here are dropped on return.
			while((line = lineNumberReader.readLine()) != null && ScriptRunner.getScriptRunningStatus() == true)
			{
				commandVectorIn.removeAllElements();
				if(ScriptRunner.getScriptRunningStatus() == false)
					return;

				LineSyntaxTreeBuilder.buildSyntaxTree(line, lineNumberReader, commandVectorIn);
				run(commandVectorIn, newSymbolHashtable);

			}

		}catch(IOException ioe)
		{
			System.out.println("Cannot read/write from the stream");
		}catch(Exception e)
		{
			// An error ends only the called script, after its message is printed, and the caller
			// goes on with its next line.
			System.out.println(e.getMessage());
		}
 
			
	}




}
