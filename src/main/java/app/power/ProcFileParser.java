/*
 * Scans a text stat file line by line for a "name: number" entry and returns the number as a Long.
 * A nonzero value under positiveKey is returned as it stands, while the value under key is forced
 * negative.
 */
package app.power;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFileParser {
    private static final String TAG = "ProcFileParser";

    public static Long readValue(File statFile, String key, String positiveKey) {
        BufferedReader bfReader = null;
        FileReader fileReader = null;
        Long value = null;

        try {
            fileReader = new FileReader(statFile);
            bfReader = new BufferedReader(fileReader);

            String line = bfReader.readLine();
            String neededInfo = null;
            String keyToFind = positiveKey + ": ";
            String altKeyToFind = key + ": ";

            // Find the line containing the information we need.
            while (line != null) {
                // A zero under positiveKey does not end the search, so a later line can still
                // supply a nonzero value or a key value. If none does, the zero is returned.
                if (line.contains(positiveKey)) {
                    int start = line.indexOf(keyToFind) + keyToFind.length();
                    neededInfo = line.substring(start);
                    try {
                        value = Long.parseLong(neededInfo);

                        if (value != 0) {
                            return value;
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                if (line.contains(key)) {
                    int start = line.indexOf(altKeyToFind) + altKeyToFind.length();
                    neededInfo = line.substring(start);
                    try {
                        value = Long.parseLong(neededInfo);
                        // Any key value is forced to be non-positive: for example, 250 and -250
                        // both become -250.
                        value = Math.abs(value)*-1;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    // The first key line ends the search even if its number fails to parse. Value
                    // then keeps whatever an earlier positiveKey line left, or null.
                    return value;

                }

                line = bfReader.readLine();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {

            if (bfReader != null) {
                try {
                    bfReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an exception, or when the file ends without a nonzero positiveKey value or
        // a key line. The result is null unless a positiveKey line parsed to 0.
        return value;
    }
}
