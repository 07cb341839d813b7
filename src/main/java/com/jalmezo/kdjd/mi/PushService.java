/*
 * Once started, the service runs a timer every minute that checks the GMT+8 hour and posts a
 * stamina reminder at most once per day in each window: hours 12–13, 18–19 and 22–23. The last
 * posted day and hour are stored as one JSON line in pushTimeRecord.txt under the app's files
 * directory. readPushRecord loads that line into lastPushTime and must run before writePushRecord,
 * which replaces the entry and rewrites the file. The static timer is shared across starts.
 * cleanAllNotification cancels it together with all notifications, and addNotification starts the
 * service through MainActivity.mSelf.
 */
package com.jalmezo.kdjd.mi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	public static final String TAG = "com.jalmezo.pm2.nearme.gamecenter.PushService";
    static Timer timer;
    /**
     * Holds the record file's lines, normally a single JSON entry. readPushRecord refills it on
     * every check and writePushRecord replaces its entry.
     */
    private List<String> lastPushTime = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// The Timer is created once and reused, but each start schedules another minute task on
    	// it, so two starts give two checks per minute.
    	if(timer == null)
        {
        	timer = new Timer();
        }
    	
    	timer.schedule(new TimerTask() { 
        	@Override  
            public void run() { 
                // "dd:HH" gives the day of month and a two-digit 24-hour hour, for example
                // "05:13".
                DateFormat dtime = new SimpleDateFormat("dd:HH");   
                Calendar date = Calendar.getInstance();
                // The zone is set before format, so hours are GMT+8 whatever the device zone is.
                // For example, 05:30 UTC gives hour "13".
                dtime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                String now = dtime.format(date.getTime());
                
                String day = now.split(":")[0];
                String hour = now.split(":")[1];
                
                // readPushRecord returns true only when no record file exists, and then the
                // reminder posts immediately. Otherwise the stored entry decides.
                if(hour.equals("12") || hour.equals("13"))
                {
                	if(readPushRecord())
                	{
                		doShowNotification("上午12:00 - 14:00可领取体力");
                		writePushRecord(day, hour, 0);
                	}
                	else
                	{
                		try 
                		{
        					// Posts again only when the stored day differs or the stored hour lies
        					// outside this window. With a stored day 05 and hour 12, a check at
        					// 05:13 posts nothing and one at 06:12 posts. An empty or cut-off entry,
        					// which JSONObject rejects, counts as no record.
        					JSONObject json = new JSONObject(lastPushTime.get(0));
        					String lastDay = json.getString("day");
        					String lastHour = json.getString("hour");
        					
        					if(!lastDay.equals(day) || (!lastHour.equals("12") && !lastHour.equals("13")))
        					{
        						doShowNotification("上午12:00 - 14:00可领取体力");
        						writePushRecord(day, hour, 0);
        					}
        				}
						catch (JSONException e) 
						{
							e.printStackTrace();
							doShowNotification("上午12:00 - 14:00可领取体力");
							writePushRecord(day, hour, 0);
						}
                	}
                }
                else if(hour.equals("18") || hour.equals("19"))
                {
                	if(readPushRecord())
                	{
                		doShowNotification("晚上18:00 - 20:00可领取体力");
                		writePushRecord(day, hour, 0);
                	}
                	else
                	{
                		try 
                		{
        					JSONObject json = new JSONObject(lastPushTime.get(0));
        					String lastDay = json.getString("day");
        					String lastHour = json.getString("hour");
        					
        					if(!lastDay.equals(day) || (!lastHour.equals("18") && !lastHour.equals("19")))
        					{
        						doShowNotification("晚上18:00 - 20:00可领取体力");
        						writePushRecord(day, hour, 0);
        					}
        				}
						catch (JSONException e) 
						{
							e.printStackTrace();
							doShowNotification("晚上18:00 - 20:00可领取体力");
							writePushRecord(day, hour, 0);
						}
                	}
                }
                else if(hour.equals("22") || hour.equals("23"))
                {
                	if(readPushRecord())
                	{
                		doShowNotification("晚上22:00 - 00:00可领取体力");
                		writePushRecord(day, hour, 0);
                	}
                	else
                	{
                		try 
                		{
        					JSONObject json = new JSONObject(lastPushTime.get(0));
        					String lastDay = json.getString("day");
        					String lastHour = json.getString("hour");
        					
        					if(!lastDay.equals(day) || (!lastHour.equals("22") && !lastHour.equals("23")))
        					{
        						doShowNotification("晚上22:00 - 00:00可领取体力");
        						writePushRecord(day, hour, 0);
        					}
        				}
						catch (JSONException e) 
						{
							e.printStackTrace();
							doShowNotification("晚上22:00 - 00:00可领取体力");
							writePushRecord(day, hour, 0);
						}
                	}
                }
                else if(hour.equals("00") || hour.equals("07"))
                {
                	// Keeps the record up to date in the same way as the windows above but posts
                	// no notification.
                	if(readPushRecord())
                	{
                		
                		writePushRecord(day, hour, 0);
                	}
                	else
                	{
                		try 
                		{
        					JSONObject json = new JSONObject(lastPushTime.get(0));
        					String lastDay = json.getString("day");
        					String lastHour = json.getString("hour");
        					
        					if(!lastDay.equals(day) || (!lastHour.equals("00") && !lastHour.equals("07")))
        					{
        						
        						writePushRecord(day, hour, 0);
        					}
        				}
						catch (JSONException e) 
						{
							e.printStackTrace();
							writePushRecord(day, hour, 0);
						}
                	}
                }
            } 
        }, 0, 1000 * 60); //每分钟执行一次
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @SuppressLint("NewApi")
	private void doShowNotification(String windowText)
	{
		// Tapping the notification opens MainActivity, and the title and text come from the
		// push_title and push_content resources. The id is the current time cast to int, so each
		// call adds a new notification instead of replacing the last one.
		NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setTicker(getResources().getString(R.string.app_name));
		builder.setContentText(getResources().getString(R.string.push_content));
		builder.setContentTitle(getResources().getString(R.string.push_title));
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification n = builder.build();
		
	    //通知管理器通知手机状态栏显示，第一个参数int, 是该通知的唯一标识id, 第二个参数, Notification 是构建出来的notification对象
	    mn.notify((int)System.currentTimeMillis(), n);
	}
	
	public void getTime()
	{
	}
	
	private boolean readPushRecord()
	{
		// Resets lastPushTime on every call. The file is read character by character and split on
		// CRLF, matching writePushRecord. String.split drops the trailing empty element left by
		// the final CRLF. The method returns true only when the file is missing, and a read error
		// returns false with the list left empty.
		lastPushTime = new ArrayList<String>();
		try 
		{
			String name = getFilesDir().getPath() + "/pushTimeRecord.txt";
			File file = new File(name);
			if(!file.exists())
			{
				return true;
			}
			
			FileReader fReader = new FileReader(file); 
			int c = 0;
			String text = "";
			while((c = fReader.read()) != -1) 
			{
				text += (char)c;
			}
			
			String[] dates = text.split("\r\n");
			for(int i = 0; i < dates.length; i++)
			{
				lastPushTime.add(dates[i]);
			}
			
			fReader.close();
			
			return false;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	@SuppressLint("NewApi")
	private void writePushRecord(String day, String hour, int minute)
	{
		// minute is always 0 in the shown calls. A written line looks like
		// {"day":"06","hour":"12","minute":0}.
		JSONObject json = new JSONObject();
		try 
		{
			json.put("day", day);
			json.put("hour", hour);
			json.put("minute", minute);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// Drops the single prior entry so the file keeps exactly one line. The entry is removed
		// only when exactly one exists.
		if(lastPushTime.size() == 1)
        {
        	lastPushTime.remove(lastPushTime.get(0));
        }
		lastPushTime.add(json.toString());
		
		try 
		{
			String name = getFilesDir().getPath() + "/pushTimeRecord.txt";
			File file = new File(name);
			// The file is deleted and recreated before writing, so opening it in append mode still
			// starts from an empty file.
			if(file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			file.setWritable(true);
			
			FileWriter fWriter = new FileWriter(file, true);
			for(int i = 0; i < lastPushTime.size(); i++)
			{
				fWriter.write(lastPushTime.get(i));
				fWriter.write("\r\n");
			}
			fWriter.flush();
			fWriter.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
	
	static public void cleanAllNotification()
	{
		// Cancels every notification this app posted and stops the shared timer. timer is nulled
		// because a cancelled Timer cannot accept new tasks, so the next onStartCommand creates a
		// fresh one. MainActivity.mSelf must already be set.
		NotificationManager mn = (NotificationManager)MainActivity.mSelf.getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancelAll();
		if(timer != null)
        {
        	timer.cancel();
        	timer = null;
        }
	}

	static public void addNotification(int delayTime, String title, String contentTitle, String detailContent)
	{
		// Each call reaches onStartCommand and so schedules another minute task on the shared
		// timer.
		Intent serviceIntent = new Intent(MainActivity.mSelf, PushService.class);
		serviceIntent.putExtra("delayTime", delayTime);
		serviceIntent.putExtra("tickerText", title);
		serviceIntent.putExtra("contentTitle", contentTitle);
		serviceIntent.putExtra("contentText", detailContent);
		MainActivity.mSelf.startService(serviceIntent);
	}
}
