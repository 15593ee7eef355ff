/*
 * Carries one parsed flow-accounting record as public fields and renders it as a one-line text
 * summary with dump. FlowServicePayload.parseData fills pos, frames, octets, addresses, protocol,
 * TOS, ports, url, dpi and seq, leaving pos at the offset just past the record.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.utils.Utils;

public class DsAccountingInfo {
    public int frames;
    public long octets;
    public long ip_src;
    public long ip_dst;
    public int ip_proto;
    public int ip_tos;
    public int src_port;
    public int dst_port;
    public byte src_mac[];
    public byte dst_mac[];
    public int src_as;
    public int dst_as;
    public int vlan;
    public int vlanvlan;
    public int nas_port;
    public String nas_name;
    public String url;
    public String dpi;

    public long seq;

    /**
     * Offset in the source buffer where parsing of the next record starts.
     */
    public int pos;

    public int au_id;
    public int direction;

    public String dump() {
        StringBuffer s = new StringBuffer();
        s.append("pos=" + pos);
        s.append(", frames=" + frames);
        s.append(", octets=" + octets);
        // A non-zero au_id switches the summary to direction and accounting-unit id only.
        // Direction 0 prints in and any other value prints out, and no address, protocol or URL is
        // shown.
        if(au_id!=0) {
            s.append(", dir="+(direction==0 ? "in" : "out")+", acctunit id="+au_id);
        } else {
            // Maps IANA protocol numbers to names, so 6 gives ", TCP". An unlisted number such as
            // 132 prints as ", proto=132".
            switch (ip_proto) {
                case 17:
                    s.append(", UDP");
                    break;
                case 6:
                    s.append(", TCP");
                    break;
                case 1:
                    s.append(", ICMP");
                    break;
                case 2:
                    s.append(", IGMP");
                    break;
                case 47:
                    s.append(", GRE");
                    break;
                case 89:
                    s.append(", OSPF");
                    break;
                case 50:
                    s.append(", ESP");
                    break;
                case 51:
                    s.append(", AH");
                    break;
                case 115:
                    s.append(", L2TP");
                    break;
                default:
                    s.append(", proto=" + ip_proto);
                    break;
            }
            s.append(", ip_src=" + Utils.longToString(ip_src));
            // Ports are appended only for UDP and TCP, and only when non-zero. For example, TCP
            // with src_port 443 gives ip_src=...:443.
            if((ip_proto==17 || ip_proto==6) && src_port != 0)
                s.append(":" + src_port);
            s.append(", ip_dst=" + Utils.longToString(ip_dst));
            if((ip_proto==17 || ip_proto==6) && dst_port != 0)
                s.append(":" + dst_port);

            if (url!=null)
                s.append(", URL="+Utils.normalizeUrl(url));
        }
        return s.toString();
    }
}
