/*
 * Plain holder of one bubble's address, two owner strings and an isOwner flag, all public and
 * settable after construction.
 */
package com.cyrara.service.config.utils;

public class BubbleConfig {
	public String address = null;
	public String owner1 = null;
	public String owner2 = null;
	public Boolean isOwner = null;
	
	public BubbleConfig(String address, String owner1, String owner2, Boolean isOwner) {
		this.address = address;
		this.owner1 = owner1;
		this.owner2 = owner2;
		this.isOwner = isOwner;
	}
}
