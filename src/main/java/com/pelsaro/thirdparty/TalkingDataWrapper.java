/*
 * Passes account profile data and custom events to TalkingData, with their extra fields supplied
 * by the game as JSON strings. JSON errors are caught and printed, never thrown to the caller.
 */
package com.pelsaro.thirdparty;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkingDataWrapper {

    public static void setAccount(String accountId, String extrasJsonString) {
        // The account is registered before parsing, so a malformed extras string still sets the
        // account id, only without any extras.
        TDGAAccount account = TDGAAccount.setAccount(accountId);

        // Fields are applied in order, so a JSONException such as a non-numeric level stops at
        // that key and keeps those already set.
        try {
            JSONObject extras = new JSONObject(extrasJsonString);

            if (extras.has("name")) {
                account.setAccountName(extras.getString("name"));
            }

            // Type codes map 0 to ANONYMOUS, 1 to REGISTERED and 11 to TYPE1; any other value
            // leaves the account type unset.
            if (extras.has("type")) {
                int type = extras.getInt("type");
                switch (type) {
                    case 0:
                        account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
                        break;
                    case 1:
                        account.setAccountType(TDGAAccount.AccountType.REGISTERED);
                        break;
                    case 11:
                        account.setAccountType(TDGAAccount.AccountType.TYPE1);
                        break;
                }
            }

            if (extras.has("level")) {
                account.setLevel(extras.getInt("level"));
            }

            if (extras.has("sex")) {
                int sex = extras.getInt("sex");
                // 1 maps to MALE and 2 to FEMALE; every other number, such as 0 or 3, becomes
                // UNKNOW.
                switch (sex) {
                    case 1:
                        account.setGender(TDGAAccount.Gender.MALE);
                        break;
                    case 2:
                        account.setGender(TDGAAccount.Gender.FEMALE);
                        break;
                    default:
                        account.setGender(TDGAAccount.Gender.UNKNOW);
                        break;
                }
            }

            if (extras.has("age")) {
                account.setAge(extras.getInt("age"));
            }

            if (extras.has("server")) {
                account.setGameServer(extras.getString("server"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onEvent(String eventId, String extraJsonString) {
        try {
            JSONObject extras = new JSONObject(extraJsonString);

            // Copies every top-level key into a plain map for TalkingDataGA.onEvent, with nested
            // objects copied as JSONObject values unchanged.
            Map params = new HashMap();

            Iterator<String> iterator = extras.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                params.put(key, extras.get(key));
            }

            // A malformed extras string throws before this line, so no event is sent at all.
            TalkingDataGA.onEvent(eventId, params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceId() {
        return TalkingDataGA.getDeviceId();
    }
}
