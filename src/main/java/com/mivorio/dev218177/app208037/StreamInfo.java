package com.mivorio.dev218177.app208037;

/**
 * A Shoutcast v1 server's stats, parsed from the body of its 7.html:
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. The song title is the description and
 * may hold commas. empty() is one shared instance that stands for no answer.
 */
public final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo("0,0,0,0,0,0,");
	
	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String description;
	
	/**
	 * Throws NumberFormatException or ArrayIndexOutOfBoundsException on a malformed body.
	 */
	StreamInfo(String body) {
		final String[] fields = body.split(",", 7);
		this.currentListeners = Integer.parseInt(fields[0].trim());
		this.status = Integer.parseInt(fields[1].trim());
		this.peakListeners = Integer.parseInt(fields[2].trim());
		this.maxListeners = Integer.parseInt(fields[3].trim());
		this.uniqueListeners = Integer.parseInt(fields[4].trim());
		this.bitrate = Integer.parseInt(fields[5].trim());
		this.description = fields[6];
	}
	
	public static StreamInfo empty() {
		return EMPTY;
	}
	
	public int getCurrentListeners() {
		return currentListeners;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getPeakListeners() {
		return peakListeners;
	}
	
	public int getMaxListeners() {
		return maxListeners;
	}
	
	public int getUniqueListeners() {
		return uniqueListeners;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public String getDescription() {
		return description;
	}
}
