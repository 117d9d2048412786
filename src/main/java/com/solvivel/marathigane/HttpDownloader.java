/*
 * One blocking static call makes the request, checks the status and MIME type, streams the body
 * into a temporary file while reporting progress, and renames that file into place. The
 * ProgressListener sets how often progress is reported and can cancel; a cancel returns normally
 * with no file written.
 */
package com.solvivel.marathigane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. The body goes to file + ".part" first and takes the
 * file's name only once it is complete, so a failed or cancelled download leaves no file behind.
 */
final class HttpDownloader
{
	interface ProgressListener
	{
		/** Bytes between two onProgress calls. */
		int getUpdateThreshold();
		
		/** Returns true to cancel the download. */
		boolean onProgress(long bytesDownloaded);
		
		/** The length the server announced, 0 when unknown. */
		void setTotalBytes(long totalBytes);
	}
	
	private HttpDownloader()
	{
	}
	
	static void download(String from, File file, String accept, Collection<String> unacceptable, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try
		{
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200 fails with an IOException, including a redirect the
			// connection did not follow.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			String type = connection.getContentType();
			// Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
			// "audio/mpeg".
			String mimeType = (type != null) ? type.split(";")[0].trim() : "";
			if ((unacceptable != null) && unacceptable.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + from);
			// getContentLength returns -1 when the length is unknown; max turns that into 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			
			File temp = new File(file.getPath() + ".part");
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				int count;
				while (!cancelled && ((count = in.read(buffer)) >= 0))
				{
					out.write(buffer, 0, count);
					done += count;
					// Example: with threshold 10000 and full 8192-byte reads, progress is reported
					// at 16384 and then at 32768, since each report needs 10000 new bytes.
					if (done - reported >= listener.getUpdateThreshold())
					{
						reported = done;
						cancelled = listener.onProgress(done);
					}
				}
				// The last bytes are reported too, so a cancel during the last stretch still counts.
				if (!cancelled && (reported < done))
					cancelled = listener.onProgress(done);
			}
			catch (IOException e)
			{
				// The partial file is removed before the error is rethrown, so a failed read
				// leaves nothing behind.
				temp.delete();
				throw e;
			}
			// A cancel is not an error: the partial file is removed and the method returns
			// normally, so callers must note the cancel themselves.
			if (cancelled)
				temp.delete();
			else if (!temp.renameTo(file))
			{
				temp.delete();
				throw new IOException("Unable to write " + file);
			}
		}
		finally
		{
			// Runs on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}
}
