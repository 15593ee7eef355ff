package com.pelvora.wnam;

import java.io.Serializable;

/**
 * Limits for registering by voucher (ticket). The fields are boxed, so a setter can store null and
 * the getter then returns null, not the default.
 */
public class CheckTicketSettings implements Serializable {
    private static final long serialVersionUID = 3129232853121493711L;

    /**
     * The defaults allow 0 hours before and 0 hours after the trip start, and one device per
     * ticket.
     */
    private Integer hoursBeforeTrip = 0;  //Returns the number of hours before the trip starts during which registration via voucher is allowed.
    private Integer hoursAfterTrip = 0;        //Returns the number of hours after the trip starts during which registration via voucher is allowed.
    private Integer macAddresses = 1;        //Returns the maximum number of devices that would allow to connect to one ticket.

    public Integer getHoursBeforeTrip() {
        return hoursBeforeTrip;
    }

    public void setHoursBeforeTrip(Integer hoursBeforeTrip) {
        this.hoursBeforeTrip = hoursBeforeTrip;
    }

    public Integer getHoursAfterTrip() {
        return hoursAfterTrip;
    }

    public void setHoursAfterTrip(Integer hoursAfterTrip) {
        this.hoursAfterTrip = hoursAfterTrip;
    }

    public Integer getMacAddresses() {
        return macAddresses;
    }

    public void setMacAddresses(Integer macAddresses) {
        this.macAddresses = macAddresses;
    }

    @Override
    public String toString() {
        return "CheckTicketSettings{" +
                "hoursBeforeTrip=" + hoursBeforeTrip +
                ", hoursAfterTrip=" + hoursAfterTrip +
                ", macAddresses=" + macAddresses +
                '}';
    }

}
