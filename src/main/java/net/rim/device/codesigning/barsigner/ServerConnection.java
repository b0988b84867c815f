package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * An abstraction of the communication with a signature server. Provides methods
 * to send content and read a server response.
 */
public class ServerConnection {

	/**
	 * Manual edit warning to be written to properties files.
	 */
	public static final String MANUAL_EDIT_WARNING = "Do not edit manually.  Generated automatically by RIM tools.";

	/** Whether to produce verbose output */
	private boolean verbose;

	/** Connection to the server **/
	private HttpURLConnection connection;

	/** Data stream sent to the server **/
	private OutputStream outputStream;

	/** Data stream received from the server **/
	private InputStream inputStream;

	/**
	 * Constructor
	 * 
	 * @param aUrl
	 *            The URL to open the connection.
	 * @throws IOException
	 *             If there's a problem opening the connection.
	 */
	public ServerConnection(URL aUrl) throws IOException {
		this(false, aUrl);
	}

	/**
	 * Constructor
	 * 
	 * @param aVerbose
	 *            Produce verbose output for debugging
	 * @param aUrl
	 *            The URL to open the connection.
	 * @throws IOException
	 *             If there's a problem opening the connection.
	 */
	public ServerConnection(boolean aVerbose, URL aUrl) throws IOException {
		verbose = aVerbose;

		if (verbose) {
			System.out.println(Messages.getString("ServerInteraction.1") + aUrl.toString()); //$NON-NLS-1$
		}

		URLConnection urlConnection = aUrl.openConnection();

		if ((urlConnection != null) && (urlConnection instanceof HttpURLConnection)) {
			connection = (HttpURLConnection) urlConnection;
		} else {
			throw new IOException();
		}
	}

	/**
	 * Posts parameter values to the signature server
	 * 
	 * @param aProperties
	 *            The properties to send to the server by POST request
	 * @return true once the data has been sent
	 * @throws IOException
	 *             If there's a problem sending the data
	 */
	public boolean sendRequest(Properties aProperties) throws IOException {
		if (verbose) {
			System.out.println(Messages.getString("ServerInteraction.2")); //$NON-NLS-1$
		}

		final int CONNECTION_RETRY_COUNT = 5;
		for (int i = 0; i < CONNECTION_RETRY_COUNT; ++i) {
			try {
				// write properties object to a byte array
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				aProperties.store(buffer, MANUAL_EDIT_WARNING);

				byte[] bytes = buffer.toByteArray();

				// Write the data to the server
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				outputStream = connection.getOutputStream();
				outputStream.write(bytes);
				connection.connect();
				return true;
			} catch (ConnectException e) {
				// A connection whose connect failed can't be set up again: retry with a new one
				connection = (HttpURLConnection) connection.getURL().openConnection();
				try {
					// Try to wait a bit before retrying
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					// Do nothing
				}
			}
		}
		throw new IllegalStateException(Messages.getString("ServerInteraction.4")); //$NON-NLS-1$
	}

	/**
	 * Parses the response from the signature server into a Properties object.
	 * 
	 * @return The properties returned by the server
	 * @throws IOException
	 *             I/O errors reading from the server response
	 */
	public Properties readResponse() throws IOException {
		final int CONNECTION_RETRY_COUNT = 5;
		for (int i = 0; i < CONNECTION_RETRY_COUNT; ++i) {
			try {
				// Open a stream to receive server response
				inputStream = connection.getInputStream();

				int responseCode = connection.getResponseCode();

				if (responseCode == 200) {
					// read the return properties and do what they say
					Properties properties = new Properties();
					properties.load(inputStream);
					connection.disconnect();
					return properties;
				} else {
					connection.disconnect();
					throw new IOException();
				}
			} catch (FileNotFoundException e) {
				// We got a response code other than 200 when we tried to
				// call getInputStream(), so just fall through to throw an
				// exception.
				throw new IOException();
			} catch (ConnectException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					// Do nothing
				}
			} catch (SocketException | ProtocolException e) {
				// ProtocolException: a proxy that keeps refusing the credentials
				throw new IllegalStateException(Messages.getString("ServerInteraction.4")); //$NON-NLS-1$
			}
		}
		throw new IllegalStateException(Messages.getString("ServerInteraction.4")); //$NON-NLS-1$
	}

	/**
	 * Closes the input and output streams.
	 * 
	 * @throws IOException
	 *             If there's a problem closing the streams.
	 */
	public void close() throws IOException {
		inputStream.close();
		outputStream.close();
	}

	/**
	 * Currently does nothing.
	 */
	public void flush() throws IOException {
	}

	/**
	 * Currently does nothing.
	 */
	public void release() throws IOException {
	}
}
