/*
 * Stand-in for the Siemens phone API's file class, which no registry serves. It does real file
 * I/O with java.io.RandomAccessFile on names relative to the phone's file folder, named by the
 * system property "phone.folder" (the working directory when unset).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	private static final Vector handles = new Vector();

	private static java.io.File inFolder(String name) {
		return new java.io.File(System.getProperty("phone.folder", "."), name);
	}

	private static RandomAccessFile handle(int fid) throws IOException {
		if (fid < 0 || fid >= handles.size() || handles.elementAt(fid) == null)
			throw new IOException("bad file handle " + fid);
		return (RandomAccessFile) handles.elementAt(fid);
	}

	/** Returns 0 or more when the file is there, less than 0 when not. */
	public static int exists(String name) {
		return inFolder(name).isFile() ? 0 : -1;
	}

	public static int spaceAvailable() {
		return (int) Math.min(inFolder(".").getUsableSpace(), Integer.MAX_VALUE);
	}

	/** Opens or creates the file for reading and writing at position 0; less than 0 on failure. */
	public synchronized int open(String name) throws IOException {
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(inFolder(name), "rw");
		} catch (IOException e) {
			return -1;
		}
		int fid = handles.indexOf(null);
		if (fid < 0) {
			fid = handles.size();
			handles.addElement(raf);
		} else {
			handles.setElementAt(raf, fid);
		}
		return fid;
	}

	public int length(int fid) throws IOException {
		return (int) handle(fid).length();
	}

	/** Returns the count of bytes read, less than len only at the end of the file. */
	public int read(int fid, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		int n;
		while (count < len && (n = handle(fid).read(buf, off + count, len - count)) > 0)
			count += n;
		return count;
	}

	public int write(int fid, byte[] buf, int off, int len) throws IOException {
		handle(fid).write(buf, off, len);
		return len;
	}

	public int seek(int fid, int pos) throws IOException {
		handle(fid).seek(pos);
		return pos;
	}

	public synchronized void close(int fid) throws IOException {
		handle(fid).close();
		handles.setElementAt(null, fid);
	}
}
