/*
 * Carries framed packets over a socket opened with the Java ME Connector in read-write mode.
 * connect opens the socket, wraps its streams, sends a connection request and requires reply code
 * 208 (0xD0). send fills in the seven header bytes that newBuffer reserves, and receive returns
 * the next packet carrying data code 240. Packets without a header code are passed to
 * Session.packetHandler inside readResponse instead of being returned. close sends a disconnect
 * frame and releases the streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class PosterConnection {
	protected StreamConnection connection = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	/**
	 * While positive, sendConnectionRequest queues its frame in batchBuffer; when it is 2, the
	 * whole batch is written and the mode returns to 0.
	 */
	public static int batchMode = 0;
	private byte[] batchBuffer = null;
	public int batchLength = 0;
	private boolean closed = false;

	public PosterConnection() {
	}

	/**
	 * The first seven bytes are left free for the header that send writes, and the flag marks
	 * where the payload begins.
	 */
	public final ByteArrayStream newBuffer(int maxsize) {
		ByteArrayStream buf;
		(buf = new ByteArrayStream(maxsize + 7)).skip(7);
		buf.setFlag(buf.getPosition());
		return buf;
	}

	protected final void openConnection(String hostPort) throws Exception {
		this.connection = (StreamConnection) Connector.open("socket://"
				+ hostPort, 3);

		System.out.println("socket connector" + hostPort);

	}

	public final void connect(String hostName) throws Exception {
		int[] result = new int[1];
		openConnection(hostName);

		this.input = new DataInputStream(this.connection.openInputStream());
		this.output = new DataOutputStream(this.connection.openOutputStream());
		sendConnectionRequest();
		readResponse(result);
		if (result[0] != 208)
			throw new AppException(RdpMessages.getErrorText(40)
					+ Integer.toHexString(result[0]).toUpperCase());
	}

	/**
	 * Builds an 11-byte frame: version 3, a zero byte, big-endian total length 11, length
	 * indicator 6, the given code, and zeroed fields.
	 */
	private final void sendTpdu(int code) throws IOException {
		ByteArrayStream buf = new ByteArrayStream(11);
		byte[] bufs = new byte[11];
		buf.writeByte(3);
		buf.writeByte(0);
		buf.writeShortBigEndian(11);
		buf.writeByte(6);
		buf.writeByte(code);
		buf.writeShortBigEndian(0);
		buf.writeShortBigEndian(0);
		buf.writeByte(0);
		buf.copyTo(bufs, 0, 0, bufs.length);
		this.output.write(bufs, 0, bufs.length);
		this.output.flush();
		GooerController.sessionOut += bufs.length;
	}

	/**
	 * Does nothing when not connected. Otherwise the first seven bytes are overwritten with the
	 * header, whose total length is the buffer's limit, followed by 2, 240, 128, so callers must
	 * leave those bytes free as newBuffer does.
	 */
	public final void send(ByteArrayStream buf) throws AppException,
			IOException {

		if (this.connection == null) {
			return;
		}
		if ((this.output == null)) {
			return;
		}
		if (buf.getLimit() < 0)
			throw new AppException(RdpMessages.getErrorText(41));
		byte[] bufs = new byte[buf.getLimit()];
		buf.setPosition(0);
		buf.writeByte(3);
		buf.writeByte(0);
		buf.writeShortBigEndian(bufs.length);
		buf.writeByte(2);
		buf.writeByte(240);
		buf.writeByte(128);
		buf.copyTo(bufs, 0, 0, buf.getLimit());
		this.output.write(bufs, 0, bufs.length);
		this.output.flush();
		GooerController.sessionOut += bufs.length;
	}

	public final ByteArrayStream receive() throws IOException, AppException,
			TransportException, CipherException {
		int[] result = new int[1];
		ByteArrayStream buf;
		if ((buf = readResponse(result)) == null) {
			return null;
		}
		// Only data packets (code 240) are accepted here.
		if (result[0] != 240) {
			throw new AppException(
					RdpMessages.getErrorText(42) + result[0]);
		}
		return buf;
	}

	/**
	 * readFully blocks until exactly length bytes arrive. Without buf a new stream holds them;
	 * otherwise they are added after buf's bytes and buf's read position is kept, so parsing
	 * continues past the header.
	 */
	private final ByteArrayStream readPacket(ByteArrayStream buf, int length) throws IOException {
		ByteArrayStream newBuf = null;
		byte[] buffer = new byte[length];
		if (this.input != null) {
			this.input.readFully(buffer, 0, buffer.length);
			GooerController.sessionIn += buffer.length;
		}
		if (buf == null) {
			(newBuf = new ByteArrayStream(length)).copyFrom(buffer, 0, 0,
					buffer.length);
			newBuf.setLimit(length);
			newBuf.setFlag(newBuf.getPosition());
		} else {
			(newBuf = new ByteArrayStream(buf.getLimit() - buf.getFlag()
					+ length)).copyToBuffer(buf, buf.getFlag(), 0,
					buf.getLimit());
			newBuf.copyFrom(buffer, 0, buf.getLimit(), buffer.length);
			newBuf.setLimit(buf.getCapacity() + buffer.length);
			newBuf.setPosition(buf.getPosition());
			newBuf.setFlag(0);
		}
		return newBuf;
	}

	private final ByteArrayStream readResponse(int[] result)
			throws IOException, AppException, TransportException,
			CipherException {
		boolean isCompressed = false;
		ByteArrayStream buf = null;
		// Reads a 4-byte header: version 3 carries a big-endian length in bytes 2 and 3; otherwise
		// byte 1 is the length, and its high bit adds a second byte, e.g. 0x81 0x2C gives 256 + 44
		// = 300.
		while ((buf = readPacket((ByteArrayStream) null, 4)) != null) {
			int version = buf.readByte();
			int remaining = 0;

			if (version == 3) {
				buf.skip(1);
				remaining = buf.readShortBigEndian();
			} else {
				remaining = buf.readByte();
				if ((remaining & 0x80) != 0) {
					int byteOne = remaining & 0xFFFFFF7F;
					int byteTwo = buf.readByte();
					remaining = (byteOne << 8) + byteTwo;
				}
			}
			// The four bytes already read count toward the total, so only the rest is fetched.
			if ((buf = readPacket(buf, remaining - 4)) == null) {
				return null;
			}
			// The first byte's high bit marks compression; nonzero low bits mean a code byte
			// follows, and the loop returns after skipping past it. Other packets go to the packet
			// handler and the loop reads on.
			isCompressed = (version & 0x80) != 0;
			if ((version & 0x3) != 0) {
				buf.readByte();
				result[0] = buf.readByte();
				if (result[0] == 240) {
					buf.skip(1);
					break;
				}
				buf.skip(5);
				break;
			}
			Session.packetHandler.parse(buf, isCompressed);
		}
		return buf;
	}

	/**
	 * Each step has its own try, so one failure does not stop the rest; closed keeps the
	 * disconnect frame (code 128) from being sent twice, and clearing the fields makes send return
	 * without writing.
	 */
	public final void close() {
		try {
			if (!this.closed) {
				sendTpdu(128);
				this.closed = true;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.input != null) {
				this.input.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (this.output != null) {
				this.output.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ex) {
		}
		this.input = null;
		this.output = null;
		this.connection = null;
		
		System.out.println("Poster ::closeConnection OK");
	}

	final void sendConnectionRequest() throws IOException {
		// The length counts 11 fixed bytes, then for a non-empty user name a prefix text, the name
		// cut to nine characters and CR LF, then eight more bytes.
		int length = 11;
		String user = Session.userName;
		if (user.length() > 9) {
			user = user.substring(0, 9);
		}
		if (Session.userName.length() > 0) {
			length += RdpMessages.getMiscText(0).length() + user.length()
					+ 2;
		}
		length += 8;

		ByteArrayStream buf = new ByteArrayStream(length);
		byte[] bufs = new byte[length];
		buf.writeByte(3);
		buf.writeByte(0);
		buf.writeShortBigEndian(length);
		// The length indicator excludes the 4-byte header and itself; 224 is the request code.
		buf.writeByte(length - 5);
		buf.writeByte(224);
		buf.writeShortBigEndian(0);
		buf.writeShortBigEndian(0);
		buf.writeByte(0);
		if (Session.userName.length() > 0) {
			buf.writeString(RdpMessages.getMiscText(0), RdpMessages.getMiscText(0)
					.length());
			buf.writeString(user, user.length());
			buf.writeByte(13);
			buf.writeByte(10);
		}
		buf.copyTo(bufs, 0, 0, bufs.length);
		if (this.output != null) {
			if (batchMode > 0) {
				if (this.batchBuffer == null) {
					this.batchBuffer = new byte[bufs.length * 10];
					this.batchLength = 0;
				}
				System.arraycopy(bufs, 0, this.batchBuffer, this.batchLength,
						bufs.length);
				this.batchLength += bufs.length;
				if (batchMode == 2) {
					this.output.write(this.batchBuffer, 0, this.batchLength);
					this.output.flush();
					GooerController.sessionOut += this.batchLength;
					batchMode = 0;
					this.batchLength = 0;
				}
				return;
			}
			this.output.write(bufs, 0, bufs.length);
			this.output.flush();
			GooerController.sessionOut += bufs.length;
		}
	}
}
