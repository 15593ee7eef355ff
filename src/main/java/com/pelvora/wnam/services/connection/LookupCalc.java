/*
 * Sums lookup delays in milliseconds with a sample count and reports their average rounded to
 * three decimals.
 */
package com.pelvora.wnam.services.connection;

import com.pelvora.wnam.utils.Utils;

public class LookupCalc {
    private double delay = 0D;
    private long counter = 0L;

    /**
     * Adds one sample to the running total.
     */
    public void setDelay(long ms){
        this.delay += ms;
        this.counter++;
    }

    @Override
    public String toString() {
        return "counter: "+ counter +
                ",\tavg delay: " + Utils.round(delay/ counter,3) +" ms.";
    }
}
