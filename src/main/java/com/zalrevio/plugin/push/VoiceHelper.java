/*
 * Creates notification channels that play custom sounds, and plays a one-shot sound named in a
 * push payload. initChannel works only when isBrandHuawei or isBrandOppo is true. It reads a JSON
 * array of channel definitions from a config file in app storage, or from a bundled raw resource
 * when that file is missing. sendNotice plays the raw sound named in a payload through one static
 * MediaPlayer. Each call replaces that player, and the player frees itself when the sound ends.
 */
package com.zalrevio.plugin.push;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.library_push_base.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VoiceHelper {

    /**
     * Shared by every sendNotice call. It holds the player that is currently sounding, or null
     * once that player finishes or when no sound was found.
     */
    private static MediaPlayer mPlayer;

    public static void initChannel(Activity activity) {
        if (!isBrandHuawei() && !isBrandOppo()) {
            return;
        }
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        // The file under files/www/voice takes priority over the raw resource named config.
        File config = new File(activity.getFilesDir() + File.separator + "www/voice", "config.json");
        int resId = ResourceUtils.raw("config");
        // Neither source exists, so no channels are created.
        if (!config.exists() && resId == 0) {
            return;
        }
        try {
            if (config.exists()) {
                inputStream = new FileInputStream(config);
            } else {
                inputStream = activity.getResources().openRawResource(resId);
            }

            inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            reader = new BufferedReader(inputStreamReader);

            String line;
            StringBuilder json = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. The JSON still parses because newlines
                // between tokens are only whitespace.
                json.append(line);
            }

            JSONArray array = new JSONArray(json.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // With a null fallback, a missing key gives null, so the isEmpty check below
                // catches both missing and empty values. The description alone may stay null.
                String channelName = item.optString("channelName", null);
                String channelId = item.optString("channelId", null);
                String channelDescription = item.optString("channelDescription", null);
                String fileName = item.optString("fileName", null);
                if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(fileName)) {
                    Timber.e("channelName & channelId & fileName 不能为空");
                    continue;
                }
                Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + File.separator + "raw" + File.separator + fileName);

                Utils.createNotificationChannel(activity, channelId, channelName, channelDescription, uri);
            }
        } catch (Exception e) {
            // A read or parse failure stops the rest of the loop, and any channels already created
            // stay in place.
            e.printStackTrace();
        } finally {
            // Closes all three streams, even when reading failed partway through.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The payload must be JSON with a fileName that names a raw resource. A malformed payload is
     * logged and ignored.
     */
    public static void sendNotice(Context context, String payload) {
        try {
            JSONObject jo = new JSONObject(payload);
            String fileName = jo.optString("fileName", null);
            if (TextUtils.isEmpty(fileName)) {
                Timber.e("fileName 不能为空");
                return;
            }
            // Stops and releases any sound still playing, so a new notice cuts off the previous
            // one.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            // A name with no raw resource, or a sound the player can't open, plays nothing.
            int sound = ResourceUtils.raw(fileName);
            mPlayer = sound == 0 ? null : MediaPlayer.create(context, sound);
            if (mPlayer == null) {
                Timber.e("没有声音文件 %s", fileName);
                return;
            }
            mPlayer.setLooping(false);
            // MediaPlayer.create returns an already prepared player, so start it directly
            mPlayer.start();
            // When the sound ends, the player is released and the shared field is cleared, so the
            // next call does not stop a player that is already released.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isBrandXiaoMi() {
        // Each brand check matches either Build.BRAND or Build.MANUFACTURER, ignoring case.
        return "xiaomi".equalsIgnoreCase(Build.BRAND) || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandHuawei() {
        return "huawei".equalsIgnoreCase(Build.BRAND) || "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandOppo() {
        return "oppo".equalsIgnoreCase(Build.BRAND) || "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
