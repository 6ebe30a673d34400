/*
 * Reads the first line of a file as a whole number and returns it as a Long, dividing it by 1000
 * when its magnitude is above 10000 or when the caller forces the division. The result is null
 * when the file cannot be opened or read, is empty, or its first line is not a valid number.
 */
package app.power;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OneLineReader {

	private static final String TAG = OneLineReader.class.getSimpleName();

	public static Long getValue(File file, boolean forceDivide) {
		FileInputStream is = null;
		InputStreamReader sr = null;
		BufferedReader reader = null;
		String line = null;
		Long res = null;
		try {
			is = new FileInputStream(file);
			sr = new InputStreamReader(is);
			reader = new BufferedReader(sr);
			line = reader.readLine();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();

		} finally {
			// The closes run whether or not reading succeeded, and each has its own try so that
			// one failed close does not skip the others.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sr != null) {
				try {
					sr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (line != null) {
			try {
				res = Long.parseLong(line);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
			// Integer division truncates toward zero: 1500000 becomes 1500, while 8000 stays 8000
			// unless forceDivide is set, in which case it becomes 8.
			if (res != null && (Math.abs(res) > 10000 || forceDivide)) {
				res = res / 1000;
			}
		}
		return res;
	}

}
