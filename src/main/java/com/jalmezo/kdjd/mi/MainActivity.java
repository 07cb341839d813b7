/*
 * Hosts the Unity player and bridges the game to MiCommplatform login, payment and exit. Login
 * runs the SDK login on the UI thread, finishLoginProcess stores the uid and session, and
 * UnitySendMessage reports success to the KKAndroidSdkMgr object. AsyncRecharge copies a JSON
 * order into the curr* fields, then doSdkPay either starts a MiCommplatform payment or opens a URL
 * taken from the order. Many entry points are empty, and the getters return fixed fields or login
 * results. mSelf holds the activity statically so PushService's static helpers have a Context,
 * which means onCreate must run before those helpers are called.
 */
package com.jalmezo.kdjd.mi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements OnLoginProcessListener {

  public static MiAppInfo appInfo;
  /**
   * Set in onCreate and read by PushService.cleanAllNotification and addNotification. A call to
   * either before the activity is created dereferences null.
   */
  static Context mSelf;
  static String mImei = "";
  private String login_bg = "login_bg_KouDaiRiYue_Saturn";  //登陆背景图
  private String loading_bg = "loading_bg_KouDaiRiYue_Saturn"; //loading背景图
  private int splashType =0;      // 开机logo类型  0:竖版  1：横板
  private String channelId = "kdmm08";        //小米渠道ID，在主工程中正式发布给小米一定要修改ID
  private String userId="";                   //小米登陆后返回用户ID
  private String userName="";                 //小米登陆后返回的sessionId
  private String myAppId  = "YOUR_XIAOMI_APP_ID";   //小米appId
  private String myAppKey = "YOUR_XIAOMI_APP_KEY";         //小米appkey
  /**
   * AsyncRecharge overwrites these on every order. If getString throws part-way, every field after
   * the failing key keeps the previous order's value, or null on the first order, and no payment
   * starts.
   */
  String currOrderId, currGoodId, currServerId, currUid, currRoleId, currRoleLv,currRoleName,  currGameVersion, currPrice, currDescription, currBalance, currVipLevel, currPartyName, currServerName;

  private String strUrl="";
  /**
   * Chooses the doSdkPay branch: "true" uses MiCommplatform payment and "false" opens a URL.
   * Nothing in this class assigns it after its initializer, so orders take the "true" branch.
   */
  String currIsAppstore = "true";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mSelf = this;

      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
              View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    // The guard keeps the layoutInDisplayCutoutMode field, which only exists from API 28, from
    // being touched on older devices.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
  }

  /**
   * Compares each running service's class name exactly with serviceName, so a short or relative
   * name never matches. Newer platform releases limit getRunningServices to the caller's own
   * services.
   */
  public static boolean isServiceWorked(Context context, String serviceName) {
    ActivityManager myManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
    for(int i=0;i<runningService.size();i++){
      if(runningService.get(i).service.getClassName().equals(serviceName)){
        return true;
      }
    }
    return false;
  }

  /**
   * platformConfig is ignored. The SDK UI and the activity are both locked to landscape.
   */
  public void Init(String platformConfig)
  {
    Log.i("小米", "初始化1");
    MiCommplatform.getInstance().updateScreenOrientation(
            ScreenOrientation.horizontal);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    Log.i("小米", "初始化2");
  }

  public void AccessToken(String token)
  {

  }

  /**
   * Both parameters are ignored. onUserAgreed is called before every miLogin, and the result comes
   * back asynchronously in finishLoginProcess.
   */
  public void Login(String param, String forcelogin) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i("小米", "调用登陆");
        MiCommplatform.getInstance().onUserAgreed(MainActivity.this);
        doSdkLogin();
      }
    });
  }


    public void Logout()
  {
  }


  public void QuickLogin()
  {
  }

  public void SwitchAccount()
  {
  }

   public void RegAccount(String userId, String password)
  {
  }

  
  public void BindAccount(String customInfo, String notifyUrl)
  {
  }
  
  public void ModifyPassword(String customInfo)
  {    
  }

   public void setLoginInfo(String platformType, String platformData){

  }

  public void EnterPlatformCenter()
  {
  }
  
  public void EnterUserCenter()
  {
  }
  
   public void EnterBBS(String customInfo)
  {
  }

  public void CreateRole(String sdkInfo)
  {
  }

  public void SdkSubmitEvent(String extData)
  {
  }

  public void SendPlayerExtendData(String extData)
  {
  }
  
   public void RoleLevelUp(String sdkInfo)
  {
  }
  
   public void OnPurchaseSucc(String amount)
  {
  }
  
  /**
   * Stays an empty string until a login reports code 0. GetSdkUid and GetToken return the same
   * value.
   */
  public String GetUid()
  {
    return userId;
  }

  
  /**
   * Holds the session id, not a display name.
   */
  public String GetUserName()
  {    
    return userName;
  }
  
  
  public String GetThirdPartyUid()
  {    
    return "";
  }

   public String GetGameKey()
  {
    return myAppKey;
  }
  
  public String GetChannelId()
  {
    return channelId;
  }

  public String GetSdkUid()
  {
    return userId;
  }

  public String GetToken() {
    return userId;
  }
  /**
   * Returns ANDROID_ID on API 28 and above, Build.SERIAL on API 24–27, and ro.serialno below 24.
   * If any step throws, mImei keeps its previous value, which is an empty string if it was never
   * set.
   */
  @SuppressLint("NewApi")
  public String GetImei() {
    try {
      Log.i("TAG", "安卓系统版本识别中...");
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//安卓10.0+
        Log.i("TAG", "安卓10.0+需要动态获取权限");
        mImei = Settings.System.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
      } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {//安卓9.0+
        Log.i("TAG", "安卓9.0+需要动态获取权限");
        mImei = Settings.System.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
      } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
              && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {//安卓7.0+
        Log.i("TAG", "安卓8.0+需要动态获取权限");
        mImei = android.os.Build.SERIAL;
      } else {//安卓7.0-
        Log.i("TAG", "安卓8.0-需要动态获取权限");
        // SystemProperties is not a public class, so it is reached through reflection. invoke
        // passes the Class as the receiver, which a static method ignores.
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method get = c.getMethod("get", String.class);
        mImei = (String) get.invoke(c, "ro.serialno");
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("e", "读取设备序列号异常：" + e.toString());
    }
    Log.i("TAG", "动态获取权限Imei:" + mImei);
    return mImei;
  }

  public void AsyncRecharge(String param)
  {
    try {
      // param must be a JSON object with string-valued keys orderId, goodId, serverId, userId,
      // roleId, roleLv, roleName, gameVer, price, extraData, balance, vipLv, guildName and
      // serverName. A missing key throws JSONException, which is printed, and the order is not paid.
      JSONObject jsonObject = new JSONObject(param);
      currOrderId = jsonObject.getString("orderId");
      currGoodId = jsonObject.getString("goodId");
      currServerId = jsonObject.getString("serverId");
      currUid = jsonObject.getString("userId");
      currRoleId = jsonObject.getString("roleId");
      currRoleLv = jsonObject.getString("roleLv");
      currRoleName = jsonObject.getString("roleName");
      currGameVersion = jsonObject.getString("gameVer");
      currPrice = jsonObject.getString("price");
      currDescription = jsonObject.getString("extraData");
      currBalance = jsonObject.getString("balance");
      currVipLevel = jsonObject.getString("vipLv");
      currPartyName = jsonObject.getString("guildName");
      currServerName = jsonObject.getString("serverName");
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    doSdkPay(currOrderId, currGoodId, currServerId, currUid, currRoleId, currRoleLv, currRoleName,
            currGameVersion, currPrice, currDescription, currBalance, currVipLevel, currPartyName, currServerName,currIsAppstore);
  }




  /**
   * Checks only one vendor feature flag, so notches reported any other way give false.
   */
  public boolean SdkIsLikeIphoneX()
  {
    boolean hasNotchOPPO = getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    Log.i("JalmeZo", "" + hasNotchOPPO);
    return hasNotchOPPO;
  }
  
  public int GetSplashType()
  {
    return splashType;
  }

   public String GetLoadingFileName()
  {
   
    return loading_bg;
  }

   public String GetGetCoverFileName()
  {
    
    return login_bg;
  }


  /**
   * Returns newline-separated key=value lines. channelId fills both id and notExistLogoutChannel,
   * so changing it changes both.
   */
  public String GetPlatformData() {
    /*
	渠道初始化数据，不同渠道定义自己的参数，详细参考各渠道
    */
    return "name=xiaomi\nid=" +channelId+ "\n3rdUserSystem=true\nnotExistLogoutChannel="
            +channelId+ "\nshowCustomServer=true\nsetAccessToken=false\nsubmitDataWhenLogout=false\nshowPrivacy=1" +
            "\nfullScreen=1\ndomain=http://game-server.example";
  }

  
  /**
   * Returns the four-letter string "null", not a null reference, and GetOsVersion does the same.
   */
  public String GetMacAddress()
  {
    return "null";
  }
  
  public String GetOsVersion()
  {
    return "null";
  }

  /**
   * 从assets中读取文件
   * @param fileName 资源文件名
   * @return 文件内容，失败时为null
   */
  public byte[] GetInnerAssetFile(String fileName)
  {
    // The whole asset is buffered in memory. Any IOException, such as an unknown asset name, leads
    // to the null return at the end.
    InputStream asset = null;
    try {
      // 从本地读取资源包
      asset = getApplication().getAssets().open(fileName);
      if (asset != null) {
        ByteArrayOutputStream bout= new ByteArrayOutputStream();
        byte[] buffer=new byte[2048];
        int n;
        while((n=asset.read(buffer))!=-1){
          bout.write(buffer, 0, n);
        }
        asset.close();
        bout.close();
        return bout.toByteArray();
      }
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    return null;
  }

  /**
   * If no app handles ACTION_VIEW for the URI, startActivity throws ActivityNotFoundException,
   * which is not caught here.
   */
  public void OpenUrl(String url)
  {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
  }

  /**
   * Goes through onBackPressed on the UI thread, so a game-requested exit takes the same miAppExit
   * path as the back key.
   */
  public void ExitSDK()
  {
    this.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        onBackPressed();
      }
    });
  }
  /**
   * Returns wlan0's hardware address as upper-case, colon-separated hex, for example bytes
   * 0x0A,0x1B give "0A:1B". With no wlan0 interface, or when any exception occurs (including a
   * null hardware address), the 02:00:00:00:00:00 default is returned.
   */
  private String getLocalMacAddress() {
    String macAddress = "02:00:00:00:00:00";

    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : interfaces) {
        // only interested in the wlan(Wireless Local Area Network无线局域网) interface data
        if (!nif.getName().equalsIgnoreCase("wlan0")) {
          continue;
        }

        // obtains the MAC address for the network interface
        byte[] macBytes = nif.getHardwareAddress();
        StringBuilder macBuilder = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
          // %02X pads each byte to two digits, and Formatter prints a negative byte by its
          // unsigned value, so -1 becomes "FF".
          macBuilder.append(String.format("%02X:", macBytes[i]));
        }

        // remove the last character :
        if (macBuilder.length() > 0) {
          macBuilder.deleteCharAt(macBuilder.length() - 1);
        }

        macAddress = macBuilder.toString();
        Log.v("TAG", "Mac:" + macBuilder.toString());
        // break loop
        break;
      }
    }
    catch (Exception ex) {
      Log.d("TAG", "Mac获取异常:" + ex.getMessage());
    }
    return macAddress;
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so the back key never finishes the activity directly. The
    // process ends only when miAppExit reports code 10001, and any other code leaves the game
    // running.
    Resources resource = this.getResources();
    String exitstr = resource.getString(R.string.exit_game);
    String confirmStr = resource.getString(R.string.exit_confirm);
    String cancelStr = resource.getString(R.string.exit_cancel);
    // 退出游戏
    MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {

      @Override
      public void onExit(int code) {
        if (code == 10001) {
          // 关闭自己的游戏Activity
          android.os.Process.killProcess(android.os.Process.myPid());
        }

      }
    });
  }
  //小米回调登录状态
  @Override
  public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
    // Only code 0 stores the account and sends LoginNotify/Successful. Every other code is
    // ignored, so the game receives no failure message.
    switch (code) {
      case -18006:
        break;
      case -12:
        break;
      case -102:
        break;
      case 0:
        accountInfo = miAccountInfo;
        userId=String.valueOf(accountInfo.getUid());
        userName=miAccountInfo.getSessionId();
        session = miAccountInfo.getSessionId();
        UnitySendMessage("LoginNotify","Successful");
        break;
      default:
        break;
    }
  }
  void UnitySendMessage(String obj, String msg)
  {
    // Every message targets the KKAndroidSdkMgr game object. obj is the method name called there
    // and msg is its single string argument.
    UnityPlayer.UnitySendMessage("KKAndroidSdkMgr", obj, msg);
  }

  //登录成功返回（小米必要）
  private MiAccountInfo accountInfo;
  //小米session
  private String session;
  private void doSdkLogin() {
    Log.i("小米", "do login");
    // The activity passes itself as both context and listener, which is how the result reaches
    // finishLoginProcess.
    MiCommplatform.getInstance().miLogin(this, this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  private void doSdkPay(String orderId, String goodId, String serverId, String userId, String roleId, String roleLv, String roleName, String gameVersion, String price, String extraData, String balance, String vipLevel, String partyName, String serverName,String isappstore) {
    // In the "true" branch, orderId is used as both CP order id and CP user info, and role details
    // travel in the extra Bundle. goodId, serverId and gameVersion are not sent. Any value other
    // than "true" or "false" is only logged.
    if (isappstore.equals("true")){
      Log.i("支付", "支付类型：" + isappstore);
      MiBuyInfo miBuy = new MiBuyInfo();
      miBuy.setCpOrderId(orderId);
      miBuy.setCpUserInfo(orderId);
      // price must be an integer string: "30" gives amount 30. "30.0", an empty string or null
      // throws NumberFormatException, which leaves doSdkPay and AsyncRecharge uncaught.
      miBuy.setAmount(Integer.parseInt(price));
      Log.i("小米balance=", balance);

      //设置自定义参数
      Bundle bundle=new Bundle();
      bundle.putString("balance", balance);
      bundle.putString("vip",  vipLevel);
      bundle.putString("lv",  roleLv);
      bundle.putString("partyName",  partyName);
      bundle.putString("roleName",  roleName);
      bundle.putString("roleId",  roleId);
      bundle.putString("serverName",  serverName);
      miBuy.setExtraInfo(bundle);

      MiCommplatform.getInstance().miUniPay(this, miBuy,
              new OnPayProcessListener() {

                @Override
                public void finishPayProcess(int code) {
                  // Only code 0 sends ChargingNotify/Successful back to the game. Other codes send
                  // nothing.
                  switch (code) {
                    case 0:
                      UnitySendMessage("ChargingNotify","Successful");
                      break;
                    case -18006:
                      break;
                    default:
                      break;
                  }
                }
              });
    }else if (isappstore.equals("false")){
      Log.i("支付", "支付类型：" + isappstore+ "; url:"+extraData );
      try {
        // extraData must be a JSON object with a url key. Non-JSON text or a missing key is caught
        // and printed, and nothing opens.
        JSONObject urlJson=new JSONObject(extraData);
        strUrl = urlJson.getString("url");
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(strUrl);
        intent.setData(content_url);
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }else{
      Log.i("支付", "支付类型错误，查看游戏传回类型：" + isappstore);
    }

  }

}
