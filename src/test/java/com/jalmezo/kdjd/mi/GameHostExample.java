/*
 * Drives MainActivity the way the game does, in a fixed order: Init, Login, the getters, a
 * recharge, starting and running PushService through addNotification, then ExitSDK. Nothing is
 * asserted, so the test passes unless a call throws; its value is the printed trace. Messages
 * meant for the game are read from the Robolectric log under the tag "Unity", and showMessages
 * prints only entries logged since its previous call.
 */
package com.jalmezo.kdjd.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays the game's part: Robolectric starts the app from its manifest, then this calls MainActivity
 * as the Unity game would and prints what each call returns and what KKAndroidSdkMgr receives.
 * Run with: mvn -q test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    /**
     * Count of "Unity" log entries already printed, used as a cursor so each showMessages call
     * skips what earlier calls showed.
     */
    private int messagesShown;

    @Test
    public void playTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getSimpleName());
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        game.Init("");
        System.out.println("Init: landscape "
                + (game.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        game.Login("", "0");
        System.out.println("Login:");
        showMessages();
        System.out.println("GetUid: " + game.GetUid());
        System.out.println("GetPlatformData:\n" + game.GetPlatformData());
        // GetInnerAssetFile gives null for a missing asset, as MainActivityTest checks, so
        // loading.length throws if the loading file is absent.
        byte[] loading = game.GetInnerAssetFile(game.GetLoadingFileName());
        System.out.println("GetInnerAssetFile(" + game.GetLoadingFileName() + "): " + loading.length + " bytes");

        game.AsyncRecharge("{\"orderId\":\"order-1\",\"goodId\":\"gem60\",\"serverId\":\"s1\","
                + "\"userId\":\"" + game.GetUid() + "\",\"roleId\":\"r1\",\"roleLv\":\"10\","
                + "\"roleName\":\"hero\",\"gameVer\":\"1.0\",\"price\":\"6\",\"extraData\":\"gems\","
                + "\"balance\":\"0\",\"vipLv\":\"1\",\"guildName\":\"guild\",\"serverName\":\"one\"}");
        // Fixed text, not the outcome; the showMessages call that follows shows whether a
        // ChargingNotify reached the game.
        System.out.println("AsyncRecharge: order-1 for 6");
        showMessages();

        PushService.addNotification(0, "title", "content title", "detail");
        // addNotification only requests the start; Robolectric records the intent, and the next
        // line creates the service and delivers that intent with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("addNotification: started " + started.getComponent().getClassName());
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        PushService.cleanAllNotification();

        game.ExitSDK();
        // Robolectric records killProcess in ShadowProcess instead of ending the test JVM.
        System.out.println("ExitSDK: process killed " + ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void showMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        if (messagesShown == messages.size()) {
            System.out.println("  KKAndroidSdkMgr: no new message");
        }
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("  game received " + messages.get(messagesShown).msg);
        }
    }
}
