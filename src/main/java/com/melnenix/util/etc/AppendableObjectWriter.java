package com.melnenix.util.etc;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Useful for writing sequences of Objects that will be read back in 1-by-1
 * by calls to the {@link AppendableObjectReader#readObject()} method. 
 * This is useful for cases as when the total number of objects to be 
 * written to an OutputStream not known ahead of time the objects are quite large.
 */
public class AppendableObjectWriter
{
	private static final String FILE_MODE = "rwd";
	private static final int INT_SIZE = 4;

	private RandomAccessFile output;

	public AppendableObjectWriter(File out) throws IOException
	{
		// In "rwd" mode each update to the file content is written synchronously to the storage
		// device.
		output = new RandomAccessFile(out, FILE_MODE);
	}

	public void writeObject(Object o) throws IOException
	{
		// A new record always starts at the current end of the file; earlier records are never
		// rewritten.
		long sizePos = output.length();
		// room for the size int plus the '<' and '>' markers around it
		long dataStart = sizePos + INT_SIZE + 2;
		// Leave 6 bytes for the header, since the size is known only after serializing. For an
		// empty file the header takes bytes 0 to 5 and the data starts at 6.
		output.seek(dataStart);

		ObjectOutputStream objectWriter = new ObjectOutputStream(new DirectToFileOutputStream(output));
		objectWriter.writeObject(o);
		// The wrapper does not override close, so closing the ObjectOutputStream leaves the
		// RandomAccessFile open.
		objectWriter.close();

		output.seek(sizePos);
		output.write('<');
		// The size is stored as a 4-byte int and counts only the serialized bytes, not the header.
		output.writeInt((int) (output.length() - dataStart));
		output.write('>');
	}

	public void close() throws IOException
	{
		output.close();
	}

	/*
	 * a simple OutputStream wrapper for the RandomAccessFile so I can
	 * get direct access to the file size and keep the file handler open
	 * the entire time, saving many resources over opening and closing
	 * the file handler for each writeObject()
	 */
	private static class DirectToFileOutputStream extends OutputStream
	{
		RandomAccessFile output;

		DirectToFileOutputStream(RandomAccessFile out)
		{
			output = out;
		}

		public void write(int b) throws IOException
		{
			output.write(b);
		}

		public void write(byte[] b) throws IOException
		{
			output.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			output.write(b, off, len);
		}
	}
}
