package unnamed;

/** A textual chunk of the file. */
public final class TextChunk
{
	/**
	 * Short fields cap chapter, offset and length at 32767.
	 */
	public short chapter;
	
	public short offset;

	public short length;

	public byte[] data;

	public TextChunk(short chap, short off, short len, byte[] bytes) {
		chapter = chap;
		offset = off;
		length = len;
		data = bytes;
	}

}
