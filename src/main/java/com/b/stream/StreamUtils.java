/*
 * Static helper that reads up to length bytes into a buffer, looping until that count is reached
 * or the stream ends.
 */
package com.b.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	
	static
	{
		new OutputStream()
		{
			@Override
			public final void write(int b) throws IOException
			{
				// Idle method
			}
		};
	}
	
	private StreamUtils()
	{
	}
	
	public static int readFully(InputStream in, byte[] buffer, int length) throws IOException
	{
		int count = 0;
		
		while (count < length)
		{
			int n = in.read(buffer, count == -1 ? 0 : count, length - count);
			if (n == -1)
				break;
			
			count += n;
		}
		
		// Returns -1 only when nothing was read, including when length is 0. A partial read before
		// end of stream reports its byte count.
		if (count > 0)
			return count;
		return -1;
	}

}
