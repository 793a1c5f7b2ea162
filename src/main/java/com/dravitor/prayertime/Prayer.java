/*
 * Mutable holder for one row of the prayer list: a prayer name, its time as a display string and a
 * current flag. PrayerListAdapter shows the name and time, but it picks the highlighted row by
 * comparing the name with the saved current prayer rather than by reading the flag.
 */
package com.dravitor.prayertime;

public class Prayer {
	private boolean current =false;
	private String prayer;
	private String prayertime;
	
	public Prayer(boolean current, String prayer, String prayertime) {
		this.current = current;
		this.prayer = prayer;
		this.prayertime = prayertime;
	}
	public boolean isCurrent() {
		return current;
	}
	public void setCurrent(boolean current) {
		this.current = current;
	}
	public String getPrayer() {
		return prayer;
	}
	public void setPrayer(String prayer) {
		this.prayer = prayer;
	}
	public String getPrayertime() {
		return prayertime;
	}
	public void setPrayertime(String prayertime) {
		this.prayertime = prayertime;
	}
	
	
	
	
}
