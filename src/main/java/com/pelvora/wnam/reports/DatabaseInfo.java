/*
 * Holds the name, count, size and disk size of one database item. Sizes are available both as raw
 * numbers and as display text.
 */
package com.pelvora.wnam.reports;

public class DatabaseInfo {

	private String name;
	private long count;
	private long size;
	private long diskSize;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	/**
	 * Below 1048576 the raw number is shown without a unit. From there up it is rounded to
	 * megabytes with " Mb"; for example, 3670016 gives 3.5, which rounds to 4 Mb.
	 */
	public String getSize() {
		if(size<(1024*1024)){
			return size+"";
		}
		return Math.round(size/(1024*1024.0))+" Mb";
	}
	
	public long getSizeL() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Applies the same rule as getSize to diskSize.
	 */
	public String getDiskSize() {
		if(diskSize<(1024*1024)){
			return diskSize+"";
		}
		return Math.round(diskSize/(1024*1024.0))+" Mb";
	}
	
	public long getDiskSizeL() {
		return diskSize;
	}
	
	public void setDiskSize(long diskSize) {
		this.diskSize = diskSize;
	}

}
