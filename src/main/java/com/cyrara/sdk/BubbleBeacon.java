/*
 * Holds one beacon's data in two forms: a scan result with uuid and distance, or an event record
 * with major, minor, event and timestamp, as kept in beaconsEvents.
 */
package com.cyrara.sdk;

import java.text.DecimalFormat;

public class BubbleBeacon {

    public String			uuid = null;
    public String			major = null;
    public String			minor = null;
    /**
     * -1 marks a distance or timestamp that was not set.
     */
    public double			distance = -1;
    public String			event = null;
    public long				timestamp = -1;

    protected BubbleBeacon(String _uuid, String _major, String _minor, double _distance)
    {
        ML.e("SDK", "New BubbleBeacon : " + _uuid + " " + _major + " " + _minor + " " + new DecimalFormat("00.00").format(_distance));
        uuid = _uuid;
        major = _major;
        minor = _minor;
        distance = _distance;
		
		event = null;
		timestamp = -1;
    }
	
	protected BubbleBeacon(String _major, String _minor, String _event, long _timestamp)
    {
        ML.e("SDK", "New BubbleBeacon : " + _major + " " + _minor + " " + _event + " " + _timestamp);
        uuid = null;
        major = _major;
        minor = _minor;
        distance = -1;
        event = _event;
		timestamp = _timestamp;
    }
}
