/*
 * Receives either a location as JSON or an error code with message.
 */
package com.zalrevio.baidu_map_location;

import org.json.JSONObject;

public interface LocationListener {
	void onReceiveLocation(JSONObject location);

	void onError(int code, String message);
}
