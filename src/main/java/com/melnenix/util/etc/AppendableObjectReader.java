package com.melnenix.util.etc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Useful for reading sequences of serializable Objects, where new objects are
 * appended to the end of a file and it is not known how many Objects are in
 * the file ahead of reading it, nor is the entire file loaded into memory at
 * once. Pairs nicely with the {@link AppendableObjectWriter}.
 */
public class AppendableObjectReader
{
	private InputStream input;
	private int intSize = 4;
	byte[] mySizeBytes = new byte[intSize];

	public AppendableObjectReader(File in) throws IOException
	{
		input = new BufferedInputStream(new FileInputStream(in));
	}

	public Object readObject() throws IOException, ClassNotFoundException
	{
		Object theObject = null;
		// A negative size means the stream ended cleanly between records, so null is returned;
		// getSize never returns a negative value otherwise.
		int size = getSize();

		if (size >= 0) {
			// TODO: use a shared static byte[]?
			byte[] theObjectBytes = new byte[size];

			// keep reading until the whole object is off the stream
			int readBytes = 0;
			// A single read may return fewer bytes than asked, so keep reading until the whole
			// record is in; end of stream partway means the record is truncated.
			while (readBytes != size) {
				int lastRead = input.read(theObjectBytes, readBytes, size - readBytes);
				if (lastRead == -1) {
					throw new IOException("Stream Corrupted.");
				}
				readBytes += lastRead;
			}

			ByteArrayInputStream bytes = new ByteArrayInputStream(theObjectBytes);
			// Each record was written by its own ObjectOutputStream with its own stream header, so
			// each needs a fresh ObjectInputStream.
			ObjectInputStream objectReader = new ObjectInputStream(bytes);
			theObject = objectReader.readObject();

			bytes.close();
			objectReader.close();
		}

		return theObject;
	}

	public void close() throws IOException
	{
		input.close();
	}

	private int getSize() throws IOException
	{
		ByteArrayInputStream inBytes = null;
		DataInputStream in = null;

		try {
			// Each record starts with '<', then a 4-byte size, then '>'. End of stream is accepted
			// only here, before a record starts.
			int firstByte = input.read();

			if (firstByte == -1) {
				return -1;
			}
			else if ('<' != firstByte) {
				throw new IOException("Stream Corrupted.");
			}

			int readBytes = 0;
			int lastRead = 0;
			while (readBytes != intSize) {
				lastRead = input.read(mySizeBytes, readBytes,
						intSize - readBytes);
				if (lastRead == -1) {
					throw new IOException("Stream Corrupted.");
				}
				readBytes += lastRead;
			}

			if ('>' != input.read()) {
				throw new IOException("Stream Corrupted.");
			}

			inBytes = new ByteArrayInputStream(mySizeBytes);
			in = new DataInputStream(inBytes);

			// DataInputStream reads big-endian, matching RandomAccessFile.writeInt; bytes 00 00 01
			// 00 give 256.
			int objectSize = in.readInt();

			// Zero and negative sizes are rejected, so -1 stays the only end-of-stream signal.
			if (objectSize <= 0) {
				throw new IOException("Stream Corrupted.");
			}

			return objectSize;
		}
		catch (IOException ioe) {
			throw ioe;
		}
		finally {
			// try to close the streams, for good measure
			if (inBytes != null) {
				inBytes.close();
			}

			if (in != null) {
				in.close();
			}
		}
	}
}
