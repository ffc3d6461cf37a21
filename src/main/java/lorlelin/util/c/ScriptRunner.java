/*
 * Runs one script at a time on a background thread started by the constructor. The thread checks
 * every 200 ms until startProcess has opened a file and set the running flag. Each line is parsed
 * by LineSyntaxTreeBuilder and executed by ScriptInterpreter with this runner's symbol table.
 * Running status, the pending device response and the listener are static, so the parser, the
 * interpreter and the host share them, and each new runner replaces the listener for all of them.
 */
package lorlelin.util.c;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Responsbile for interpretting the script
 *  
 */
public class ScriptRunner implements Runnable
{
	Hashtable symbolHashtable;
	Vector commandVector = new Vector();

	LineNumberReader lineNumberReader;
	/**
	 * null means no answer yet. The host sets a value through setStatementResponse or
	 * setStatementConfirmation after runStatement.
	 */
	private static String response = null;
	private boolean keepRunning;
	private static boolean runStatus;
	private static ScriptListener scriptListener = null;
	public static String pathName = "C:\\senvid\\script\\";
	

	public ScriptRunner(ScriptListener listener)
	{
		super();
		symbolHashtable = new Hashtable();
		scriptListener = listener;
		keepRunning = true;
		runStatus = false;
		Thread t  = new Thread(this);
		t.start();
		
	}

	/*
	 * Opens the given script and flags it for execution by the worker thread.
	 * Returns false if a script is already running.
	 */
	public boolean startProcess(String scriptName)
	{
		if(runStatus == true)
			return false;

		commandVector.removeAllElements();
		symbolHashtable.clear();

		try
		{
			lineNumberReader = new LineNumberReader(new FileReader(scriptName));
		}catch(FileNotFoundException fnfe)
		{
			System.out.println("Script : " + scriptName + " not found.");
			return false;
		}

		// The flag is set only after the reader exists, because the worker thread starts reading
		// as soon as it sees the flag true.
		runStatus = true;
		return runStatus;

	}

	public static boolean getScriptRunningStatus()
	{
		return runStatus;
	}

	public static void cancelProcess()
	{

		runStatus = false;
	}
	
	public void terminate()
	{
		cancelProcess();
		keepRunning = false;				
	}

	public void run()
	{

		while(keepRunning == true)
		{
			if(runStatus == true)
			{
				try
				{
			
					scriptListener.scriptEvent(ScriptListener.EVENT_START_EXECUTION);

					String line;

					while((line = lineNumberReader.readLine()) != null && runStatus == true)
					{
						commandVector.removeAllElements();
						LineSyntaxTreeBuilder.buildSyntaxTree(line, lineNumberReader, commandVector);
				
						// Parsing a for without next cancels the run, so the flag is checked again
						// before executing.
						if(runStatus == false)
							break;

						// Interpret the command.
						ScriptInterpreter.run(commandVector, symbolHashtable);

					}

					scriptListener.scriptEvent(ScriptListener.EVENT_END_EXECUTION);
					
				}catch(IOException ioe)
				{
					System.out.println("Cannot read/write from the stream");
				}catch(Exception e)
				{
					e.printStackTrace();
					System.out.println(e.getMessage());
				}
				// The flag is cleared whether the script ended, was cancelled or failed, so
				// startProcess accepts the next script.
				runStatus = false;
			}

			try
			{
				Thread.currentThread().sleep(200);
			}catch(Exception e){}
		}
	}

	public static void raiseEvent(int event)
	{
		scriptListener.scriptEvent(event);
	}

	public static void setStatementResponse(String responseL)
	{
		response = responseL;
	}

	public static void setStatementConfirmation()
	{
		// An empty string ends r_scpi's wait without any data.
		response = "";
	}

	public static void setResponseNull()
	{
		response = null;
	}

	public static String getResponse()
	{
		return response;

	}


	public static void displayMessage(String command)
	{
		scriptListener.displayMessage(command);
	}

	public static void displayError(String command)
	{
		scriptListener.scriptEvent(ScriptListener.EVENT_ERROR_STATEMENT);
		scriptListener.displayError(command);

	}

	public static void runStatement(String command)
	{
		scriptListener.runStatement(command);
	}



}
