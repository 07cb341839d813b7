/*
 * Initializes MiCommplatform once per process, before any activity starts, using a MiAppInfo that
 * carries the app id and key. The static appInfo keeps that object reachable. The init listener
 * only logs and reports success whatever result arrives, so nothing in the game waits on
 * initialization.
 */
package com.jalmezo.kdjd.mi;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiAppApplication extends Application {
    public static MiAppInfo appInfo;
    /**
     * 获取登陆的session
     */
    private String session;
    private String myAppId;
    private String myAppKey;

    @Override
    public void onCreate() {
        super.onCreate();
        // 设置相应的信息项
        appInfo = new MiAppInfo();
        //小米appid
        appInfo.setAppId("YOUR_XIAOMI_APP_ID");
        //小米appkey
        appInfo.setAppKey("YOUR_XIAOMI_APP_KEY");

        // 统一初始化
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> infos, int result) {
                Log.i("xiaomi", "初始化成功！");
            }

            @Override
            public void onMiSplashEnd() {

            }
        });
    }

}
