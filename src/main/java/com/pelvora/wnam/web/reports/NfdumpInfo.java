/*
 * Plain data holder for db, fs, block totals, block use, a percentage and a status text. Each
 * field starts as an empty string or zero, so its getter returns no null unless a setter is passed
 * one.
 */
package com.pelvora.wnam.web.reports;

public class NfdumpInfo
{
  private String db = "";
  private String fs = "";
  private float blocks_total = 0.0F;
  private float blocks_use = 0.0F;
  
  /**
   * Stored on its own; no setter computes it from blocks_use and blocks_total.
   */
  private int blocks_percent = 0;
  private String stat = "";
  
  public String getDb()
  {
    return this.db;
  }
  
  public void setDb(String db)
  {
    this.db = db;
  }
  
  public String getFs()
  {
    return this.fs;
  }
  
  public void setFs(String fs)
  {
    this.fs = fs;
  }
  
  public float getBlocks_total()
  {
    return this.blocks_total;
  }
  
  public void setBlocks_total(float blocks_total)
  {
    this.blocks_total = blocks_total;
  }
  
  public float getBlocks_use()
  {
    return this.blocks_use;
  }
  
  public void setBlocks_use(float blocks_use)
  {
    this.blocks_use = blocks_use;
  }
  
  public int getBlocks_percent()
  {
    return this.blocks_percent;
  }
  
  public void setBlocks_percent(int blocks_percent)
  {
    this.blocks_percent = blocks_percent;
  }
  
  public String getStat()
  {
    return this.stat;
  }
  
  public void setStat(String stat)
  {
    this.stat = stat;
  }
}
