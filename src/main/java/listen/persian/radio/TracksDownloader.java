/*
 * Posts an XML body to a URL with a SOAPAction header off the main thread and returns the whole
 * reply as text, or null on any exception, including an error HTTP status, since getInputStream
 * throws for that.
 */
package listen.persian.radio;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class TracksDownloader extends AsyncTask<String, Void, String> {

	// params: url, soapAction, envelope; returns the body of the answer
	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0])
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", params[1]);

			OutputStream out = connection.getOutputStream();
			out.write(params[2].getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty body makes next() throw, which also ends in null.
			String response = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
