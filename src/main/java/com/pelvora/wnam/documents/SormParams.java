/*
 * Holds up to three RADIUS targets, each with a host, a shared secret and a port, plus whether
 * incoming requests are allowed and from whom. Targets and secrets start null, while every port
 * starts at 1813, so an unused slot still reports a port. To tell whether a slot is configured,
 * test its target rather than its port. The ports are boxed Integers and can be set to null. No
 * method validates a host, secret or port, and the three slots are independent fields with no list
 * or count.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

public class SormParams implements Serializable
{
	private static final long serialVersionUID = -2479947183597693614L;

	private String      radTarget1;
	private String      radSecret1;
	/**
	 * 1813 is the port registered for RADIUS accounting. The same default is repeated for slots 2
	 * and 3.
	 */
	private Integer     radPort1 = 1813;
	private String      radTarget2;
	private String      radSecret2;
	private Integer     radPort2 = 1813;
	private String      radTarget3;
	private String      radSecret3;
	private Integer     radPort3 = 1813;

	/**
	 * Off (false) by default. allowedRequestors is a free-form string, and nothing here checks its
	 * format or consults it when allowRequests is false.
	 */
	private boolean     allowRequests;
	private String      allowedRequestors;

    public String getRadTarget1() {
        return radTarget1;
    }

    public void setRadTarget1(String radTarget1) {
        this.radTarget1 = radTarget1;
    }

    public String getRadSecret1() {
        return radSecret1;
    }

    public void setRadSecret1(String radSecret1) {
        this.radSecret1 = radSecret1;
    }

    public String getRadTarget2() {
        return radTarget2;
    }

    public void setRadTarget2(String radTarget2) {
        this.radTarget2 = radTarget2;
    }

    public String getRadSecret2() {
        return radSecret2;
    }

    public void setRadSecret2(String radSecret2) {
        this.radSecret2 = radSecret2;
    }

    public String getRadTarget3() {
        return radTarget3;
    }

    public void setRadTarget3(String radTarget3) {
        this.radTarget3 = radTarget3;
    }

    public String getRadSecret3() {
        return radSecret3;
    }

    public void setRadSecret3(String radSecret3) {
        this.radSecret3 = radSecret3;
    }

    public boolean isAllowRequests() {
        return allowRequests;
    }

    public void setAllowRequests(boolean allowRequests) {
        this.allowRequests = allowRequests;
    }

    public String getAllowedRequestors() {
        return allowedRequestors;
    }

    public void setAllowedRequestors(String allowedRequestors) {
        this.allowedRequestors = allowedRequestors;
    }

    public Integer getRadPort1() {
        return radPort1;
    }

    public void setRadPort1(Integer radPort1) {
        this.radPort1 = radPort1;
    }

    public Integer getRadPort2() {
        return radPort2;
    }

    public void setRadPort2(Integer radPort2) {
        this.radPort2 = radPort2;
    }

    public Integer getRadPort3() {
        return radPort3;
    }

    public void setRadPort3(Integer radPort3) {
        this.radPort3 = radPort3;
    }
}
