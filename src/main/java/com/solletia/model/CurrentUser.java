/*
 * Keeps one shared instance of the signed-in user, built from values stored in DbUtil's config.
 * getCurrentInstance returns the cached instance or builds it. getRefreshedInstance always rereads
 * the config and replaces the cache. clearCurrentInstance blanks the stored values and drops the
 * cache, so the next read starts from the config again.
 */
package com.solletia.model;

import android.util.Log;

import com.solletia.util.DbUtil;

public class CurrentUser extends User {

    private static CurrentUser instance;
    private static final String TAG = "CurrentUser";

    private CurrentUser(){}

    public static CurrentUser getRefreshedInstance()
    {
        Log.i(TAG, "user is null");

        //read current user details from db
        instance = null;
        // The private constructor means instances come only from here.
        instance = new CurrentUser();
        instance.setUserID(DbUtil.getDbUtil().getLongConfig("userID"));
        instance.setFirstName(DbUtil.getDbUtil().getStringConfig("firstName"));
        instance.setLastName(DbUtil.getDbUtil().getStringConfig("lastName"));
        instance.setPosition(DbUtil.getDbUtil().getStringConfig("position"));
        instance.setDepartment(DbUtil.getDbUtil().getStringConfig("department"));
        // Passes false so that loading the status does not write it back to the config.
        instance.setCurrentStatus(DbUtil.getDbUtil().getIntConfig("userStatus"), false);
        // A negative stored id yields null and leaves the cache empty, so each later
        // getCurrentInstance call rereads the config.
        if (instance.getUserID() < 0)
            instance = null;

        return instance;
    }

    public static CurrentUser getCurrentInstance(){
        Log.i(TAG, "Get Current user");
        if (instance == null) {
            instance = getRefreshedInstance();
        }

        return instance;

    }

    public static void clearCurrentInstance(){

        DbUtil.getDbUtil().setConfig("userID", "");
        DbUtil.getDbUtil().setConfig("firstName", "");
        DbUtil.getDbUtil().setConfig("lastName", "");
        DbUtil.getDbUtil().setConfig("position", "");
        DbUtil.getDbUtil().setConfig("department", "");
        // The status is reset to -1 rather than an empty string.
        DbUtil.getDbUtil().setConfig("userStatus", -1);
        instance = null;

    }

    public void setCurrentStatus(int currentStatus, boolean saveStatus) {
        super.setStatus(currentStatus);
        // The status is persisted only when asked. Otherwise the change lives only in this
        // instance and is lost on the next refresh.
        if(saveStatus){
            DbUtil.getDbUtil().setConfig("userStatus", currentStatus);
        }
    }
}
