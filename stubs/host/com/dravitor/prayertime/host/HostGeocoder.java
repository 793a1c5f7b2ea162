/*
 * Host stand-in for the device's geocoding service, which is not rebuilt here: a Robolectric
 * shadow of Geocoder that answers a reverse look-up with the places the host knows (add), the
 * nearest first, within half a degree of the point. Robolectric's own Geocoder answers each new
 * instance with nothing, and the app makes a new one for every look-up.
 */
package com.dravitor.prayertime.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class HostGeocoder {
	private static final double NEAR = 0.5;
	private static final List<Address> places = new ArrayList<>();

	public static void add(Address place) {
		places.add(place);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<>();
		for (Address place : places)
			if (distance(place, latitude, longitude) <= NEAR)
				found.add(place);
		found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
		return found.subList(0, Math.min(maxResults, found.size()));
	}

	private static double distance(Address place, double latitude, double longitude) {
		return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
	}
}
