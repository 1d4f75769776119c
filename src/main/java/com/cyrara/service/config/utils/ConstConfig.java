/*
 * Global mutable state kept in static fields: screen flags for scanning, pin entry and nearby
 * bubbles, a map of BubbleConfig entries keyed by string, and the details and usage mode of the
 * bubble being configured. Mutable fields start empty, false or null, except usage, which defaults
 * to USAGE_HOME.
 */
package com.cyrara.service.config.utils;

import com.cyrara.service.config.api.ChargeInfoResponseAPI;
import com.cyrara.service.config.api.CountriesAPI;
import com.cyrara.service.config.api.RegionsAPI;
import com.cyrara.service.config.api.ShopTypeAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConstConfig {
	//UI
	public static boolean isScanFinished = false;
	public static String bubble = null;
	/**
	 * Starts as an empty map; each value bundles an address, two owner strings and an isOwner
	 * flag.
	 */
	public static Map<String, BubbleConfig> bubbles = new HashMap<String, BubbleConfig>();
	public static List<String> bubblesLastSplash = new ArrayList<String>();
	public static boolean hasBubblesInRange = false;
	public static boolean hasMultipleBubblesInRange = false;
	public static boolean pinScreenIsDone = false;
	public static boolean finishListBubblesActivity = false;
	public static Date blockedDate = null;
	
	//configUser
	public static boolean ownerNameIsWritten = false;
	
	//configBubble
	public static final int USAGE_COMMERCE_PUBLIC = 0;
	/**
	 * The four usage codes run from 0 to 3, and usage holds one of them.
	 */
	public static final int USAGE_COMMERCE_PRIVATE = 1;
	public static final int USAGE_ENTREPRISE = 2;
	public static final int USAGE_HOME = 3;
	public static int usage = USAGE_HOME;
	public static ChargeInfoResponseAPI chargeInfos = null;
	
	public static String name = null;
	public static String address1 = null;
	public static String address2 = null;
	public static String addressComplement = null;
	public static String zipCode = null;
	public static String city = null;
	public static CountriesAPI country = null;
	public static RegionsAPI region = null;
	public static ShopTypeAPI shopType = null;
	public static Double latitude = null;
	public static Double longitude = null;
	public static String description = null;
	public static String facebookID = null;
	public static String tripadvisorURL = null;
	/**
	 * Three levels of nested string lists, null until assigned.
	 */
	public static List<List<List<String>>> openingHours = null;
}
