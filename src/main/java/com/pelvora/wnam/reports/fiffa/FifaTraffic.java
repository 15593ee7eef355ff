/*
 * Holds one time-stamped sample of counters: internet and Wi-Fi device counts, each as a total
 * plus 24 and 5 variants, and received and sent amounts. Instances are filled through the
 * constructors or setters, and empty() tells a sample with no activity from one that carries data.
 */
package com.pelvora.wnam.reports.fiffa;

public class FifaTraffic {
  private long time;
  private int internetDevices;
  private int internetDevices24;
  private int internetDevices5;
  private int wifiDevices;
  private int wifiDevices24;
  private int wifiDevices5;
  private int received;
  private int sent;

  public FifaTraffic() {}

  /**
   * Sets only the time, so every counter starts at zero and empty() returns true until a setter
   * changes one.
   */
  public FifaTraffic(long time) {
    this.time = time;
  }

  /**
   * Sets the totals only; the 24 and 5 variants of both device counts stay zero and must be set
   * separately.
   */
  public FifaTraffic(long time, int internetDevices, int wifiDevices, int received, int sent) {
    this.time = time;
    this.internetDevices = internetDevices;
    this.wifiDevices = wifiDevices;
    this.received = received;
    this.sent = sent;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public int getInternetDevices() {
    return internetDevices;
  }

  public void setInternetDevices(int internetDevices) {
    this.internetDevices = internetDevices;
  }

  public int getWifiDevices() {
    return wifiDevices;
  }

  public void setWifiDevices(int wifiDevices) {
    this.wifiDevices = wifiDevices;
  }

  public int getReceived() {
    return received;
  }

  public void setReceived(int received) {
    this.received = received;
  }

  public int getSent() {
    return sent;
  }

  public void setSent(int sent) {
    this.sent = sent;
  }

  public int getInternetDevices24() {
    return internetDevices24;
  }

  public void setInternetDevices24(int internetDevices24) {
    this.internetDevices24 = internetDevices24;
  }

  public int getInternetDevices5() {
    return internetDevices5;
  }

  public void setInternetDevices5(int internetDevices5) {
    this.internetDevices5 = internetDevices5;
  }

  public int getWifiDevices24() {
    return wifiDevices24;
  }

  public void setWifiDevices24(int wifiDevices24) {
    this.wifiDevices24 = wifiDevices24;
  }

  public int getWifiDevices5() {
    return wifiDevices5;
  }

  public void setWifiDevices5(int wifiDevices5) {
    this.wifiDevices5 = wifiDevices5;
  }

  /**
   * True only when all eight counters are zero; time is not checked, so a sample with time 1000
   * and no counts is still empty.
   */
  public boolean empty() {
    return internetDevices == 0 && internetDevices24 == 0 && internetDevices5 == 0 &&
            wifiDevices == 0 && wifiDevices24 == 0 && wifiDevices5 == 0
            && received == 0 && sent == 0;
  }
}
