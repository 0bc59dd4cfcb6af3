/*
 * Holds a location's coordinates, address parts, display name and URI, filled through setters, and
 * turns them into a JSON string. Only displayName has a getter, so toJson is the main way the
 * other values leave the object. A field left null is omitted from the JSON rather than written as
 * null.
 */
package com.eldaren.email.eas.calendar;

import com.eldaren.email.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class Location2 {

	private Double latitude;
	private Double longitude;
	private Double accuracy;
	private Double altitude;
	private Double altitudeAccuracy;
	private String annotation;

	private String country;
	private String state;
	private String city;
	private String street;
	private String postalCode;

	private String displayName;
	private String locationUri;

	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
	}

	public void setAccuracy(final Double accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(final Double altitude) {
		this.altitude = altitude;
	}

	public void setAltitudeAccuracy(final Double altitudeAccuracy) {
		this.altitudeAccuracy = altitudeAccuracy;
	}

	public void setAnnotation(final String annotation) {
		this.annotation = annotation;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public void setState(final String state) {
		this.state = state;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public void setStreet(final String street) {
		this.street = street;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public void setLocationUri(final String uri) {
		this.locationUri = uri;
	}

	public void setPostalCode(final String postalCode) {
		this.postalCode = postalCode;
	}
	
	/**
	 * With every field null the result is "{}". Keys are added only for set fields, and their
	 * order in the output follows the JSONObject implementation.
	 */
	public String toJson() {
		try {
			final JSONObject jObject = new JSONObject();
			if (latitude != null)
				jObject.put("latitude", latitude);
			if (longitude != null)
				jObject.put("longitude", longitude);
			if (accuracy != null)
				jObject.put("accuracy", accuracy);
			if (altitude != null)
				jObject.put("altitude", altitude);
			if (altitudeAccuracy != null)
				jObject.put("altitudeAccuracy", altitudeAccuracy);
			if (annotation != null)
				jObject.put("annotation", annotation);
			if (country != null)
				jObject.put("country", country);
			if (state != null)
				jObject.put("state", state);
			if (city != null)
				jObject.put("city", city);
			if (street != null)
				jObject.put("street", street);
			if (displayName != null)
				jObject.put("displayName", displayName);
			if (locationUri != null)
				jObject.put("locationUri", locationUri);
			if (postalCode != null)
				jObject.put("postalCode", postalCode);
			return jObject.toString();
		} catch (JSONException e) {
            Logger2.d("Location" , " location data to json fail, " + e.toString());
			return null;
		}
	}
}
