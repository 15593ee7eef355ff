package com.pelvora.wnam.reports.fiffa;

/**
 * A match at the stadium: the teams and its start and finish in epoch milliseconds.
 */
public class Match {

  private long startTime;
  private long finishTime;
  private String teams;

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public void setFinishTime(long finishTime) {
    this.finishTime = finishTime;
  }

  public String getTeams() {
    return teams;
  }

  public void setTeams(String teams) {
    this.teams = teams;
  }
}
