package com.pelvora.wnam.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * RADIUS accounting target for SORM-2 copies. A destination gets the packets of the sites whose
 * tag is in its region list, or of every site when the list holds "*".
 */
@Document
public class SormDestination extends BaseDocument {

    private static final long serialVersionUID = -6207433398817623148L;

    private String ip; // адрес получателя
    private Integer port; // порт RADIUS accounting
    private String secret; // общий секрет RADIUS
    private List<String> regions = new ArrayList<>(); // регионы (теги сайтов), "*" - все

    public SormDestination() {
    }

    /**
     * Target carried over from the old SormParams, which had no regions: it serves every region.
     */
    public SormDestination(String ip, Integer port, String secret) {
        this.ip = ip;
        this.port = port;
        this.secret = secret;
        this.regions = new ArrayList<>(Collections.singletonList("*"));
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }
}
