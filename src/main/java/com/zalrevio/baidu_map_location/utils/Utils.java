/*
 * Flattens a Baidu location into JSON. Coordinates, altitude and the full address sit at the top
 * level, address parts go under addressDetail, and the accuracy radius and location type go under
 * extra.
 */
package com.zalrevio.baidu_map_location.utils;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static JSONObject convertBDLocation(final BDLocation loc) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("altitude", loc.getAltitude());
		json.put("latitude", loc.getLatitude());
		json.put("longitude", loc.getLongitude());
		json.put("address", loc.getAddrStr());
		// Anonymous JSONObject subclasses fill the nested objects in instance initializers. Any
		// JSONException from their put calls propagates to the caller.
		json.put("addressDetail", new JSONObject() {
			{
				put("country", loc.getCountry());
				put("province", loc.getProvince());
				put("city", loc.getCity());
				put("district", loc.getDistrict());
				put("streetName", loc.getStreet());
				put("streetNumber", loc.getStreetNumber());
			}
		});
		json.put("extra", new JSONObject() {
			{
				put("horizontalAccuracy", loc.getRadius());
				put("locationType", loc.getLocType());
			}
		});
		return json;
	}
}
