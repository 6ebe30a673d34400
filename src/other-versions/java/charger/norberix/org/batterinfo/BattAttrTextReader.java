/*
 * Scans a text file line by line for "key: value" entries and returns one parsed value as a Long,
 * or null when no line yields one or the file cannot be read. Any exception while reading is
 * logged, and both readers are closed in the finally block.
 */
package charger.norberix.org.batterinfo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BattAttrTextReader {
	private static final String TAG = BattAttrTextReader.class.getName();


	/**
	 * Reads "key: value" lines. A non-zero value for key1 is returned as is,
	 * a value for key0 is returned as a negative number.
	 */
	public static Long getValue(File file, String key0, String key1) {

		FileReader fr = null;
		BufferedReader br = null;


		Long value = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String valuestr;

			for (String line = br.readLine(); line != null; line = br
					.readLine()) {

				// A zero for key1 is kept but does not stop the scan, so a later non-zero key1 or
				// any key0 line can replace it.
				if (line.contains(key1)) {
					valuestr = line.substring(line.indexOf(key1 + ": ")
							+ (key1 + ": ").length());

					try {
						value = Long.parseLong(valuestr);
						if (value != 0L) {
							break;
						}
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

				if (line.contains(key0)) {
					valuestr = line.substring(line.indexOf(key0 + ": ")
							+ (key0 + ": ").length());
					try {

						// The sign in the file is ignored: "250" and "-250" both give -250.
						value = Math.abs(Long.parseLong(valuestr)) * -1;

						break;
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage(), e);
						// A key0 line that fails to parse still ends the scan, leaving any earlier
						// key1 value or null.
						break;
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fr != null)
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

		}

		return value;
	}

}
