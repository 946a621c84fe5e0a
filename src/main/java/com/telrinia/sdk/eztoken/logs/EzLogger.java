/*
 * Appends timestamped lines to one log file, eztokensdklogs/EzTokenSDK_logs.txt, under the app's
 * files directory; getLogFile resolves the same path so callers can read it. The singleton keeps
 * the first Context it receives.
 */
package com.telrinia.sdk.eztoken.logs;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EzLogger {

	private static EzLogger instance;
	public static boolean enabled = true;

	private Context context;

	/**
	 * 7 days in milliseconds: 1000*60*60*24*7 = 604,800,000, within int range before widening to
	 * long.
	 */
	private long retentionMillis = (1000 * 60 * 60 * 24 * 7); // 1 week

	public static EzLogger getInstance(Context context) {
		if(instance == null) {
			instance = new EzLogger();
			instance.context = context;
		}
		return instance;
	}

	public void log(String message) {
		// Messages that are null, empty or contain the text "null" anywhere are dropped silently.
		if(message== null 
				|| message.length() <= 0 || message.indexOf("null") >= 0 ) {
			return;
		}
		
		Date date = new Date();

		File path = context.getFilesDir();
		FileWriter writer = null;
		try {
			File dir = new File(path, "eztokensdklogs");
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			File logFile = new File(dir, "EzTokenSDK_logs.txt");
			// A new file first gets its creation time, in epoch milliseconds, on a line of its
			// own.
			if (!logFile.exists()) {
				writer = new FileWriter(logFile, true);
				writer.write(Long.toString(date.getTime()) + "\n");
			} else {
				writer = new FileWriter(logFile, true);
			}
			// Day name, then day/month/year-hour:minute:second.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MMM/yyyy-HH:mm:ss");
			StringBuffer log = new StringBuffer();
			log.append("[");
			log.append("EzTokenSDK");
			log.append("]:\t");
			log.append(sdf.format(date));
			log.append(": ");
			log.append(message);
			writer.write((log.toString()) + "\n");
			writer.flush();
			System.out.println(log.toString());
		} catch (IOException ie) {

		} finally {
			// I/O errors are swallowed, so logging never throws to its caller.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ie) {
				}
			}
		}
	}

	/**
	 * The returned file may not exist yet if nothing has been logged.
	 */
	public File getLogFile() {
		File path = context.getFilesDir();
		try {
			File dir = new File(path, "eztokensdklogs");
			if (!dir.exists()) {
				dir.mkdir();
			}
			return new File(dir, "EzTokenSDK_logs.txt");
		} catch (Exception exIO) {
		}
		return null;
	}
}
