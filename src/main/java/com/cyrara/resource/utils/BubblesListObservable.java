/*
 * Keeps a lazily created list of bubbles built from addresses and notifies observers with each
 * BubbleBubble, which is tagged "ENTER" when added and "EXIT" when removed. Null or empty
 * addresses are ignored.
 */
package com.cyrara.resource.utils;

import com.cyrara.sdk.BubbleBubble;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class BubblesListObservable extends Observable  {

	private List<BubbleBubble> bubbles = null;

	public void addBubble(String address) {
		if (ML.isValidStr(address)) {
			BubbleBubble bubble = new BubbleBubble(address, "ENTER");
			if (bubbles == null) {
				bubbles = new ArrayList<>();
			}
			bubbles.add(bubble);
			setChanged();
			notifyObservers(bubble);
		}
	}

	public void removeBubble(String address) {
		if (ML.isValidStr(address)) {
			BubbleBubble bubble = new BubbleBubble(address, "EXIT");
			if (bubbles == null) {
				bubbles = new ArrayList<>();
			}
			int i = 0;
			// Only the first case-insensitive address match is removed, and observers get the EXIT
			// bubble even when nothing matched.
			for (; i < bubbles.size(); i++) {
				BubbleBubble bTmp = bubbles.get(i);
				if (bTmp.address.equalsIgnoreCase(bubble.address)) {
					break;
				}
			}
			if (i < bubbles.size()) {
				bubbles.remove(i);
			}
			setChanged();
			notifyObservers(bubble);
		}
	}
}
