package com.cyrara.service.config.utils;

/**
 * One opening-hours row of ShopRegistrationScreen3: a time span and the days it applies to.
 * A new row is not virgin: only a row with no day ticked is dropped.
 */
public class Step3ListSchedule {
	public int hourStart = 0;
	public int minStart = 0;
	public int hourEnd = 23;
	public int minEnd = 59;
	public boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
	public boolean virgin = false;

	public Step3ListSchedule() {
	}

	public Step3ListSchedule(int hourStart, int minStart, int hourEnd, int minEnd, boolean monday, boolean tuesday,
			boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
		this.hourStart = hourStart;
		this.minStart = minStart;
		this.hourEnd = hourEnd;
		this.minEnd = minEnd;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.sunday = sunday;
	}
}
