/*
 * Accumulates totals across samples: wifi, internet, received and sent each have an add method
 * that grows the stored value, while the 24 and 5 variants can only be set directly.
 */
package com.pelvora.wnam.reports.fiffa;

/**
 * All fields start at zero, so a new Total can take add calls without any setup.
 */
public class Total {
  private int wifi;
  private int wifi24;
  private int wifi5;
  private int internet;
  private int internet24;
  private int internet5;
  private int sent;
  private int received;

  public int getWifi() {
    return wifi;
  }

  public void setWifi(int wifi) {
    this.wifi = wifi;
  }

  public int getInternet() {
    return internet;
  }

  public void setInternet(int internet) {
    this.internet = internet;
  }

  public int getSent() {
    return sent;
  }

  public void setSent(int sent) {
    this.sent = sent;
  }

  public int getReceived() {
    return received;
  }

  public void setReceived(int received) {
    this.received = received;
  }

  public int getWifi24() {
    return wifi24;
  }

  public void setWifi24(int wifi24) {
    this.wifi24 = wifi24;
  }

  public int getWifi5() {
    return wifi5;
  }

  public void setWifi5(int wifi5) {
    this.wifi5 = wifi5;
  }

  public int getInternet24() {
    return internet24;
  }

  public void setInternet24(int internet24) {
    this.internet24 = internet24;
  }

  public int getInternet5() {
    return internet5;
  }

  public void setInternet5(int internet5) {
    this.internet5 = internet5;
  }

  /**
   * Adds to the running value with int addition, which wraps to a negative number past
   * Integer.MAX_VALUE, e.g. 2,147,483,647 plus 1.
   */
  public void addInternet(int devices) {
    this.internet += devices;
  }

  public void addWifi(int devices) {
    this.wifi += devices;
  }

  public void addReceived(int received) {
    this.received += received;
  }

  public void addSent(int sent) {
    this.sent += sent;
  }
}
