/*
 * Drives a handshake with a server through the Session, dispatching on the first byte of each
 * message. A type 1 message carries a 32-byte challenge from which deriveKeys sets nonce and
 * sessionKey, after which a handshake packet is sent. A type 2 message carries a token and server
 * nonce and is answered with the clear token, an RC4-encrypted 20-byte header and a MAC over the
 * encrypted token and clear header. A type 3 message has its payload decrypted in place with the
 * session key and marks the session authenticated. Types 2 and 3 use the key and nonce that a
 * handled challenge leaves behind.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Handles handshake and authentication with server
 */

public final class HandshakeHandler {
    private Session session = null;
    /**
     * Replaced by deriveKeys; each RC4 use works on a copy so this array is not handed to the
     * cipher.
     */
    private byte[] sessionKey = null;
    private byte[] nonce = null;
    private byte[] token = null;
    private byte[] serverNonce = null;

    HandshakeHandler(Session session) {
        this.session = session;
        this.sessionKey = new byte[16];
        this.nonce = new byte[16];
    }

    /**
     * The session fills the start of the 20-byte header; the device name goes from offset 4 and is
     * cut to 16 bytes so it never runs past the end, while shorter names leave the rest of the
     * header unchanged.
     */
    public final byte[] buildAuthHeader() throws UnsupportedEncodingException {
        byte[] header = new byte[20];
        this.session.writeHeader(header, 2);
        byte[] nameBytes;
        if(((nameBytes = AppSettings.deviceName.getBytes()).length > 16)) {
            System.arraycopy(nameBytes, 0, header, 4, 16);
        } else {
            System.arraycopy(nameBytes, 0, header, 4, nameBytes.length);
        }

        return header;
    }

    public final void handleMessage(ByteArrayStream message) throws AppException, IOException, CipherException {
        // The type byte is followed by three bytes that are skipped so each handler starts at the
        // body; types other than 1, 2 and 3 are ignored.
        int mtype = message.readByte();
        message.skip(3);
        switch(mtype) {
            case 1:
                this.handleChallenge(message);
                return;
            case 2:
                this.handleAuthRequest(message);
                return;
            case 3:
                this.handleData(message);
            default:
        }
    }

    public final void handleChallenge(ByteArrayStream request) throws UnsupportedEncodingException, AppException, IOException, CipherException {
        byte[] keyBlock = new byte[64];
        byte[] challenge = new byte[32];
        byte[] devname = AppSettings.deviceName.getBytes();
        byte[] version = AppSettings.version.getBytes();
        // The same 64-byte keyBlock serves as both block and seed for deriveKeys and then supplies
        // both key fields of the handshake packet.
        request.copyTo(challenge, 0, request.getPosition(), challenge.length);
        request.skip(challenge.length);
        this.deriveKeys(keyBlock, challenge, keyBlock);
        this.sendHandshake(keyBlock, keyBlock, version, devname);
    }

    /**
     * Expects 6 skipped bytes, a 2-byte length that must be 10, the 10-byte token and a 16-byte
     * server nonce; returns true only if these end exactly at the limit, so any trailing byte
     * makes the caller treat the request as corrupt.
     */
    public final boolean readToken(ByteArrayStream request) throws AppException {
        int tokenLength = 0;
        request.skip(6);
        if((tokenLength = request.readShort()) != 10) {
            throw new AppException("Wrong Tokenlength!");
        } else {
            this.token = new byte[tokenLength];
            request.copyTo(this.token, 0, request.getPosition(), tokenLength);
            request.skip(tokenLength);
            this.serverNonce = new byte[16];
            request.copyTo(this.serverNonce, 0, request.getPosition(), 16);
            request.skip(16);
            return request.getPosition() == request.getLimit();
        }
    }

    public final void sendAuthResponse(byte[] token, byte[] header, byte[] mac) throws AppException, IOException, CipherException {
        ByteArrayStream packet;
        (packet = this.session.allocate(128, 60)).writeByte(21);
        packet.writeByte(2);
        packet.writeShort(58);
        packet.writeShort(1);
        packet.writeShort(10);
        packet.copyFrom(token, 0, packet.getPosition(), 10);
        packet.skip(10);
        packet.writeShort(1);
        packet.writeShort(20);
        packet.copyFrom(header, 0, packet.getPosition(), 20);
        packet.skip(20);
        packet.copyFrom(mac, 0, packet.getPosition(), 16);
        packet.skip(16);
        packet.flip();
        this.session.send(packet, 128);
    }

    public final void handleAuthRequest(ByteArrayStream request) throws AppException, UnsupportedEncodingException, IOException, CipherException {
        byte[] tokenCopy = new byte[10];
        byte[] encryptedToken = new byte[10];
        byte[] encryptedHeader = new byte[20];
        byte[] macInput = new byte[30];
        Rc4Cipher rc4 = new Rc4Cipher();
        if(!this.readToken(request)) {
            throw new AppException("Authentication Request was corrupt!");
        } else {
            // The clear token is kept for the response, while its encrypted form goes only into
            // the MAC input.
            System.arraycopy(this.token, 0, tokenCopy, 0, 10);
            byte[] keyCopy = new byte[this.sessionKey.length];
            System.arraycopy(this.sessionKey, 0, keyCopy, 0, this.sessionKey.length);
            rc4.resetKey(keyCopy);
            rc4.processInto(this.token, 0, 10, encryptedToken, 0);
            byte[] header = this.buildAuthHeader();
            System.arraycopy(encryptedToken, 0, macInput, 0, 10);
            System.arraycopy(header, 0, macInput, 10, 20);
            // MAC input is 30 bytes: the 10 encrypted token bytes followed by the 20 clear header
            // bytes.
            byte[] mac = this.session.computeMac(this.nonce, 16, 16, macInput, macInput.length);
            // A fresh copy of the session key is loaded before the header is encrypted.
            System.arraycopy(this.sessionKey, 0, keyCopy, 0, this.sessionKey.length);
            rc4.setKey(keyCopy);
            rc4.processInto(header, 0, 20, encryptedHeader, 0);
            this.sendAuthResponse(tokenCopy, encryptedHeader, mac);
        }
    }

    public final void handleData(ByteArrayStream request) throws CipherException {
        int length = 0;
        Rc4Cipher rc4 = new Rc4Cipher();
        byte[] keyCopy = new byte[this.sessionKey.length];
        System.arraycopy(this.sessionKey, 0, keyCopy, 0, this.sessionKey.length);
        // After 2 skipped bytes a 2-byte length gives the payload size; a length that would run
        // past the limit makes the method return without marking the session authenticated.
        request.skip(2);
        length = request.readShort();
        if(request.getPosition() + length > request.getLimit()) {
            return;
        } else {
            rc4.resetKey(keyCopy);
            byte[] payload = new byte[length];
            request.copyTo(payload, 0, request.getPosition(), length);
            // Decrypts in place with an RC4 stream newly keyed from the session key, then writes
            // the result back into the request at the same position.
            rc4.processInto(payload, 0, length, payload, 0);
            request.copyFrom(payload, 0, request.getPosition(), length);
            length = request.readShort();
            this.session.authenticated = true;
        }
    }

    public final void sendHandshake(byte[] keyPart, byte[] keyBlock, byte[] version, byte[] deviceName) throws AppException, IOException, CipherException {
        // Each non-empty string field carries one extra byte for its terminator
        int versionLength = version.length != 0?version.length + 1:0;
        int nameLength = deviceName.length != 0?deviceName.length + 1:0;
        int totalLength = 128 + versionLength + nameLength;
        ByteArrayStream packet;
        (packet = this.session.allocate(128, totalLength)).writeByte(19);
        packet.writeByte(2);
        packet.writeShort(totalLength);
        packet.writeInt(1);
        packet.writeInt(50397184);
        packet.copyFrom(keyPart, 0, packet.getPosition(), 32);
        packet.skip(32);
        packet.writeShort(0);
        packet.writeShort(72);
        packet.copyFrom(keyBlock, 0, packet.getPosition(), 64);
        packet.skip(64);
        packet.skip(8);
        packet.writeShort(15);
        packet.writeShort(versionLength);
        if(version.length != 0) {
            // Only the string's own bytes are copied, but the skip covers the full length, leaving
            // room for the terminator.
            packet.copyFrom(version, 0, packet.getPosition(), versionLength - 1);
        }

        packet.skip(versionLength);
        packet.writeShort(16);
        packet.writeShort(nameLength);
        if(deviceName.length != 0) {
            packet.copyFrom(deviceName, 0, packet.getPosition(), nameLength - 1);
        }

        packet.skip(nameLength);
        packet.flip();
        this.session.send(packet, 128);
    }

    /**
     * Two expansion passes with argument 65, the second fed by the first with challenge and
     * keyBlock swapped; its first 16 bytes become nonce and a 16-byte sessionKey is derived from
     * it.
     */
    public final void deriveKeys(byte[] keyBlock, byte[] challenge, byte[] seed) throws CipherException {
        byte[] firstPass = this.session.expandKey(seed, keyBlock, challenge, 65);
        byte[] secondPass = this.session.expandKey(firstPass, challenge, keyBlock, 65);
        System.arraycopy(secondPass, 0, this.nonce, 0, 16);
        this.sessionKey = this.session.deriveKey(secondPass, keyBlock, challenge, 16);
    }
}
