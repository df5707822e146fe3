/*
 * Routes debug messages to Android's debug log behind a constant switch, so each Log call does
 * nothing while DEBUGGING is false.
 */
package com.aldelor.app.Logging;

public class W3_Log
{	
    private static final boolean DEBUGGING=false;
	
	
    public static void Log (String tag, String string)
    {
        if(DEBUGGING)
        {
            android.util.Log.d(tag, string);
        }
    }    

	public static void Log(String string)
	{
		if(DEBUGGING)
		{
			// Uses the two-argument overload with the fixed tag "Worms".
			Log("Worms", string);
		}
	}

 	public static boolean IsEnabled ()
    {
    	return  DEBUGGING;
    }
}
