/*
 * Checks MainActivity against the application declared in the manifest, with a fresh activity per
 * test built by startApp. Tests that must steer the SDK's answers call spySdk, which wraps the
 * instance the application's init stored and makes MiCommplatform.getInstance return that spy, so
 * the activity's own calls land on it. reset undoes the static mock and clears MainActivity.mSelf
 * so no test sees another's activity. What the game was told is read back from log entries under
 * the tag "Unity".
 */
package com.jalmezo.kdjd.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Left without serverName and the closing brace on purpose: tests append either
     * ,"serverName":"one"} or just } to build a complete or an incomplete order. Its price "30"
     * becomes amount 30 in MiBuyInfo.
     */
    private static final String ORDER = "{\"orderId\":\"o-7\",\"goodId\":\"g\",\"serverId\":\"s\",\"userId\":\"u\","
            + "\"roleId\":\"r\",\"roleLv\":\"3\",\"roleName\":\"hero\",\"gameVer\":\"1\",\"price\":\"30\","
            + "\"extraData\":\"x\",\"balance\":\"5\",\"vipLv\":\"2\",\"guildName\":\"gd\"";

    private MainActivity activity;
    private MiCommplatform sdk;
    private MockedStatic<MiCommplatform> sdkStatic;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void reset() {
        // Null when the test never called spySdk or has already closed the mock itself, as the
        // exit test does.
        if (sdkStatic != null) {
            sdkStatic.close();
        }
        // mSelf is static, so without this it would outlive this test's activity.
        MainActivity.mSelf = null;
    }

    /** Routes the activity's SDK calls to a spy of the instance the application initialised. */
    private MiCommplatform spySdk() {
        // Needs the instance created during application start, so it only works after startApp;
        // Mockito's spy copies that instance's state.
        sdk = spy(MiCommplatform.getInstance());
        // CALLS_REAL_METHODS keeps every other static member real; only getInstance is redirected
        // below.
        sdkStatic = mockStatic(MiCommplatform.class, CALLS_REAL_METHODS);
        sdkStatic.when(MiCommplatform::getInstance).thenReturn(sdk);
        return sdk;
    }

    private List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void appStartInitialisesSdkAndGoesFullScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MiAppApplication);
        assertNotNull(MiAppApplication.appInfo);
        assertNotNull(MiCommplatform.getInstance());
        assertSame(activity, MainActivity.mSelf);
        // Masks the two bits so other visibility flags the activity sets don't affect the check.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.
        assertEquals(1, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void initLocksSdkAndActivityToLandscape() {
        spySdk();
        activity.Init("ignored");
        verify(sdk).updateScreenOrientation(ScreenOrientation.horizontal);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void loginAgreesThenSignsInAndNotifiesGame() {
        spySdk();
        activity.Login("", "0");
        // onUserAgreed must come before miLogin, and the activity passes itself as the login
        // listener.
        InOrder order = inOrder(sdk);
        order.verify(sdk).onUserAgreed(activity);
        order.verify(sdk).miLogin(activity, activity);
        String uid = activity.GetUid();
        assertFalse(uid.isEmpty());
        // After sign-in, GetSdkUid and GetToken both return the same string as GetUid.
        assertEquals(uid, activity.GetSdkUid());
        assertEquals(uid, activity.GetToken());
        assertFalse(activity.GetUserName().isEmpty());
        assertEquals(Arrays.asList("KKAndroidSdkMgr.LoginNotify(Successful)"), gameMessages());
    }

    @Test
    public void loginWithOtherCodeChangesNothing() {
        spySdk();
        // Reports a non-success code with a null account, so the activity must leave uid, name and
        // messages empty without reading the account.
        doAnswer(call -> {
            call.getArgument(1, OnLoginProcessListener.class).finishLoginProcess(-12, null);
            return null;
        }).when(sdk).miLogin(any(), any());
        activity.Login("", "0");
        assertEquals("", activity.GetUid());
        assertEquals("", activity.GetUserName());
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void rechargeCopiesOrderAndStaysUnpaid() {
        // Without spySdk, miUniPay reports -1, so the order fields are copied but no
        // ChargingNotify is sent.
        activity.AsyncRecharge(ORDER + ",\"serverName\":\"one\"}");
        assertEquals("o-7", activity.currOrderId);
        // guildName is stored in currPartyName.
        assertEquals("gd", activity.currPartyName);
        assertEquals("one", activity.currServerName);
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void paidRechargeNotifiesGameAndOrderWithAKeyMissingIsNotPaid() {
        List<MiBuyInfo> paid = new ArrayList<>();
        spySdk();
        doAnswer(call -> {
            // Argument 1 is the MiBuyInfo built from the JSON and argument 2 the activity's
            // listener; answering 0 counts as paid.
            paid.add(call.getArgument(1));
            call.getArgument(2, OnPayProcessListener.class).finishPayProcess(0);
            return null;
        }).when(sdk).miUniPay(any(), any(), any());
        activity.AsyncRecharge(ORDER + ",\"serverName\":\"one\"}");
        assertEquals("o-7", paid.get(0).getCpOrderId());
        assertEquals(30, paid.get(0).getAmount());
        assertEquals("hero", paid.get(0).getExtraInfo().getString("roleName"));
        assertEquals("one", paid.get(0).getExtraInfo().getString("serverName"));
        // Without serverName it would be paid with the previous order's server.
        activity.AsyncRecharge(ORDER.replace("o-7", "o-8") + "}");
        // Still one, because the order that lacks serverName never reached miUniPay.
        assertEquals(1, paid.size());
        // Exactly one notification, and it comes from the first order.
        assertEquals(Arrays.asList("KKAndroidSdkMgr.ChargingNotify(Successful)"), gameMessages());
    }

    @Test
    public void exitKillsProcessOnlyWhenConfirmed() {
        spySdk();
        doAnswer(call -> {
            // 10002 is not the code the activity treats as a confirmation, so pressing back leaves
            // the process alive.
            call.getArgument(1, OnExitListner.class).onExit(10002);
            return null;
        }).when(sdk).miAppExit(any(), any());
        activity.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Closing the mock lets ExitSDK reach the initialised instance, whose miAppExit answers
        // 10001. Setting the field to null stops reset from closing the mock a second time.
        sdkStatic.close();
        sdkStatic = null;
        activity.ExitSDK();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deviceInfo() {
        // The platform forwards this key from System to Secure; Robolectric keeps the System table apart.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // GetImei returns the ANDROID_ID value written above.
        assertEquals("a1b2c3", activity.GetImei());
        assertFalse(activity.SdkIsLikeIphoneX());
        // Declaring this system feature turns SdkIsLikeIphoneX true.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(activity.SdkIsLikeIphoneX());
        // Under Robolectric, both calls return the four-letter string "null", not a null
        // reference.
        assertEquals("null", activity.GetMacAddress());
        assertEquals("null", activity.GetOsVersion());
    }

    @Test
    public void channelData() {
        // GetPlatformData is key=value lines separated by newlines; the surrounding \n make each
        // check match a whole line rather than part of a longer key or value.
        assertTrue(activity.GetPlatformData().contains("\nid=kdmm08\n"));
        assertTrue(activity.GetPlatformData().contains("\nnotExistLogoutChannel=kdmm08\n"));
        assertEquals("kdmm08", activity.GetChannelId());
        assertEquals("YOUR_XIAOMI_APP_KEY", activity.GetGameKey());
        assertEquals("", activity.GetThirdPartyUid());
    }

    @Test
    public void splashAndCoverFilesReadBackAsAssets() {
        assertEquals(0, activity.GetSplashType());
        byte[] loading = activity.GetInnerAssetFile(activity.GetLoadingFileName());
        byte[] cover = activity.GetInnerAssetFile(activity.GetGetCoverFileName());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Both assets begin with the PNG signature but differ in content, so each name points at
        // its own file.
        assertArrayEquals(png, Arrays.copyOf(loading, 4));
        assertArrayEquals(png, Arrays.copyOf(cover, 4));
        assertFalse(Arrays.equals(loading, cover));
        // A missing asset yields null rather than an exception.
        assertNull(activity.GetInnerAssetFile("no_such_asset"));
    }

    @Test
    public void openUrlStartsViewIntent() {
        activity.OpenUrl("https://example.com/notice");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/notice"), started.getData());
    }

    @Test
    public void serviceCheckMatchesExactClassName() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, PushService.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Makes the ActivityManager report PushService as the only running service.
        shadowOf(manager).setServices(Arrays.asList(running));
        assertTrue(MainActivity.isServiceWorked(activity, "com.jalmezo.kdjd.mi.PushService"));
        // The match is on the full class name, so a short name such as ".PushService" fails.
        assertFalse(MainActivity.isServiceWorked(activity, ".PushService"));
    }
}
