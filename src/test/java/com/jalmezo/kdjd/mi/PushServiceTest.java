/*
 * Tests PushService's reminder checks at chosen times of day. setUp swaps PushService.timer for
 * one that runs each scheduled task at once, and it statically mocks Calendar. checkAt can then
 * fix the time Calendar.getInstance returns and deliver a start command. Each check may post a
 * notification and update pushTimeRecord.txt in the app's files directory, and the tests count
 * notifications and read that file back.
 */
package com.jalmezo.kdjd.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockedStatic<Calendar> clock;
    private ServiceController<PushService> service;

    @Before
    public void setUp() {
        // Starts the activity first so MainActivity.mSelf is set while the service runs; tearDown
        // clears it.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs each scheduled check at once, on this thread, where the fixed clock applies.
        PushService.timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay, long period) {
                task.run();
            }
        };
        // Must exist before checkAt stubs it; until then, Calendar behaves as real.
        clock = mockStatic(Calendar.class, CALLS_REAL_METHODS);
        service = Robolectric.buildService(PushService.class).create();
    }

    @After
    public void tearDown() {
        clock.close();
        // cleanAllNotification can already have left the timer null.
        if (PushService.timer != null) {
            PushService.timer.cancel();
            PushService.timer = null;
        }
        MainActivity.mSelf = null;
    }

    /** Runs one timer check at the given GMT+8 day of January and hour. */
    private void checkAt(int day, int hour) {
        // getInstance(TimeZone) is not stubbed, so this builds a real calendar, and its seconds
        // and milliseconds keep their real current values.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        now.set(2026, Calendar.JANUARY, day, hour, 30);
        // Every no-argument getInstance call returns this same object until the next checkAt.
        clock.when(Calendar::getInstance).thenReturn(now);
        service.startCommand(0, 1);
    }

    private int posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    private String record() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "pushTimeRecord.txt").toPath()));
    }

    @Test
    public void addNotificationStartsPushService() {
        PushService.addNotification(60, "t", "ct", "dc");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void remindsOncePerDayInEachWindow() throws Exception {
        // Day 5 at 12:30 posts the first reminder, and the record stores minute 0 even though the
        // clock says 30.
        checkAt(5, 12);
        assertEquals(1, posted());
        assertEquals("{\"day\":\"05\",\"hour\":\"12\",\"minute\":0}\r\n", record());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.push_title), shadowOf(shown).getContentTitle().toString());
        assertEquals(app.getString(R.string.push_content), shadowOf(shown).getContentText().toString());
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());

        // Later the same day, 13 adds nothing while 18 and 23 add one each, giving 3. On day 6, 22
        // adds a fourth and a later check at 15 adds none.
        checkAt(5, 13);
        assertEquals(1, posted());
        checkAt(5, 18);
        checkAt(5, 23);
        assertEquals(3, posted());
        checkAt(6, 22);
        assertEquals(4, posted());
        checkAt(6, 15);
        assertEquals(4, posted());
    }

    @Test
    public void midnightAndMorningOnlyUpdateRecord() throws Exception {
        // Hours 0 and 7 post nothing. Hour 0 rewrites the record, 7 on the same day leaves it
        // alone, and 7 on a new day rewrites it with day 06.
        checkAt(5, 0);
        assertEquals("{\"day\":\"05\",\"hour\":\"00\",\"minute\":0}\r\n", record());
        checkAt(5, 7);
        assertEquals("{\"day\":\"05\",\"hour\":\"00\",\"minute\":0}\r\n", record());
        checkAt(6, 7);
        assertEquals("{\"day\":\"06\",\"hour\":\"07\",\"minute\":0}\r\n", record());
        assertEquals(0, posted());
    }

    @Test
    public void cleanCancelsNotificationsAndTimer() {
        checkAt(5, 12);
        // Cancels the posted notifications and sets the timer to null.
        PushService.cleanAllNotification();
        assertEquals(0, posted());
        assertNull(PushService.timer);
    }
}
