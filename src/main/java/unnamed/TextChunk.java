package unnamed;

/** A glyph bitmap: advance width, height in rows, top row in the line and one byte per row. */
public final class TextChunk
{
	/**
	 * Short fields cap width, height and top at 32767.
	 */
	public short width;
	
	public short height;

	public short top;

	public byte[] data;

	public TextChunk(short width, short height, short top, byte[] data) {
		this.width = width;
		this.height = height;
		this.top = top;
		this.data = data;
	}

}
