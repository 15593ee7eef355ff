package com.pelvora.wnam;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Message of the UDP API (WnamApiService, port 20001). Layout: byte 0 version (1), byte 1 command,
 * bytes 2..5 hash (big-endian CRC32 of version, command and payload followed by the API password),
 * then the payload of fixed-width fields. Text fields are NUL-padded.
 */
public class UDPMessage {

    public static final int HEADER_LENGTH = 6;

    private final int version;
    private final int command;
    private final long hashValue;
    private final byte[] payload;

    public UDPMessage(byte[] data, int length) {
        length = Math.min(length, data.length);
        if (length < HEADER_LENGTH) {
            version = -1;
            command = -1;
            hashValue = -1;
            payload = new byte[0];
            return;
        }
        version = data[0] & 0xff;
        command = data[1] & 0xff;
        hashValue = ((data[2] & 0xffL) << 24) | ((data[3] & 0xffL) << 16) | ((data[4] & 0xffL) << 8) | (data[5] & 0xffL);
        payload = new byte[length - HEADER_LENGTH];
        System.arraycopy(data, HEADER_LENGTH, payload, 0, payload.length);
    }

    public int getVersion() {
        return version;
    }

    public int getCommand() {
        return command;
    }

    public long getHashValue() {
        return hashValue;
    }

    /**
     * Payload length in bytes.
     */
    public int getLength() {
        return payload.length;
    }

    public long calculateHash(String password) {
        CRC32 crc = new CRC32();
        crc.update(version);
        crc.update(command);
        crc.update(payload);
        crc.update(password.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * len bytes from offset; bytes past the payload end read as 0.
     */
    public byte[] getPayloadB(int offset, int len) {
        byte[] b = new byte[len];
        if (offset < payload.length) {
            System.arraycopy(payload, offset, b, 0, Math.min(len, payload.length - offset));
        }
        return b;
    }

    /**
     * Text field of len bytes from offset, cut at the first NUL.
     */
    public String getPayload(int offset, int len) {
        byte[] b = getPayloadB(offset, len);
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8).trim();
    }

    /**
     * Unsigned byte at offset, 0 past the payload end.
     */
    public int getPayloadI(int offset) {
        return offset < payload.length ? payload[offset] & 0xff : 0;
    }
}
