/*
 * Broadcasts the current local date and time once a second as a formatted string. onCreate gets
 * the LocalBroadcastManager, and onHandleIntent loops sendTime with a one-second sleep on its
 * worker thread. onDestroy interrupts that thread to end the loop.
 */
package a.i.taiwantable.services;

import a.i.taiwantable.R;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class TimeIntentService extends IntentService {

    /**
     * Receivers filter on this action to get the "dateTimeString" extra.
     */
    private String action = "TimeIntentService";
    private LocalBroadcastManager broadcaster;
    /**
     * The thread running onHandleIntent's loop, which onDestroy interrupts.
     */
    private volatile Thread worker;
    private Calendar calendar;

    public TimeIntentService() {
        super("Time");
    }

    private void init() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void sendTime() {
        try {
            Intent intent = new Intent(action);

            calendar = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1: March reads 2 and is sent as "03".
            int month = calendar.get(Calendar.MONTH) + 1,
                    day = calendar.get(Calendar.DAY_OF_MONTH);

            String[] weekdays = getResources().getStringArray(R.array.week_arr);
            int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week_arr needs seven
            // entries starting with Sunday, which maps to index 0.
            String weekday = weekdays[dayIndex - 1];

            int hour = calendar.get(Calendar.HOUR_OF_DAY),
                    minute = calendar.get(Calendar.MINUTE),
                    second = calendar.get(Calendar.SECOND);

            // For 9:05:03 this gives "09:05:03".
            String time = pad(hour) + ":" + pad(minute) + ":" + pad(second);

            // The format string takes four arguments in this order: month, day, weekday name,
            // time.
            String dateTimeString = String.format(getString(R.string.date_time_string),
                    pad(month), pad(day), weekday, time);
            intent.putExtra("dateTimeString", dateTimeString);
            intent.setAction(action);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads one-digit values to two digits: 7 gives "07", and 12 stays "12"; it expects
     * non-negative input.
     */
    private String pad(int value) {
        if (value < 10) {
            return "0" + String.valueOf(value);
        }
        return String.valueOf(value);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper does not end the loop in onHandleIntent; the interrupt does.
        if (worker != null) {
            worker.interrupt();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored before the loop starts, so onDestroy has a thread to interrupt.
        worker = Thread.currentThread();
        try {
            while (true) {
                sendTime();
                // The interrupt from onDestroy makes this sleep throw, and the catch below turns
                // that into the end of the loop.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
    }
}
