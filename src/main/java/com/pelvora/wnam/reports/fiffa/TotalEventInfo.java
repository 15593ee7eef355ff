package com.pelvora.wnam.reports.fiffa;

import com.pelvora.wnam.documents.NotificationType;

/**
 * The figure counted for one event type of the final report.
 */
public class TotalEventInfo {

  private final NotificationType type;
  private final long count;

  public TotalEventInfo(NotificationType type, long count) {
    this.type = type;
    this.count = count;
  }

  public NotificationType getType() {
    return type;
  }

  public long getCount() {
    return count;
  }
}
