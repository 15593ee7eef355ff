/*
 * Counts sent, confirmed and delivered SMS for one named group and derives whole-number
 * percentages from those counts.
 */
package com.pelvora.wnam.reports;

public class UndeliveredSmsInfo
{

    private String operator;

    private int    sent;
    private int    confirmed;
    private int    delivered;

    public UndeliveredSmsInfo()
    {
    }

    public UndeliveredSmsInfo(String operator)
    {
        this.operator = operator;
    }

    public String getOperator()
    {
        return operator;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }

    public int getSent()
    {
        return sent;
    }

    public void incSent()
    {
        this.sent++;
    }

    public void incSent(int sent)
    {
        this.sent += sent;
    }

    public int getConfirmed()
    {
        return confirmed;
    }

    public void incConfirmed()
    {
        this.confirmed++;
    }

    public void incConfirmed(int confirmed)
    {
        this.confirmed += confirmed;
    }

    public int getDelivered()
    {
        return delivered;
    }

    public void incDelivered()
    {
        this.delivered++;
    }

    public void incDelivered(int delivered)
    {
        this.delivered += delivered;
    }

    public int getPercentd()
    {
        // Rounds delivered as a share of sent: 2 delivered of 3 sent gives 66.67, returned as 67.
        // Zero sent returns 0 instead of dividing by zero. Nothing keeps delivered at or below
        // sent, so the result can pass 100.
        return sent > 0 ? (int) Math.round(100.0 * delivered / sent) : 0;
    }

    public int getPercentc()
    {
        // Same rule for confirmed against sent: 1 of 4 gives 25, and zero sent gives 0.
        return sent > 0 ? (int) Math.round(100.0 * confirmed / sent) : 0;
    }

    @Override
    public String toString()
    {
        return "{" + "operator='" + operator + '\'' + ", sent=" + sent + ", confirmed=" + confirmed + ", delivered=" + delivered + "}";
    }
}
