package com.pelvora.wnam.services.authticket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Answer of the ticket check service: success, an error text on failure, and the trip's
 * departure and arrival times (either may be absent).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckTicketResponse {
    private boolean success;
    private String error;
    private Date departureDateTime;
    private Date arrivalDateTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getDepartureDateTime() {
        return departureDateTime;
    }

    public void setDepartureDateTime(Date departureDateTime) {
        this.departureDateTime = departureDateTime;
    }

    public Date getArrivalDateTime() {
        return arrivalDateTime;
    }

    public void setArrivalDateTime(Date arrivalDateTime) {
        this.arrivalDateTime = arrivalDateTime;
    }
}
