/*
 * Downloads text from a URL on a background thread and returns the first link found in it.
 * doInBackground reads the text line by line, keeps the first line containing "http" from that
 * point onward, and stops. The result is an empty string when no line matches or when the
 * connection or read fails.
 */
package dalnonix.rmorocco.library;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class LinkFetchTask extends AsyncTask<Void, Void, String> {
    private String sourceUrl;
    private StringBuilder result;


    public LinkFetchTask(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {
        BufferedReader reader = null;
        try {
            URL url = new URL(sourceUrl);
            URLConnection connection = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inLine = "";
            result = new StringBuilder();
            // Keep only the first line that contains a link, starting at the link
            while ((inLine = reader.readLine()) != null) {
                if (inLine.contains("http")) {
                    inLine = inLine.substring(inLine.indexOf("http"));
                    result.append(inLine);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // result stays null if the failure happens before it is created, for example with a
        // malformed URL or a failed connection, so the empty string is returned in that case.
        return result == null ? "" : result.toString();
    }
}
