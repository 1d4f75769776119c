/*
 * Stand-in for the phone's geocoding service (see README): Geocoder's address search answers from
 * the places of stubs/data/places.json, matched by zip code, else by city, at the place's centre.
 */
package com.cyrara.host;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (String field : new String[]{"zip_code", "city"})
            for (JsonElement element : Backend.read("places.json").getAsJsonArray()) {
                JsonObject place = element.getAsJsonObject();
                if (found.isEmpty() && Pattern.compile("\\b" + Pattern.quote(place.get(field).getAsString()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(locationName).find()) {
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(place.get("lat").getAsDouble());
                    address.setLongitude(place.get("lng").getAsDouble());
                    address.setPostalCode(place.get("zip_code").getAsString());
                    address.setLocality(place.get("city").getAsString());
                    address.setCountryCode(place.get("country").getAsString());
                    found.add(address);
                }
            }
        return found.subList(0, Math.min(maxResults, found.size()));
    }
}
