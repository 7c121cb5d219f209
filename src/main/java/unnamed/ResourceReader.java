/*
 * Reads a packed resource: a count, then that many chunk sizes, then the chunks in order, with
 * each byte XORed with the key given to open. chunkIndex tracks the next chunk, so readChunk and
 * skipChunks must follow file order after open, and close ends the read.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceReader {

	public DataInputStream input;
	public int[] chunkSizes;
	public byte key;
	public int chunkIndex;

	public ResourceReader() {
		this.key = 0;
	}

	public final void open(String name, byte key) {
		this.key = key;
		this.chunkIndex = 0;
		try {
			this.input = new DataInputStream(this.getClass().getResourceAsStream(name));
			this.chunkSizes = new int[this.input.readInt()];
			for (int i = 0; i < this.chunkSizes.length; ++i) {
				this.chunkSizes[i] = this.input.readInt();
			}
		}
		catch (Exception ex) {}
	}

	public final void close() {
		this.chunkSizes = null;
		try {
			this.input.close();
		}
		catch (Exception ex) {
			System.out.println("" + ex);
		}
		this.input = null;
	}

	public final byte[] readChunk() {
		// On a read error the array is returned part-filled and the index still advances.
		final byte[] b = new byte[this.chunkSizes[this.chunkIndex]];
		try {
			// every byte of a chunk is XORed with the key
			for (int i = 0; i < b.length; ++i) {
				b[i] = (byte)(this.input.readByte() ^ this.key);
			}
		}
		catch (Exception ex) {
			System.out.println("" + ex);
		}
		++this.chunkIndex;
		return b;
	}

	public final void skipChunks(int n) {
		try {
			for (int i = 0; i < n; ++i) {
				this.input.skipBytes(this.chunkSizes[this.chunkIndex]);
				++this.chunkIndex;
			}
		}
		catch (Exception ex) {
			System.out.println("" + ex);
		}
	}
}
