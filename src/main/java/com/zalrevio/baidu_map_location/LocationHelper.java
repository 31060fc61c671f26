/*
 * Wraps the Baidu location client so that a location fix reaches a caller-supplied listener as
 * JSON. The constructor configures the client and registers one callback. start stores the
 * listener and starts the client. The callback converts GPS, network and offline results through
 * Utils.convertBDLocation and reports every other location type through onError, then stops the
 * client. Because the listener field is read when the callback runs, the most recent start call
 * decides who is notified.
 */
package com.zalrevio.baidu_map_location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrevio.baidu_map_location.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

	private LocationClient client;

	/**
	 * Set only by start; while it is null, results and errors are dropped.
	 */
	private LocationListener listener;

	public LocationHelper(Context context) {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
		option.setScanSpan(1500);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
		option.setOpenGps(true);//可选，默认false,设置是否使用gps
		option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
		option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
		option.SetIgnoreCacheException(true);//可选，默认false，设置是否收集CRASH信息，默认收集
		option.setWifiCacheTimeOut(5 * 60 * 1000);//可选，默认5分钟。如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
		option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        option.setIsNeedAltitude(true);//可选。设置定位时是否需要返回海拔高度信息。默认不需要，即参数为false。如果设置需要，定位时会多消耗200ms左右。
        option.setIsNeedAddress(true);//可选。设置是否需要地址信息，默认不需要。
        option.setIsNeedLocationDescribe(true);//可选。设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”。默认不需要。
        option.setIsNeedLocationPoiList(true);//可选。设置是否需要POI结果，可以在BDLocation.getPoiList里得到。默认不需要。

		// The client gets the application context rather than the context that was passed in.
		client = new LocationClient(context.getApplicationContext());
		client.setLocOption(option);

		client.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				int locType = location.getLocType();
				switch (locType) {
					case BDLocation.TypeGpsLocation://GPS定位结果，GPS定位成功会返回此定位结果
					case BDLocation.TypeNetWorkLocation://网络定位结果，网络定位成功会返回此定位结果
					case BDLocation.TypeOffLineLocation://离线定位结果，通过requestOfflineLocaiton调用时对应的定位结果
						if (listener != null) {
							try {
								JSONObject json = Utils.convertBDLocation(location);
								listener.onReceiveLocation(json);
							} catch (JSONException e) {
								Log.e("LocationHelper", e.getMessage());
							}
						}
						break;
					default:
						if (listener != null) {
							listener.onError(location.getLocType(), "定位失败，具体信息请参考百度地图相关错误码");
						}
						break;
				}
				// Stops after any callback, success or error, so the 1500 ms scan span ends once
				// the first result has been handled.
				client.stop();
			}
		});
	}

	public void start(LocationListener listener) {
		this.listener = listener;
		client.start();
	}

	public void stop() {
		if (client != null) {
			client.stop();
		}
	}
}
