/*
 * Stand-in for the game-center SDK's sign-in, billing and exit service, which is not rebuilt here.
 * Init keeps the one instance; miLogin signs in a stand-in account (one uid per process, a new
 * session id per sign-in); miUniPay always answers unpaid, as no billing service is reachable;
 * miAppExit reports that the player confirmed the exit.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final int INIT_SUCCESS = 0;
    private static final int LOGIN_SUCCESS = 0;
    /** Answered by miUniPay: the order was not paid. */
    private static final int PAY_UNPAID = -1;
    private static final int EXIT_CONFIRMED = 10001;

    private static MiCommplatform instance;

    private final MiAppInfo appInfo;
    private final long accountUid = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance = new MiCommplatform(appInfo);
        Log.i(TAG, "init app " + appInfo.getAppId());
        listener.finishInitProcess(new ArrayList<String>(), INIT_SUCCESS);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void updateScreenOrientation(ScreenOrientation orientation) {
        Log.i(TAG, "screen orientation " + orientation);
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "user agreed");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = new MiAccountInfo(accountUid, UUID.randomUUID().toString());
        Log.i(TAG, "signed in uid " + account.getUid() + " for app " + appInfo.getAppId());
        listener.finishLoginProcess(LOGIN_SUCCESS, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "order " + buyInfo.getCpOrderId() + " amount " + buyInfo.getAmount()
                + " extra " + buyInfo.getExtraInfo() + ": not paid, no billing service here");
        listener.finishPayProcess(PAY_UNPAID);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }
}
