/*
 * Runs one HTTP request for native code, optionally streaming a local file as the request body and
 * saving the response body to another local file. DoNetworkCall opens the connection, uploads,
 * asks native code whether to go on, reads the status and optional error-code header, then
 * downloads. While copying, it calls native_callback with a progress code and byte counts. A
 * nonzero return from native_callback stops the transfer. Every outcome, including failures, comes
 * back as a DraretraHTTPResponse whose status code and exception text describe what happened.
 */
package com.draretra.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// HTTP transfer helper used by native code; progress is reported back through native_callback.
public class DraretraUtils
{
	/**
	 * Each call site treats a nonzero return as a request to stop the transfer.
	 */
	static native int native_callback(long callback, int what, long done, long total);

	/**
	 * Prints the full trace into an in-memory buffer and decodes it with the platform default
	 * charset.
	 */
	public static String exceptionStacktraceToString(Exception e)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		e.printStackTrace(ps);
		ps.close();
		return os.toString();
	}

	public static DraretraHTTPResponse DoNetworkCall
	(
		String url_,
		String method,
		String pwd,
		String filter_base,
		String filename_post,
		String filename_get,
		long callback
	)
	{
                DraretraHTTPResponse retvalue = new DraretraHTTPResponse();
		retvalue.setJavaExceptionString(null);

                // This is a process-wide system property, so it also affects other connections
                // made after this call.
                System.setProperty("http.keepAlive", "false");

		URL url = null;
		try {
			url = new URL(url_);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL returns before any connection is opened, so the finally block has
			// nothing to disconnect.
			retvalue.setJavaExceptionString(exceptionStacktraceToString(e));
			retvalue.setStatusCode(0x100);
			return retvalue;
		}

		HttpURLConnection conn = null;
		try {
                final int buf_size = 3000;
                // With 3000-byte reads, reports fire after 3000 bytes, then at the first read
                // reaching 8000 (9000), then 16000 (18000), and so on.
                long announce_progress_each = 8000L; // bytes

		byte [] buf = new byte [buf_size];

		conn = (HttpURLConnection) url.openConnection();

		if (pwd != null)
			conn.addRequestProperty("X-Draretra-Password", pwd);

		if (filter_base != null)
			conn.addRequestProperty("X-Draretra-Filter-Base", filter_base);

		conn.setRequestProperty("Connection", "close");
		// Asking for an uncompressed body keeps getContentLength in step with the bytes actually
		// written to the output file.
		conn.setRequestProperty("Accept-Encoding", "identity");

		conn.setRequestMethod(method);
		if (filename_get != null)
			conn.setDoInput(true);

		boolean abort = false;

		if (filename_post != null) {
			File f_in = new File(filename_post);
			// A missing upload file is created empty, so its length of 0 sends an empty body.
			f_in.createNewFile();
			conn.setDoOutput(true);
			long total_length = f_in.length();
			// Fixed-length mode streams without buffering the whole body, and exactly total_length
			// bytes must be written.
			conn.setFixedLengthStreamingMode(total_length);
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(f_in));

			BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());

			long total_done = 0;
			long next_progress = 0;
			if (callback != 0) {
				if (0 != native_callback(callback, 2, 0, total_length)) {
					abort = true;
				}
			}
			while (!abort) {
				int count = in.read(buf, 0, buf.length);
				if (count < 0)
					break;
				out.write(buf, 0, count);
				total_done += count;
				if (total_done >= next_progress) {
					if (callback != 0) {
						if (0 != native_callback(callback, 2, total_done, total_length)) {
							abort = true;
							break;
						}
					}
					next_progress += announce_progress_each;
					// With a total of 10000, the target 16000 is capped to 10000, so the final
					// read still triggers a report at 100%. An unknown length of -1 caps it to -1,
					// so every later read reports.
					if (next_progress > total_length) {
						// don't go over 100%
						next_progress = total_length;
					}
				}
			}
			// an aborted transfer closes the file; disconnect closes the connection
			if (abort)
			{
				in.close();
				return retvalue;
			}
			out.flush();
			out.close();
			in.close();
		}

		if (callback != 0) {
			// This check runs after any upload and before the response is read, so native code can
			// stop the request at this point.
			if (0 != native_callback(callback, 3, 0, 0)) {
				abort = true;
			}
		}

		// Returning here still runs the finally block, which disconnects.
		if (abort)
		{
			return retvalue;
		}

                int status_code = conn.getResponseCode();
                retvalue.setStatusCode(status_code);

                // errorCode is set only when the header exists; a value that is not an integer
                // becomes 0.
                if (conn.getHeaderFields()
                        .containsKey("X-Draretra-Error-Code"))
                {
                        retvalue.setErrorCode(conn
				.getHeaderFieldInt("X-Draretra-Error-Code", 0)
			);
                }

		if (filename_get != null) {
			File f_out = new File(filename_get);
			f_out.createNewFile();

			// The int result is widened, so an unknown length stays -1.
			long total_length = conn.getContentLength();

			// A zero length leaves the output file empty; a missing one (-1, chunked) reads to the end.
			if (total_length != 0) {
				long total_done = 0;
				long next_progress = 0;

				BufferedInputStream in;
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f_out));

				// Any other status is read from the error stream.
				if (status_code >= 200 && status_code < 400)
					in = new BufferedInputStream(new DoneHandlerInputStream(conn.getInputStream()));
				else
					in = new BufferedInputStream(new DoneHandlerInputStream(conn.getErrorStream()));

				if (callback != 0) {
					if (0 != native_callback(callback, 4, 0, total_length)) {
						abort = true;
					}
				}

				while (!abort) {
					int count = in.read(buf, 0, buf.length);
					if (count < 0)
						break;
					out.write(buf, 0, count);
					total_done += count;
					if (total_done >= next_progress) {
						if (callback != 0) {
							if (0 != native_callback(callback, 4, total_done, total_length)) {
								abort = true;
								break;
							}
						}
						next_progress += announce_progress_each;
						if (next_progress > total_length) {
							// don't go over 100%
							next_progress = total_length;
						}
					}
				}
				// an aborted transfer closes the file; disconnect closes the connection
				if (abort)
				{
					out.close();
					return retvalue;
				}
				out.flush();
				out.close();
				in.close();
			}
		}
	} catch (ConnectException e) {
                // This catch must stay ahead of the IOException catch because ConnectException is
                // a subclass of it.
                retvalue.setStatusCode(456);
		e.printStackTrace();
		retvalue.setJavaExceptionString(exceptionStacktraceToString(e));
        } catch (IOException e) {
                e.printStackTrace();

                // The 401 branch leaves the exception text null, unlike the general failure branch
                // below.
                if (e.getMessage() != null && e.getMessage().contains("authentication challenge"))
                {
                    // reported as 401: unauthorized
                    retvalue.setStatusCode(401);
                } else {
                    retvalue.setStatusCode(1); // general failure value
                    e.printStackTrace();
                    retvalue.setJavaExceptionString(exceptionStacktraceToString(e));
                }

        } catch (Exception e) {
                retvalue.setStatusCode(1); // general failure value
		e.printStackTrace();
		retvalue.setJavaExceptionString(exceptionStacktraceToString(e));
	} finally {
		if (conn != null)
			conn.disconnect();
	}
	return retvalue;
    }

    // stream that reports end of data once and keeps reporting it afterwards without reading again
    static final class DoneHandlerInputStream extends FilterInputStream
    {
        public DoneHandlerInputStream(InputStream in)
        {
            super(in);
            done = false;
        }

        private boolean done;

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // A null buffer is treated as end of data rather than passed on, and it also marks the
            // stream done.
            if (!done && buffer != null) {
                int result = super.read(buffer,byteOffset,byteCount);
                if (result != -1)
                    return result;
            }
            done = true;
            return -1;
        }

    }
}
