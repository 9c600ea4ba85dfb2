/*
 * Opens input either from an HTTP connection or from a local file named by a URI, chosen by
 * whether the URL starts with "http" in any case. The constructor sets up the request, including
 * any POST body, and getStream then opens and caches a single stream. getResponseCode and
 * getHeaderDate return 0 for files. close releases the stream, if one was opened, and the
 * connection.
 */
package app.route;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class StreamSource {
	private HttpURLConnection connection;
	private File file;
	private InputStream stream;

	private StreamSource() {
		this.stream = null;
	}

	public StreamSource(String url, String json_body, boolean ajax,
			boolean data_changing) throws IOException {
		this.stream = null;
		if (url.toLowerCase().startsWith("http")) {
			// Without ajax a non-empty body is sent as the query string of a GET.
			if ((!ajax) && (json_body != null) && (json_body.length() > 0)) {
				url += '?' + json_body;
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			// The no-cache header is sent only when data_changing is false.
			if (data_changing == false) {
				con.setRequestProperty("Cache-Control", "no-cache");
			}
			if (ajax) {
				OutputStream os;
				if ((json_body != null) && (json_body.length() > 0)) {
					con.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				}
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				os = con.getOutputStream();
				if (json_body != null) {
					// The body is encoded with the platform default charset and the output stream
					// is closed before any response is read.
					os.write(json_body.getBytes());
				}
				os.close();
			}
			this.connection = con;
			this.file = null;
		} else
			try {
				// File(URI) throws IllegalArgumentException, not IOException, for a URI that is
				// not an absolute file URI.
				this.file = new File(new URI(url));
				this.connection = null;
			} catch (URISyntaxException e) {
				throw new IOException("Can't create URI");
			}
	}

	/**
	 * The first call opens the stream; later calls return that same stream.
	 */
	public final InputStream getStream() throws IOException {
		if (this.stream == null) {
			this.stream = (this.isConnected()) ? this.connection
					.getInputStream() : new FileInputStream(this.file);
		}
		return this.stream;
	}

	public final int getResponseCode() throws IOException {
		if (this.isConnected()) {
			return this.connection.getResponseCode();
		}
		return 0;
	}

	public final long getHeaderDate(String key) throws IOException {
		if (this.isConnected()) {
			// Long.MAX_VALUE means the header is missing or unparsable.
			return this.connection.getHeaderFieldDate(key, Long.MAX_VALUE);
		}
		return 0;
	}

	public final boolean isConnected() {
		if (this.connection != null) {
			return true;
		}
		return false;
	}

	public final void close() throws IOException {
		if (this.stream != null) {
			this.stream.close();
		}
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}
}
