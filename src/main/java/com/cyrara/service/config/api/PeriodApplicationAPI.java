/*
 * JSON model holding period, start and end as ints.
 */
package com.cyrara.service.config.api;

public class PeriodApplicationAPI {
	
	public int period;
	
	public int start;
	
	public int end;

}
