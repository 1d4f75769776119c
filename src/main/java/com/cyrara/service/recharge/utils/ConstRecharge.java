/*
 * Shared static shop and picto state, plus helpers for opening hours and the initial map position.
 * Opening hours are a list of days starting Monday, each a list of periods, each a list of HH:mm
 * strings, opening then closing. openingHoursStrToList and openingHoursListToStr convert that
 * shape to and from a string delimited by #, | and _. isShopOpen and getShopOpeningHours check
 * today's periods against the current time. myGetLatLngZoom picks a map centre and zoom from the
 * current location, the network or locale country, or Paris.
 */
package com.cyrara.service.recharge.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.recharge.R;
import com.cyrara.service.recharge.db.ShopDB;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ConstRecharge {
    /**
     * shops and nearShops start null, unlike shopsList and pictos, so code reading them must check
     * for null first.
     */
    public static Map<String, ShopDB> shops = null;
    public static List<ShopDB> nearShops = null;
    public static List<ShopWithDistance> shopsList = new ArrayList<>();
    public static Map<String, Bitmap> pictos = new HashMap<>();
    /**
     * As a closing time, 00:00 means the period runs until the end of the day, not that it ended
     * at its start.
     */
    private static final String MIDNIGHT = "00:00";

    /**
     * Returns whether the current time falls inside one of today's periods. The periods are
     * scanned in order, and the first one that decides ends the scan: equal start and end means
     * open, a start after now means closed, an end after now means open, and an end of 00:00 means
     * open until midnight.
     */
    public static boolean isShopOpen(List<List<List<String>>> openingHours) {
        if (openingHours.size() == 0) {
            return false;
        }

        // Opening hours are indexed from Monday (0) to Sunday (6)
        int day = 0;
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK numbers Sunday as 1 and Saturday as 7, so each constant is mapped
        // explicitly; Sunday gives index 6 and Monday index 0.
        if (week == Calendar.MONDAY)    { day = 0; }
        if (week == Calendar.TUESDAY)   { day = 1; }
        if (week == Calendar.WEDNESDAY) { day = 2; }
        if (week == Calendar.THURSDAY)  { day = 3; }
        if (week == Calendar.FRIDAY)    { day = 4; }
        if (week == Calendar.SATURDAY)  { day = 5; }
        if (week == Calendar.SUNDAY)    { day = 6; }

        // A list built by openingHoursStrToList can lack closed days at the end of the week,
        // because split drops trailing empty pieces, so a missing index reads as closed.
        if (openingHours.size() <= day) {
            return false;
        }

        List<List<String>> today = openingHours.get(day);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Const.locale);
        Calendar now = Calendar.getInstance();
        Date now_date = now.getTime();
        Date begin_date = null;
        Calendar begin_now = null;
        Date end_date = null;
        Calendar end_now = null;
        // The scan is skipped, reporting closed, only when the first opening time is an empty
        // string, which is what openingHoursStrToList makes of an empty day.
        if ((today == null || today.isEmpty() || today.get(0) == null || today.get(0).isEmpty() || today.get(0).get(0) == null || !today.get(0).get(0).isEmpty())) {
            try {
                for (int i = 0; i < today.size(); i++) {
                    begin_date = sdf.parse(today.get(i).get(0));
                    begin_now = Calendar.getInstance();
                    begin_now.setTime(begin_date);
                    // Parsing HH:mm yields that time on 1 January 1970; copying today's year,
                    // month and day onto it makes it comparable with now, so 09:30 becomes 09:30
                    // today.
                    begin_now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                    begin_date = begin_now.getTime();

                    end_date = sdf.parse(today.get(i).get(1));
                    end_now = Calendar.getInstance();
                    end_now.setTime(end_date);
                    end_now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                    end_date = end_now.getTime();

                    // An identical start and end, such as 00:00_00:00, is read as open around the
                    // clock.
                    if (begin_date.compareTo(end_date) == 0) {
                        return true;
                    } else if (now_date.before(begin_date)) {
                        return false;
                    } else if (now_date.before(end_date)) {
                        return true;
                    } else {
                        // An end of 00:00 becomes the start of today, which now is always past, so
                        // such a period is treated as running to midnight: 18:00_00:00 checked at
                        // 22:15 reports open. Any other passed end moves on to the next period.
                        if (today.get(i).get(1).equals(ConstRecharge.MIDNIGHT)) {
                            return true;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Builds today's localized status: closed, open, opens at a time, closes at a time, or closes
     * at midnight. The checks run in the same order as isShopOpen, but a null list is also
     * accepted here, and a period ending at 00:00 consults the next day's first period.
     */
    public static String getShopOpeningHours(Resources res, List<List<List<String>>> openingHours) {
        if (openingHours == null || openingHours.size() == 0) {
            return res.getString(R.string.is_closed);
        }

        // Opening hours are indexed from Monday (0) to Sunday (6)
        int day = 0;
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (week == Calendar.MONDAY)    { day = 0; }
        if (week == Calendar.TUESDAY)   { day = 1; }
        if (week == Calendar.WEDNESDAY) { day = 2; }
        if (week == Calendar.THURSDAY)  { day = 3; }
        if (week == Calendar.FRIDAY)    { day = 4; }
        if (week == Calendar.SATURDAY)  { day = 5; }
        if (week == Calendar.SUNDAY)    { day = 6; }

        // A day past the stored ones, as when trailing closed days were dropped, reads as closed.
        if (day >= openingHours.size()) {
            return res.getString(R.string.is_closed);
        }

        List<List<String>> today = openingHours.get(day);
        if (today == null || today.size() == 0) {
            return res.getString(R.string.is_closed);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Const.locale);
        Calendar now = Calendar.getInstance();
        Date now_date = now.getTime();
        Date begin_date = null;
        Calendar begin_now = null;
        Date end_date = null;
        Calendar end_now = null;
        try {
            for (int i = 0; i < today.size(); i++) {
                begin_date = sdf.parse(today.get(i).get(0));
                begin_now = Calendar.getInstance();
                begin_now.setTime(begin_date);
                // The same date alignment as in isShopOpen: the parsed HH:mm is moved onto today
                // so it can be compared with now.
                begin_now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                begin_date = begin_now.getTime();

                end_date = sdf.parse(today.get(i).get(1));
                end_now = Calendar.getInstance();
                end_now.setTime(end_date);
                end_now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                end_date = end_now.getTime();

                if (begin_date.compareTo(end_date) == 0) {
                    return res.getString(R.string.is_opened);
                }
                else if (now_date.before(begin_date)) {
                    // With 09:00_12:00|14:00_18:00 checked at 13:00, the first period has ended
                    // and is passed over, and the second gives opens at 14:00.
                    return res.getString(R.string.opens_at, today.get(i).get(0));
                }
                else if (now_date.before(end_date)) {
                    // Inside the period, the message shows its closing time as stored.
                    return res.getString(R.string.closes_at, today.get(i).get(1));
                }
                else {
                    // A period ending at 00:00 is passed only on paper; whether the shop carries
                    // on past midnight depends on the next day's first period.
                    if (today.get(i).get(1).equals(ConstRecharge.MIDNIGHT)) {
                        List<List<String>> tomorrow;
                        // Sunday wraps to Monday, index 0, for the next day. A day past the
                        // stored ones is closed.
                        if (week == Calendar.SUNDAY) {
                            tomorrow = openingHours.get(0);
                        }
                        else {
                            tomorrow = day + 1 < openingHours.size() ? openingHours.get(day+1) : null;
                        }
                        if (tomorrow == null || tomorrow.size() == 0) {
                            return res.getString(R.string.closes_at_midnight);
                        }
                        // When tomorrow starts at 00:00, the hours run across midnight. The end is
                        // rebuilt as today's 00:00, which lies before any later time today. So
                        // today 20:00_00:00 and tomorrow 00:00_02:00, checked at 23:00, give
                        // closes at 02:00.
                        if (tomorrow.get(0).get(0).equals(ConstRecharge.MIDNIGHT)) {
                            end_date = sdf.parse(today.get(i).get(1));
                            end_now = Calendar.getInstance();
                            end_now.setTime(end_date);
                            end_now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                            end_date = end_now.getTime();
                            if (end_date.after(now_date)) {
                                return res.getString(R.string.is_opened);
                            }
                            else {
                                return res.getString(R.string.closes_at, tomorrow.get(0).get(1));
                            }
                        }
                        else {
                            // Tomorrow opens after midnight, so the shop closes at midnight
                            // tonight.
                            return res.getString(R.string.closes_at_midnight);
                        }
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached when every period has ended without deciding, or when a time failed to parse.
        return res.getString(R.string.is_closed);
    }

    // Days are separated by '#', periods by '|' and the hours of a period by '_'
    public static List<List<List<String>>> openingHoursStrToList(String openingHoursStr) {
        // 09:00_12:00|14:00_18:00#10:00_16:00 gives two days, the first with two periods and the
        // second with one.
        List<List<List<String>>> openingHours = new ArrayList<>();
        // String.split drops trailing empty pieces, so closed days at the end disappear and the
        // list can hold fewer than seven days; callers check the size.
        for (String day : openingHoursStr.split(Pattern.quote("#"))) {
            List<List<String>> allTrancheHours = new ArrayList<>();
            // Pattern.quote is needed because split takes a regex, and | on its own is an
            // alternation that matches the empty string between every character.
            for (String allHours : day.split(Pattern.quote("|"))) {
                List<String> listHours = new ArrayList<>();
                // A closed day in the middle, written as nothing between two #, parses to a single
                // period holding one empty string.
                Collections.addAll(listHours, allHours.split(Pattern.quote("_")));
                allTrancheHours.add(listHours);
            }
            openingHours.add(allTrancheHours);
        }
        return openingHours;
    }

    /**
     * Reverses openingHoursStrToList: hours are joined with _, periods with | and days with #. A
     * null or empty day is written as an empty segment.
     */
    public static String openingHoursListToStr(List<List<List<String>>> openingHours) {
        String openingHoursStr = "";
        for (List<List<String>> allTrancheHours : openingHours) {
            if (allTrancheHours == null || allTrancheHours.isEmpty()) {
                openingHoursStr += "#";
                continue;
            }
            for (List<String> listHours : allTrancheHours) {
                for (String hours : listHours) {
                    openingHoursStr += hours + "_";
                }
                // Each hour is followed by _, and the last _ of a period is swapped for |. After
                // the day, the last | becomes #, so [[09:00, 12:00]] followed by an empty day
                // builds 09:00_12:00##.
                openingHoursStr = openingHoursStr.substring(0, openingHoursStr.length() -1) + "|";
            }
            openingHoursStr = openingHoursStr.substring(0, openingHoursStr.length() -1) + "#";
        }
        // The final # is removed, giving 09:00_12:00# in that example. The list must hold at least
        // one day, since with none the string is empty and substring(0, -1) throws.
        return openingHoursStr.substring(0, openingHoursStr.length() -1);
    }

    /**
     * Returns {latitude, longitude, zoom}. It uses the current location with the default zoom when
     * a location is set, and otherwise a country or Paris fallback.
     */
    public static Double[] myGetLatLngZoom(Context ctx) {
        Double[] response = new Double[3];
        response[0] = (Const.mCurrentLocation != null) ? Const.mCurrentLocation.getLatitude() : null;
        response[1] = (Const.mCurrentLocation != null) ? Const.mCurrentLocation.getLongitude() : null;
        response[2] = Double.valueOf(Const.DEFAULT_ZOOM);

        if (response[0] == null || response[1] == null) {
            response = getCountryOrParisLatLngZoom(ctx);
        }

        return response;
    }

    /**
     * Fallback centre: the country from the mobile network's ISO code is geocoded first, then the
     * display country name of Const.locale, and Paris is used when both fail.
     */
    private static Double[] getCountryOrParisLatLngZoom(Context ctx) {
        LatLng latLng = null;
        if (Const.telephonyManager != null) {
            String countryCode = Const.telephonyManager.getNetworkCountryIso();
            if (countryCode != null) {
                latLng = getCountryLatLng(countryCode, Const.locale, ctx);
            }
        }

        if (latLng != null) {
            // Country results use zoom 0.0; only the Paris fallback sets a closer zoom of 11.
            return new Double[]{latLng.latitude, latLng.longitude, 0.0};
        } else {
            String country = Const.locale.getDisplayCountry();
            if (country != null) {
                latLng = getCountryLatLng(country, Const.locale, ctx);
            }

            if (latLng != null) {
                return new Double[]{latLng.latitude, latLng.longitude, 0.0};
            } else {
                return new Double[]{Const.PARIS_LATITUDE, Const.PARIS_LONGITUDE, 11.0};
            }
        }
    }

    /**
     * Geocodes a country code or name to the coordinates of the first matching address. Returns
     * null when the network is unavailable, the lookup throws IOException, or nothing matches.
     */
    private static LatLng getCountryLatLng(String country, Locale locale, Context ctx) {
        LatLng latLng = null;
        if (country != null) {
            List<Address> addresses = null;
            try {
                // Without a network, the geocoder is not called and addresses stays null.
                if (Const.isNetworkAvailable(ctx)) addresses = new Geocoder(ctx, locale).getFromLocationName(country, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
            }
        }

        return latLng;
    }
}
