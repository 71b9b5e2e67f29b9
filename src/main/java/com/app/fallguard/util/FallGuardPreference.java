/*
 * Keeps the logged-in user as Gson JSON, a login flag and that user's channel list in one private
 * SharedPreferences file. The channel list has no key of its own: it lives in the stored user's
 * "channel" property as one string, so channel reads and writes go through getLoggedUser and
 * saveLoggedUser.
 */
package com.app.fallguard.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.backendless.BackendlessUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public  class FallGuardPreference {


    public static String UserInfo ="UserInfo";
    public static String LISTSUBSCRIBE = "listSubscribe";

    Context context;

    public FallGuardPreference(Context context){
        this.context=context;
    }

    /**
     * Every accessor opens the same "FallGurad" file; each writer takes a fresh editor and commits
     * it synchronously.
     */
    public SharedPreferences.Editor getEditPref() {
        SharedPreferences shPref= context.getSharedPreferences("FallGurad", Context.MODE_PRIVATE);
        return shPref.edit();
    }

    public void saveLoggedUser(String user){
        SharedPreferences.Editor editor = getEditPref();
        editor.putString(UserInfo,user);
        editor.commit();
    }

    public void clearLoggedUser() {
        SharedPreferences.Editor editor = getEditPref();
        // Wipes every key in the file, so the isLoggin flag is reset along with the user.
        editor.clear();
        editor.commit();
    }

    public void saveLogging(boolean logging){
        SharedPreferences.Editor editor = getEditPref();
        editor.putBoolean("isLoggin",logging);
        editor.commit();
    }

    public boolean getLogging() {
        SharedPreferences shPref = context.getSharedPreferences("FallGurad", Context.MODE_PRIVATE);
        return shPref.getBoolean("isLoggin", false);
    }

    public BackendlessUser getLoggedUser() {
        SharedPreferences shPref=context.getSharedPreferences("FallGurad", Context.MODE_PRIVATE);
        // With nothing saved the stored value is empty, and Gson then gives null, so the channel
        // methods below need a saved user first.
        String userTojson=shPref.getString(UserInfo, "");
        return new Gson().fromJson(userTojson, BackendlessUser.class);
    }

    public List<String> getLoggedUserChannel(){
        String  channelList= (String) getLoggedUser().getProperties().get("channel");
        List<String> channels=new ArrayList<>();
        if(channelList!=null) {
         if (!channelList.isEmpty()) {
                // channels are stored as one comma-separated string
                String[] listData = channelList.split(", ");

                for (int i = 0; i < listData.length; i++) {
                    channels.add(listData[i]);
                }
            }
        }
        return channels;
    }


    public void saveLoggedUserChannel(String channelList){
            // Read-modify-write: it replaces only the channel property and re-saves the whole user
            // JSON, so pass names joined by ", ".
            BackendlessUser backendlessUser=getLoggedUser();
            backendlessUser.setProperty("channel",channelList);
            saveLoggedUser(new Gson().toJson(backendlessUser));
    }
}
