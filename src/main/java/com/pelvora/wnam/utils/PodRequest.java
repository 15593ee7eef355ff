package com.pelvora.wnam.utils;

import org.tinyradius.packet.CoaRequest;

/**
 * RADIUS Disconnect-Request (Packet of Disconnect, RFC 5176); its authenticator is made like a
 * CoA-Request's.
 */
public class PodRequest extends CoaRequest {

	public PodRequest() {
		super(DISCONNECT_REQUEST);
	}
}
