/*
 * Mutable response bean for the real-time stadium page. Total and current each start as a new
 * Total and traffic as an empty ArrayList, so callers can add to them without null checks. Period,
 * match and sites start null. Start and end times are raw longs with no unit fixed here.
 */
package com.pelvora.wnam.reports.fiffa;

import java.util.ArrayList;
import java.util.List;

/**
 * Real-time stadium figures for a period: device and traffic points, the totals over the period,
 * the latest point (current) and the match being played, if any.
 */
public class FifaResponse {

  /**
   * An Integer, so it can be null when no period was chosen, unlike the primitive times.
   */
  private Integer period;
  private long startTime;
  private long endTime;
  /**
   * Stays null when no match is being played.
   */
  private Match match;
  private Total total = new Total();
  private Total current = new Total();
  private List<FifaTraffic> traffic = new ArrayList<>();
  /**
   * Stays null until set; unlike traffic, it is not given an empty list.
   */
  private List<String> sites;

  public Integer getPeriod() {
    return period;
  }

  public void setPeriod(Integer period) {
    this.period = period;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public Match getMatch() {
    return match;
  }

  public void setMatch(Match match) {
    this.match = match;
  }

  public Total getTotal() {
    return total;
  }

  public void setTotal(Total total) {
    this.total = total;
  }

  public Total getCurrent() {
    return current;
  }

  public void setCurrent(Total current) {
    this.current = current;
  }

  public List<FifaTraffic> getTraffic() {
    return traffic;
  }

  public void setTraffic(List<FifaTraffic> traffic) {
    this.traffic = traffic;
  }

  public List<String> getSites() {
    return sites;
  }

  public void setSites(List<String> sites) {
    this.sites = sites;
  }
}
