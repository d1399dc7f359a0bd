/*
 * Stand-in for the TalkingData game analytics SDK's account, whose servers can't be had here.
 * Each field set is handed on to the log, tag "TalkingData", with the account id.
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public enum AccountType { ANONYMOUS, REGISTERED, TYPE1 }

    public enum Gender { MALE, FEMALE, UNKNOW }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return new TDGAAccount(accountId);
    }

    private void log(String field, Object value) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " " + field + " " + value);
    }

    public void setAccountName(String name) {
        log("name", name);
    }

    public void setAccountType(AccountType type) {
        log("type", type);
    }

    public void setLevel(int level) {
        log("level", level);
    }

    public void setGender(Gender gender) {
        log("gender", gender);
    }

    public void setAge(int age) {
        log("age", age);
    }

    public void setGameServer(String server) {
        log("server", server);
    }
}
