/*
 * Stand-in for the TalkingData game analytics SDK, whose servers can't be had here. Events are
 * handed on to the log, tag "TalkingData"; the SDK's device id is a random UUID made once and kept
 * for the process.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class TalkingDataGA {
    static final String TAG = "TalkingData";
    private static final String deviceId = UUID.randomUUID().toString();

    public static void onEvent(String eventId, Map eventData) {
        Log.i(TAG, "event " + eventId + " " + eventData);
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
