package com.pelvora.wnam.services.cardspro;

import java.util.UUID;

/**
 * Partner part of a CardsPro request, with a fresh request id that the answer must echo.
 */
public class PartnerInfo {
    private String partnerGuid;
    private String requestId;

    public PartnerInfo(String partnerGuid) {
        this.partnerGuid = partnerGuid;
        this.requestId = UUID.randomUUID().toString();
    }

    public String getPartnerGuid() {
        return partnerGuid;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "PartnerInfo{partnerGuid='" + partnerGuid + "', requestId='" + requestId + "'}";
    }
}
