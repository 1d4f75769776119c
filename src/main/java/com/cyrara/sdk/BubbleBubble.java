/*
 * Holds a device address and event, naming it with ScanHandler's generic prefix plus the last
 * MAC_ADDRESS_MINOR_LENGTH address characters without colons.
 */
package com.cyrara.sdk;

public class BubbleBubble {

    public String address = null;
    public String name = null;
    public String event = null;

    public BubbleBubble(String _address, String _event)
    {
        address = _address;
        name = ScanHandler.BUBBLE_GENERIC_START_OF_NAME + _address.substring(_address.length() - ScanHandler.MAC_ADDRESS_MINOR_LENGTH, _address.length()).replace(":", "");
        event = _event;
    }
}
