/*
 * Appends timestamped log lines either to a Log.txt file in the app's folder under external
 * storage or to one in-memory StringBuilder. All methods are static synchronized, so calls from
 * different threads run one at a time and their lines do not interleave.
 */
package com.dordavio.quicksimplegallery.classes;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	public static StringBuilder mLoggerStringBuilder;
    public static boolean mLogFoldersCreated = false;
	public static boolean mLogToFile = true;

	synchronized public static void writeToFileLog(String text)
	{
		FileWriter writer = null;
		try {
            // The folder is created at most once per process, because the flag stays true after
            // the first attempt.
            if (mLogFoldersCreated == false) {
                // make the sure the folders exist before writing to the log file
                new File(Environment.getExternalStorageDirectory() + "/Android/data/" + AppVersionsManager.getPackageName() + "/").mkdirs();
                mLogFoldersCreated = true;
            }

			// The second argument opens the file in append mode, so earlier log lines are kept.
			writer = new FileWriter(Environment.getExternalStorageDirectory() + "/Android/data/" + AppVersionsManager.getPackageName() + "/Log.txt", true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the file could not be opened, the message is dropped.
		if (writer == null)
			return;

		try {
			// Each line is a space, the time in epoch milliseconds, a space, the text and a
			// newline, for example " 1700000000000 loaded\n".
			writer.write(" " + System.currentTimeMillis() + " " + text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized public static void writeToLog(String text)
	{
	}

    synchronized static public void writeToStringBuilderLog(String text)
    {
        if (mLoggerStringBuilder == null)
        {
            // Created on first use with room for 100000 characters. It grows past that as needed
            // and is never cleared here.
            mLoggerStringBuilder = new StringBuilder(100000);
        }

        if (mLoggerStringBuilder != null) {
            mLoggerStringBuilder.append(" " + System.currentTimeMillis() + " " + text + "\n");
        }
    }
}
