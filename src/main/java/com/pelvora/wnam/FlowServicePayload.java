/*
 * Decodes a binary accounting payload into DsAccountingInfo records. The payload must start with a
 * protocol byte equal to 1. After it come records made of one-byte tags, each followed by a value
 * of fixed size, except URL, which carries its own length byte. parseV2Data walks the buffer,
 * calling parseData once per record and resuming at the offset parseData leaves in pos, until the
 * end is reached. A record ends at tag 0 or 128, or when a value would run past the array; in that
 * case the record keeps whatever fields were read so far.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.utils.ByteUtil;

import java.util.Vector;

public class FlowServicePayload {
    public static final int IPP_DUMMY = 0;
    public static final int IPP_FRAMES = 1;
    public static final int IPP_OCTETS = 2;
    public static final int IPP_IPSRC = 3;
    public static final int IPP_IPDST = 4;
    public static final int IPP_IPPROTO = 5;
    public static final int IPP_IPTOS = 6;
    public static final int IPP_SRCPORT = 7;
    public static final int IPP_DSTPORT = 8;
    public static final int IPP_URL = 9;
    public static final int IPP_DPI = 10;

    public static final int IPP_NEXTFOLLOW = 128;
    /**
     * Not handled by parseData, so it falls into the default case: one byte is consumed, no field
     * is set, and parsing continues.
     */
    public static final int IPP_NONEXT = 129;
    public static final int IPP_SEQ = 130;

    /**
     * Fixed size of the DPI text block, which is read after one skipped byte.
     */
    public static final int IPP_MAX_DPI_LEN = 16;

    /**
     * Written as pos <= length - n rather than pos + n <= length so the sum cannot overflow. For
     * example, length 10, pos 7 and n 4 give 7 <= 6, which is false.
     */
    private static boolean fits(byte bytes[], int pos, int n) {
        return pos >= 0 && n >= 0 && pos <= bytes.length - n;
    }

    public static final boolean isIPPayload(byte buffer[]) {
        if(buffer == null || buffer.length < 1) {
            return false;
        }
        // getUByte reads the first byte as unsigned, so only a value of exactly 1 is accepted.
        int j = ByteUtil.getUByte(buffer, 0);
        if(j != 1) {
            return false;
        }
        return true;
    }

    public static final DsAccountingInfo parseData(byte bytes[], int initial_pos) {
        DsAccountingInfo dd = new DsAccountingInfo();
        dd.pos=initial_pos;
        int ipp;

        for(;;) {
            // Running out of bytes before a tag ends the record with pos at bytes.length, which
            // also ends the loop in parseV2Data.
            if(!fits(bytes, dd.pos, 1)) {
                dd.pos = bytes.length;
                return dd;
            }
            ipp = ByteUtil.getUByte(bytes, dd.pos);
            // pos always advances by at least this one byte, so each call makes progress and
            // parseV2Data cannot loop forever.
            dd.pos++;

            // Bytes the value needs beyond the tag. This is checked before any read, so every
            // later access stays inside the array. Unknown tags need 0.
            int need;
            switch(ipp) {
                case IPP_FRAMES:
                case IPP_IPPROTO:
                case IPP_SRCPORT:
                case IPP_DSTPORT:
                    need = 2;
                    break;
                case IPP_OCTETS:
                case IPP_IPSRC:
                case IPP_IPDST:
                case IPP_SEQ:
                    need = 4;
                    break;
                case IPP_IPTOS:
                case IPP_URL:
                    need = 1;
                    break;
                case IPP_DPI:
                    need = 1 + IPP_MAX_DPI_LEN;
                    break;
                default:
                    need = 0;
            }
            // Example: length 6 and tag IPP_IPSRC at offset 4 leave pos 5, with one byte left
            // against 4 needed. The partly filled record returns with pos 6.
            if(!fits(bytes, dd.pos, need)) {
                dd.pos = bytes.length;
                return dd;
            }

            switch(ipp) {
                // Tags 0 and 128 end the record with pos just past the tag, where the next record
                // begins.
                case IPP_DUMMY:
                    return dd;

                case IPP_FRAMES:
                    dd.frames = ByteUtil.getUShort(bytes, dd.pos);
                    dd.pos+=2;
                    break;
                case IPP_OCTETS:
                    dd.octets = ByteUtil.getULong(bytes, dd.pos);
                    dd.pos+=4;
                    break;
                case IPP_IPSRC:
                    dd.ip_src = ByteUtil.getULong(bytes, dd.pos);
                    dd.pos+=4;
                    break;
                case IPP_IPDST:
                    dd.ip_dst = ByteUtil.getULong(bytes, dd.pos);
                    dd.pos+=4;
                    break;
                case IPP_IPPROTO:
                    dd.ip_proto = ByteUtil.getUShort(bytes, dd.pos);
                    dd.pos+=2;
                    break;
                case IPP_IPTOS:
                    dd.ip_tos = ByteUtil.getUByte(bytes, dd.pos);
                    dd.pos++;
                    break;
                case IPP_SRCPORT:
                    dd.src_port = ByteUtil.getUShort(bytes, dd.pos);
                    dd.pos+=2;
                    break;
                case IPP_DSTPORT:
                    dd.dst_port = ByteUtil.getUShort(bytes, dd.pos);
                    dd.pos+=2;
                    break;
                case IPP_URL:
                    int url_len = ByteUtil.getUByte(bytes, dd.pos);
                    dd.pos++;
                    // The URL length is checked only now, because its value is not known when need
                    // is computed.
                    if(!fits(bytes, dd.pos, url_len)) {
                        dd.pos = bytes.length;
                        return dd;
                    }
                    byte b_url[] = new byte[url_len];
                    for(int i=0; i<url_len; i++) {
                        b_url[i] = (byte) bytes[dd.pos+i];
                    }
                    // Decoded with the platform default charset. The text is cut at the first
                    // single or double quote and prefixed with "url: ".
                    String s_url = new String(b_url);
                    int j;
                    j = s_url.indexOf('\'');
                    if(j!=-1) {
                        s_url = s_url.substring(0,j);
                    }
                    j = s_url.indexOf('\"');
                    if(j!=-1) {
                        s_url = s_url.substring(0,j);
                    }
                    dd.url = new String("url: "+s_url);
                    dd.pos += url_len;
                    break;

                case IPP_DPI:
                    // one byte is skipped, then a fixed-length DPI block follows
                    dd.pos++;
                    // need already covered 1 + 16 bytes, so these reads cannot pass the end of the
                    // array.
                    byte b_dpi[] = new byte[IPP_MAX_DPI_LEN];
                    for(int i=0; i<IPP_MAX_DPI_LEN; i++) {
                        b_dpi[i] = (byte) bytes[dd.pos+i];
                    }
                    dd.dpi = new String("dpi: "+new String(b_dpi));
                    dd.pos += IPP_MAX_DPI_LEN;
                    break;

                case IPP_NEXTFOLLOW:
                    return dd;

                case IPP_SEQ:
                    dd.seq = ByteUtil.getULong(bytes, dd.pos);
                    dd.pos+=4;
                    break;

                default:
            }

        }
    }

    /**
     * len caps where new records may start, but parseData checks only bytes.length, so a record
     * begun before len can read past it. A buffer that fails isIPPayload yields an empty Vector
     * rather than an exception.
     */
    public static final Vector<DsAccountingInfo> parseV2Data(int len, byte bytes[]) {
        Vector<DsAccountingInfo> out = new Vector<DsAccountingInfo>(50);
        if(!isIPPayload(bytes))
            return out;	// it's not good to throw something here

        int pos=1;	// our position here is at ProtocolId+1
        int end = Math.min(len, bytes.length);

        while(end > pos) {
            DsAccountingInfo dd = parseData(bytes, pos);
            pos=dd.pos;
            out.add(dd);
        }

        return out;
    }
}
