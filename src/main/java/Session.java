/*
 * Implements the MCS and security layers of an RDP client over a PosterConnection. connect sends a
 * connect request with core, security and channel data. It reads from the reply the encryption
 * method, server random, public exponent and modulus, and the channel list. It then sends two
 * short MCS requests, reads the user id, and joins the user, I/O and announced channels. When
 * encryption was chosen, it sends the encrypted client random and derives a MAC key and two
 * Rc4Cipher keys. Afterwards, send and receive wrap and unwrap channel 1003 traffic, and receive
 * hands other channels to the FragmentAssembler.
 */
import java.io.IOException;
import java.util.Random;

public final class Session {
    public static String userName = "";
    public static TagDispatcher packetHandler = null;
    /**
     * send always addresses this channel, and receive returns only packets from it to the caller.
     */
    private static final int IO_CHANNEL = 1003;
    private static final int ENCRYPTION_METHODS = 0x0b;
    /**
     * Written by sendConnectInitial as three groups of eight two-byte values.
     */
    private static final int[] DOMAIN_PARAMS = {34, 2, 0, 1, 0, 1, 65535, 2, 1, 1, 1, 1, 0, 1, 1056, 2, 65535, 64535, 65535, 1, 0, 1, 65535, 2};
    public int mode = 0;
    public boolean authenticated = false;
    private PosterConnection connection = null;
    private FragmentAssembler assembler = null;
    private HandshakeHandler handshake = null;
    private int userId = 0;
    private int method = 0;
    private int keyLength = 0;
    /**
     * Filled from the server's reply and joined after the user and I/O channels.
     */
    private int[] channels = new int[0];
    private byte[] serverRandom = null;
    private byte[] exponent = null;
    private byte[] modulus = null;
    private byte[] macKey = null;
    /**
     * Index 0 serves outgoing data (crypt(0) in send), index 1 incoming data (processData);
     * initialKeys keep the first keys, which every re-key mixes in.
     */
    private byte[][] initialKeys = new byte[2][];
    private byte[][] keys = new byte[2][];
    private Rc4Cipher[] ciphers = new Rc4Cipher[2];
    /**
     * Packets handled with the current key in each direction; reaching 4096 triggers a re-key.
     */
    private int[] counts = new int[2];

    public Session(FragmentAssembler assembler) {
        this.assembler = assembler;
        this.handshake = new HandshakeHandler(this);
    }

    public final int getUserChannel() {
        return this.userId;
    }

    public final void connect(String host) throws Exception {
        this.connection = new PosterConnection();
        this.connection.connect(host);
        // The request must go out before the reply is read, because the reply fills method,
        // keyLength, channels and the key material used below.
        sendConnectInitial();
        readConnectResponse(this.connection.receive());
        ByteArrayStream s = this.connection.newBuffer(5);
        s.writeByte(4);
        s.writeShortBigEndian(256);
        s.writeShortBigEndian(256);
        sendMcs(s);
        s = this.connection.newBuffer(1);
        s.writeByte(0x28);
        sendMcs(s);
        // receiveMcs checks that the reply type is 11 and the result byte is 0; the next two
        // big-endian bytes are the user id.
        this.userId = receiveMcs(11, 64).readShortBigEndian();
        // The user's own channel is its id plus 1001.
        joinChannel(this.userId + 1001);
        joinChannel(IO_CHANNEL);
        for (int i = 0; i < this.channels.length; i++) {
            joinChannel(this.channels[i]);
        }
        // keyLength stays 0 when the reply named no method, and then no random is sent and no keys
        // exist.
        if (this.keyLength != 0) {
            byte[] clientRandom = new byte[32];
            Random random = new Random();
            for (int i = 0; i < 32; i++) {
                clientRandom[i] = (byte) random.nextInt();
            }
            // Raises the 32 random bytes to the server exponent modulo the modulus, all as
            // little-endian numbers; the result has the modulus's length.
            byte[] secret = modPow(clientRandom, this.exponent, this.modulus);
            // With flag 1 the security header is only the 4-byte flag word, so send encrypts
            // nothing. The body is a 4-byte length of secret + 8, then the secret, then 8 bytes
            // skipped past.
            s = allocate(1, secret.length + 12);
            s.writeInt(secret.length + 8);
            s.copyFrom(secret, 0, s.getPosition(), secret.length);
            s.skip(secret.length + 8);
            s.flip();
            send(s, 1);
            // The pre-master secret is the first 24 bytes of the client random followed by the
            // first 24 bytes of the server random.
            byte[] preMaster = new byte[48];
            System.arraycopy(clientRandom, 0, preMaster, 0, 24);
            System.arraycopy(this.serverRandom, 0, preMaster, 24, 24);
            // Two rounds of expandKey, salted 'A' then 'X', give a 48-byte blob. The MAC key is
            // its first keyLength bytes. The outgoing key derives from bytes 32..47 and the
            // incoming key from bytes 16..31.
            byte[] blob = expandKey(expandKey(preMaster, clientRandom, this.serverRandom, 'A'), clientRandom, this.serverRandom, 'X');
            this.macKey = cut(blob);
            this.initialKeys[0] = cut(deriveKey(blob, clientRandom, this.serverRandom, 32));
            this.initialKeys[1] = cut(deriveKey(blob, clientRandom, this.serverRandom, 16));
            for (int i = 0; i < 2; i++) {
                this.keys[i] = this.initialKeys[i];
                (this.ciphers[i] = new Rc4Cipher()).setKey(this.keys[i]);
            }
        }
    }

    private final void sendConnectInitial() throws Exception {
        int count = this.assembler.getCount();
        // dataLength grows by 12 bytes per channel. For example, 2 channels give 190, a 333-byte
        // buffer and an outer length of 328; each nested length is its inner one plus the bytes
        // between them.
        int dataLength = 166 + 12 * count;
        ByteArrayStream s = this.connection.newBuffer(dataLength + 143);
        s.writeShortBigEndian(0x7f65);
        s.writeByte(0x82);
        s.writeShortBigEndian(dataLength + 138);
        s.writeIntBigEndian(0x04010104);
        s.writeIntBigEndian(0x01010101);
        s.writeByte(0xff);
        // Every group of eight values is opened with its own sequence header.
        for (int i = 0; i < 24; i++) {
            if (i % 8 == 0) {
                s.writeShortBigEndian(0x3020);
            }
            s.writeShortBigEndian(0x0202);
            s.writeShortBigEndian(DOMAIN_PARAMS[i]);
        }
        s.writeShortBigEndian(0x0482);
        s.writeShortBigEndian(dataLength + 23);
        s.writeIntBigEndian(0x00050014);
        s.writeShortBigEndian(0x7c00);
        s.writeByte(1);
        s.writeShortBigEndian(0x8000 | (dataLength + 14));
        s.writeIntBigEndian(0x00080010);
        s.writeIntBigEndian(0x0001c000);
        s.writeIntBigEndian(0x44756361);
        s.writeShortBigEndian(0x8000 | dataLength);
        s.writeShort(0xc001);
        s.writeShort(146);
        s.writeInt(AppSettings.extendedProtocol ? 0x80004 : 0x80001);
        s.writeShort(AppSettings.desktopWidth);
        s.writeShort(AppSettings.desktopHeight);
        s.writeShort(0xca01);
        s.writeShort(0xaa03);
        s.writeInt(AppSettings.keyboardLayoutId);
        s.writeInt(2600);
        String name = AppSettings.deviceName;
        for (int i = 0; i < 16; i++) {
            // Fills 16 two-byte slots; "GooerMobile" uses 11 and the remaining 5 are zero, and the
            // 16th slot is always zero.
            s.writeShort(i < 15 && i < name.length() ? name.charAt(i) : 0);
        }
        s.writeInt(4);
        s.writeInt(0);
        s.writeInt(12);
        s.skip(64);
        s.writeShort(0xca01);
        s.writeShort(1);
        s.writeInt(0);
        s.writeShort(AppSettings.colorDepth);
        s.writeShort(0);
        s.writeShort(1);
        s.writeShort(0xc002);
        s.writeShort(12);
        s.writeInt(ENCRYPTION_METHODS);
        s.writeInt(0);
        s.writeShort(0xc003);
        // The block length is 8 header bytes plus 12 bytes per channel, matching the 8-byte name
        // and 4-byte kind written below.
        s.writeShort(8 + 12 * count);
        s.writeInt(count);
        for (int i = 0; i < count; i++) {
            s.writeString(this.assembler.getFragment(i).getName(), 8);
            s.writeInt(this.assembler.getFragment(i).getKind());
        }
        sendMcs(s);
    }

    private final void readConnectResponse(ByteArrayStream s) throws AppException {
        readTag(s, 0x7f66);
        readTag(s, 10);
        int result = s.readByte();
        // A non-zero result selects message 46 + result, appended to message 45.
        if (result != 0) {
            throw new AppException(RdpMessages.getErrorText(45) + RdpMessages.getErrorText(46 + result));
        }
        s.skip(readTag(s, 2));
        s.skip(readTag(s, 0x30));
        readTag(s, 4);
        s.skip(7);
        readLength(s);
        s.skip(13);
        int end = readLength(s) + s.getPosition();
        while (s.getPosition() < end) {
            int type = s.readShort();
            int next = s.getPosition() + s.readShort() - 2;
            // Block 0x0c02 with method 0 leaves keyLength 0, so the session runs unencrypted;
            // method 2 gives 16-byte keys and any other non-zero method gives 8-byte keys.
            if (type == 0x0c02 && (this.method = s.readInt()) != 0) {
                this.keyLength = this.method == 2 ? 16 : 8;
                s.skip(4);
                int randomLength = s.readInt();
                if (randomLength != 32) {
                    throw new AppException(RdpMessages.getErrorText(73) + randomLength);
                }
                s.skip(4);
                this.serverRandom = read(s, 32);
                int version = s.readInt();
                if ((version & 0x7fffffff) != 1) {
                    throw new AppException(RdpMessages.getErrorText(72) + version);
                }
                s.skip(12);
                // The key data must begin with this fixed value, otherwise the connection fails
                // with text 76.
                if (s.readInt() != 0x31415352) {
                    throw new AppException(RdpMessages.getErrorText(76));
                }
                // The modulus length is the stated key length minus 8; the 8 bytes after it are
                // skipped, then come a 4-byte exponent and the modulus.
                int length = s.readInt() - 8;
                s.skip(8);
                this.exponent = read(s, 4);
                this.modulus = read(s, length);
            } else if (type == 0x0c03) {
                s.skip(2);
                this.channels = new int[s.readShort()];
                for (int i = 0; i < this.channels.length; i++) {
                    this.channels[i] = s.readShort();
                }
            }
            // Each block resumes at its own end, so unknown types and unread fields are skipped.
            // next counts from the type field, because the length includes the 4-byte block
            // header: a 12-byte block starting at 100 resumes at 112.
            s.setPosition(next);
        }
    }

    /**
     * Copies length bytes from the current position and moves past them.
     */
    private static final byte[] read(ByteArrayStream s, int length) {
        byte[] data = new byte[length];
        s.copyTo(data, 0, s.getPosition(), length);
        s.skip(length);
        return data;
    }

    private static final int readTag(ByteArrayStream s, int tag) throws AppException {
        // Tags above 255 are read as two big-endian bytes, smaller ones as one byte.
        int t = tag > 255 ? s.readShortBigEndian() : s.readByte();
        if (t != tag) {
            throw new AppException(RdpMessages.getErrorText(66) + t);
        }
        int length = s.readByte();
        // With the high bit set, the low seven bits count the length bytes that follow; for
        // example, 0x82 0x01 0x2C gives 300.
        if ((length & 0x80) != 0) {
            int n = length & 0x7f;
            for (length = 0; n > 0; n--) {
                length = (length << 8) | s.readByte();
            }
        }
        return length;
    }

    private static final int readLength(ByteArrayStream s) {
        int length = s.readByte();
        // With the high bit set, the length spans two bytes; for example, 0x81 0x20 gives 288.
        return (length & 0x80) != 0 ? ((length & 0x7f) << 8) | s.readByte() : length;
    }

    private final void sendMcs(ByteArrayStream s) throws AppException, IOException {
        s.flip();
        this.connection.send(s);
    }

    private final ByteArrayStream receiveMcs(int type, int error) throws Exception {
        ByteArrayStream s = this.connection.receive();
        int t = s.readByte();
        // Only the upper six bits of the first byte give the type; the low two are ignored.
        if ((t >> 2) != type) {
            throw new AppException(RdpMessages.getErrorText(error) + t);
        }
        int result = s.readByte();
        if (result != 0) {
            throw new AppException(RdpMessages.getErrorText(45) + RdpMessages.getErrorText(46 + result));
        }
        return s;
    }

    private final void joinChannel(int channel) throws Exception {
        ByteArrayStream s = this.connection.newBuffer(5);
        s.writeByte(0x38);
        s.writeShortBigEndian(this.userId);
        s.writeShortBigEndian(channel);
        sendMcs(s);
        // The join is confirmed only by a type 15 reply with result 0; otherwise message 62 or 45
        // is thrown.
        receiveMcs(15, 62);
    }

    /**
     * Sends a 2-byte notice if it can, ignores failures, and always closes the connection when one
     * exists.
     */
    public final void disconnect() {
        if (this.connection != null) {
            try {
                ByteArrayStream s = this.connection.newBuffer(2);
                s.writeShortBigEndian(0x2180);
                sendMcs(s);
            } catch (Exception e) {
            }
            this.connection.close();
        }
    }

    private final int headerLength(int flags) {
        // Counts the 8-byte send-data header plus the security header. With keys, flag 8 needs 4
        // flag bytes and an 8-byte MAC (total 20), otherwise 4 (total 12). Without keys, the
        // header is 4 bytes only when a flag in 0xc1 is set. For example, keyLength 8 with flags 8
        // gives 20.
        return 8 + (this.keyLength != 0 ? ((flags & 8) != 0 ? 12 : 4) : ((flags & 0xc1) != 0 ? 4 : 0));
    }

    public final ByteArrayStream allocate(int flags, int length) {
        int header = headerLength(flags);
        ByteArrayStream s = this.connection.newBuffer(header + length);
        s.skip(header);
        return s;
    }

    public final void send(ByteArrayStream s, int flags) throws AppException, IOException, CipherException {
        // The 7 bytes before the MCS header are included, so 15 means no security header, 19 means
        // flags only, and 27 means flags and MAC.
        int header = headerLength(flags) + 7;
        int end = s.getLimit();
        s.setPosition(7);
        s.writeByte(0x64);
        s.writeShortBigEndian(this.userId);
        s.writeShortBigEndian(IO_CHANNEL);
        s.writeByte(0x70);
        // The length covers everything after the 15-byte prefix; for example, a limit of 100 gives
        // 85, written in the two-byte form.
        s.writeShortBigEndian(0x8000 | (end - 15));
        if (header > 15) {
            // Without a MAC, bit 8 is cleared so the flags do not claim encryption.
            s.writeInt(header > 19 ? flags : flags & ~8);
        }
        if (header > 19) {
            byte[] data = new byte[end - header];
            s.copyTo(data, 0, header, data.length);
            // The MAC is computed over the plaintext and stored at bytes 19..26 before the payload
            // is encrypted in place.
            s.copyFrom(computeMac(this.macKey, this.keyLength, 8, data, data.length), 0, 19, 8);
            crypt(0, data);
            s.copyFrom(data, 0, header, data.length);
        }
        this.connection.send(s);
    }

    public final ByteArrayStream receive() throws IOException, AppException, CipherException, TransportException {
        ByteArrayStream s;
        while ((s = this.connection.receive()) != null) {
            // Type 8 ends the session with null; any type other than 26 is an error.
            int type = s.readByte() >> 2;
            if (type == 8) {
                return null;
            }
            if (type != 26) {
                throw new AppException(RdpMessages.getErrorText(43) + type);
            }
            s.skip(2);
            int channel = s.readShortBigEndian();
            s.skip(1);
            // A set high bit means the length takes two bytes, so one more byte is skipped.
            if ((s.readByte() & 0x80) != 0) {
                s.skip(1);
            }
            // A security header is read whenever keys exist, or until the handshake has
            // authenticated.
            if (this.keyLength != 0 || !this.authenticated) {
                int flags = s.readInt();
                // Encrypted packets skip the 8-byte MAC, and the rest is decrypted and written
                // back over itself.
                if ((flags & 8) != 0) {
                    s.skip(8);
                    int position = s.getPosition();
                    byte[] data = read(s, s.getLimit() - position);
                    processData(data);
                    s.copyFrom(data, 0, position, data.length);
                    s.setPosition(position);
                }
                // The first message byte is peeked without consuming it, because the handshake
                // handler reads the message itself; values above 2 mark the session authenticated,
                // and the loop reads the next packet.
                if ((flags & 0x80) != 0) {
                    int message = s.readByte();
                    s.setPosition(s.getPosition() - 1);
                    this.handshake.handleMessage(s);
                    if (message > 2) {
                        this.authenticated = true;
                    }
                    continue;
                }
            }
            // Data for other channels is handed to the assembler, and the loop waits for the next
            // packet.
            if (channel != IO_CHANNEL) {
                this.assembler.appendFragment(s, channel);
                continue;
            }
            return s;
        }
        return null;
    }

    public final void processData(byte[] data) throws CipherException {
        crypt(1, data);
    }

    private final void crypt(int d, byte[] data) throws CipherException {
        // After 4096 packets, the new key is padHash of the initial and current keys, cut to
        // keyLength. It is encrypted with itself, cut again, and installed, and the count
        // restarts.
        if (this.counts[d] == 4096) {
            byte[] key = new byte[this.keyLength];
            System.arraycopy(padHash(this.initialKeys[d], this.keyLength, this.keys[d], this.keyLength, false), 0, key, 0, this.keyLength);
            this.ciphers[d].setKey(key);
            this.keys[d] = cut(this.ciphers[d].processAll(key));
            this.ciphers[d].setKey(this.keys[d]);
            this.counts[d] = 0;
        }
        this.ciphers[d].processInto(data, 0, data.length, data, 0);
        this.counts[d]++;
    }

    /**
     * Keeps keyLength bytes. Methods other than 2 overwrite leading bytes with fixed values:
     * method 1 overwrites the first three and other methods only the first. Method 2 keeps all 16.
     */
    private final byte[] cut(byte[] key) {
        byte[] k = new byte[this.keyLength];
        System.arraycopy(key, 0, k, 0, this.keyLength);
        if (this.method != 2) {
            k[0] = (byte) 0xd1;
            if (this.method == 1) {
                k[1] = 0x26;
                k[2] = (byte) 0x9e;
            }
        }
        return k;
    }

    /**
     * Stores value in data[0..3] least significant byte first; for example, 0x01020304 becomes 04
     * 03 02 01.
     */
    public final void writeHeader(byte[] data, int value) {
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (value >> (i * 8));
        }
    }

    /**
     * The inner SHA-1 hash covers the key, 40 bytes of 0x36, the optional 4-byte little-endian
     * length, and the data. The outer Md5Digest hash covers the key, 48 bytes of 0x5c, and that
     * 20-byte inner digest.
     */
    private final byte[] padHash(byte[] key, int keyLength, byte[] data, int length, boolean withLength) throws CipherException {
        byte[] pad = new byte[48];
        DigestBlock sha = new DigestBlock();
        Md5Digest md5 = new Md5Digest();
        for (int i = 0; i < 48; i++) {
            pad[i] = 0x36;
        }
        sha.update(key, 0, keyLength);
        sha.update(pad, 0, 40);
        if (withLength) {
            writeHeader(pad, length);
            sha.update(pad, 0, 4);
        }
        sha.update(data, 0, length);
        for (int i = 0; i < 48; i++) {
            pad[i] = 0x5c;
        }
        md5.update(key, 0, keyLength);
        md5.update(pad, 0, 48);
        md5.update(sha.digest(), 0, 20);
        return md5.digest();
    }

    /**
     * Truncates the 16-byte padHash result to length bytes (8 when called from send).
     */
    public final byte[] computeMac(byte[] key, int keyLength, int length, byte[] data, int dataLength) throws CipherException {
        byte[] mac = new byte[length];
        System.arraycopy(padHash(key, keyLength, data, dataLength, true), 0, mac, 0, length);
        return mac;
    }

    /**
     * Each of the three rounds hashes a pad of i + 1 copies of salt + i, so salt 'A' gives A, BB
     * and CCC. Each round contributes 16 Md5Digest bytes to the 48-byte output.
     */
    public final byte[] expandKey(byte[] data, byte[] salt1, byte[] salt2, int salt) throws CipherException {
        byte[] out = new byte[48];
        for (int i = 0; i < 3; i++) {
            byte[] pad = new byte[i + 1];
            for (int j = 0; j <= i; j++) {
                pad[j] = (byte) (salt + i);
            }
            DigestBlock sha = new DigestBlock();
            sha.update(pad, 0, i + 1);
            sha.update(data, 0, 48);
            sha.update(salt1, 0, 32);
            sha.update(salt2, 0, 32);
            Md5Digest md5 = new Md5Digest();
            md5.update(data, 0, 48);
            md5.update(sha.digest(), 0, 20);
            System.arraycopy(md5.digest(), 0, out, i * 16, 16);
        }
        return out;
    }

    /**
     * Hashes the 16 bytes at offset followed by both 32-byte randoms into a 16-byte key.
     */
    public final byte[] deriveKey(byte[] data, byte[] salt1, byte[] salt2, int offset) throws CipherException {
        Md5Digest md5 = new Md5Digest();
        md5.update(data, offset, 16);
        md5.update(salt1, 0, 32);
        md5.update(salt2, 0, 32);
        return md5.digest();
    }

    /**
     * Square-and-multiply from the highest exponent bit down over little-endian 16-bit limbs. The
     * exponent is read as little-endian bytes, and the two extra limbs give room for carries
     * during addition.
     */
    static final byte[] modPow(byte[] base, byte[] exp, byte[] mod) {
        int n = mod.length / 2 + 2;
        int[] m = limbs(mod, n);
        int[] b = limbs(base, n);
        int[] r = new int[n];
        r[0] = 1;
        for (int i = exp.length * 8 - 1; i >= 0; i--) {
            r = mulMod(r, r, m);
            if (((exp[i >> 3] >> (i & 7)) & 1) != 0) {
                r = mulMod(r, b, m);
            }
        }
        byte[] out = new byte[mod.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (r[i >> 1] >> ((i & 1) * 8));
        }
        return out;
    }

    /**
     * Packs byte pairs into 16-bit limbs, low byte first; for example, bytes 0x34 0x12 become limb
     * 0x1234.
     */
    private static final int[] limbs(byte[] v, int n) {
        int[] r = new int[n];
        for (int i = 0; i < v.length; i++) {
            r[i >> 1] |= (v[i] & 0xff) << ((i & 1) * 8);
        }
        return r;
    }

    /**
     * Shift-and-add multiplication: for each bit of b from the top, r is doubled modulo m, and a
     * is added when the bit is set.
     */
    private static final int[] mulMod(int[] a, int[] b, int[] m) {
        int[] r = new int[m.length];
        for (int i = m.length * 16 - 1; i >= 0; i--) {
            addMod(r, r, m);
            if (((b[i >> 4] >> (i & 15)) & 1) != 0) {
                addMod(r, a, m);
            }
        }
        return r;
    }

    /**
     * Adds x to r in place and subtracts m at most once, so both must already be below m for the
     * result to stay below m. Aliasing r and x is allowed because each limb is read before it is
     * written.
     */
    private static final void addMod(int[] r, int[] x, int[] m) {
        int i;
        int c = 0;
        for (i = 0; i < m.length; i++) {
            c += r[i] + x[i];
            r[i] = c & 0xffff;
            c >>= 16;
        }
        // Stops at the highest limb where r and m differ, or at limb 0, so the next test compares
        // the full numbers.
        for (i = m.length - 1; i > 0 && r[i] == m[i]; i--) {
        }
        if (r[i] >= m[i]) {
            for (c = i = 0; i < m.length; i++) {
                c += r[i] - m[i];
                r[i] = c & 0xffff;
                c >>= 16;
            }
        }
    }
}
