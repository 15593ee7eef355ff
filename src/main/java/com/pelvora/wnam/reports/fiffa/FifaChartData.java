package com.pelvora.wnam.reports.fiffa;

/**
 * The figures the real-time page shows, sent back with its chart as a PNG data URL
 * ("data:image/png;base64,...") for the file export.
 */
public class FifaChartData extends FifaResponse {

  private String chart;

  public String getChart() {
    return chart;
  }

  public void setChart(String chart) {
    this.chart = chart;
  }
}
