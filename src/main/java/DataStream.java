import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Reads from or writes to a byte array: big-endian ints and longs, one byte for a byte or a
 * boolean, strings as a 2-byte length and UTF-8 (the .tb tables and the saves use it).
 */
public final class DataStream {
	private DataInputStream in;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	/** A stream that writes; toBytes() gives what was written. */
	public DataStream() {
		this.bytes = new ByteArrayOutputStream();
		this.out = new DataOutputStream(this.bytes);
	}

	/** A stream that reads the given bytes. */
	public DataStream(final byte[] data) {
		this.in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public final int readInt() throws Exception {
		return this.in.readInt();
	}

	public final byte readByte() throws Exception {
		return this.in.readByte();
	}

	public final boolean readBoolean() throws Exception {
		return this.in.readBoolean();
	}

	public final long readLong() throws Exception {
		return this.in.readLong();
	}

	public final String readString() throws Exception {
		return this.in.readUTF();
	}

	public final void writeInt(final int value) throws Exception {
		this.out.writeInt(value);
	}

	public final void writeByte(final int value) throws Exception {
		this.out.writeByte(value);
	}

	public final void writeBoolean(final boolean value) throws Exception {
		this.out.writeBoolean(value);
	}

	public final void writeLong(final long value) throws Exception {
		this.out.writeLong(value);
	}

	public final void writeString(final String value) throws Exception {
		this.out.writeUTF(value);
	}

	public final byte[] toBytes() throws Exception {
		this.out.flush();
		return this.bytes.toByteArray();
	}

	public final void close() throws Exception {
		if (this.in != null) {
			this.in.close();
		} else {
			this.out.close();
		}
	}
}
