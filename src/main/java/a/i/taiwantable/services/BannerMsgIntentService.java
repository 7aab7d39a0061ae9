/*
 * Polls the server for banner messages once a minute and rebroadcasts each successful result
 * locally. onCreate prepares ServerApi and the LocalBroadcastManager before any intent is handled.
 * onHandleIntent then loops on its worker thread, and onDestroy interrupts that thread so the
 * sleep throws and the loop ends.
 */
package a.i.taiwantable.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import app.ServerApi;

import model.BannerMsg;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class BannerMsgIntentService extends IntentService {

    /**
     * Receivers must register for this action string to get the "msgs" extra.
     */
    private String action = "BannerMsgIntentService";
    private LocalBroadcastManager broadcaster;
    /**
     * The thread running onHandleIntent's loop, which onDestroy interrupts.
     */
    private volatile Thread worker;

    public BannerMsgIntentService() {
        super("BannerMsg");
    }

    private void requestMessages() {
        ServerApi.fetchBannerMessages(getApplicationContext(),
                new ServerApi.BannerMessageCallback() {
                    @Override
                    public void onSuccess(ArrayList<BannerMsg> msgs) {
                        sendMessages(msgs);
                    }

                    // Errors are dropped; the next tick, sixty seconds later, simply asks again.
                    @Override
                    public void onError(String error) {
                    }
                });
    }

    private void init() {
        ServerApi.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void sendMessages(ArrayList<BannerMsg> items) {
        try {
            Intent intent = new Intent();
            intent.putExtra("msgs", items);
            intent.setAction(action);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
                requestMessages();
                // The InterruptedException from this sleep is caught below, which is the only way
                // out of the loop; until then, later start intents wait in the IntentService
                // queue.
                Thread.sleep(60000);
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
        // Delegating keeps IntentService's queueing of each start intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
    }
}
