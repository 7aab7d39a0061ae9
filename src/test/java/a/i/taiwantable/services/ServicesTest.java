package a.i.taiwantable.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import a.i.taiwantable.R;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.*;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    /**
     * Set by run. The after-test hook interrupts it and joins it.
     */
    private Thread worker;

    @After
    public void stop() throws Exception {
        // Interrupting wakes a loop that is sleeping. The join then waits at most five seconds
        // before the server is shut down.
        worker.interrupt();
        worker.join(5000);
        server.shutdown();
    }

    /** Runs onHandleIntent's endless loop on a thread; collects the broadcasts. */
    private void run(Runnable handleIntent, String action, int count, long timeoutMs) throws Exception {
        // The receiver is registered before the worker starts, so the first broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        worker = new Thread(handleIntent);
        worker.start();
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms and idles the main looper each time, because LocalBroadcastManager
        // delivers its broadcasts on the main thread. The loop stops after count broadcasts or
        // when the timeout runs out.
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops the service as the system does: its loop ends. */
    private void destroy(IntentService service) throws Exception {
        // Calls onDestroy directly, then requires the loop thread to end within three seconds.
        service.onDestroy();
        worker.join(3000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void timeServiceBroadcastsDateTimeEverySecond() throws Exception {
        TimeIntentService service = Robolectric.setupService(TimeIntentService.class);
        // Two broadcasts inside 2.5 seconds fit a one-second interval.
        run(() -> service.onHandleIntent(null), "TimeIntentService", 2, 2500);
        assertEquals(2, received.size());
        Date now = new Date();
        // Builds the expected date prefix with the time slot left empty. The rest of the broadcast
        // string must then be two-digit hours, minutes and seconds.
        String date = String.format(app.getString(R.string.date_time_string),
                new SimpleDateFormat("MM").format(now), new SimpleDateFormat("dd").format(now),
                new SimpleDateFormat("EEE", Locale.US).format(now), "");
        String dateTime = received.get(1).getStringExtra("dateTimeString");
        assertTrue(dateTime, dateTime.startsWith(date)
                && dateTime.substring(date.length()).matches("\\d\\d:\\d\\d:\\d\\d"));
        destroy(service);
    }

    @Test
    public void bannerInfoServicePollsAndBroadcastsInfosAfterADroppedError() throws Exception {
        // The first poll gets a body that is not JSON and broadcasts nothing. The second poll's
        // two infos become the only broadcast, so two requests give one broadcast.
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("{\"response\":{\"bannerInfodata\":["
                + "{\"url\":\"u1\",\"banner_info_id\":\"1\",\"file_path\":\"a.png\"},"
                + "{\"url\":\"u2\",\"banner_info_id\":\"2\",\"file_path\":\"b.png\"}]}}"));
        server.start(InetAddress.getByName("127.0.0.1"), 18765);
        BannerInfoIntentService service = Robolectric.setupService(BannerInfoIntentService.class);
        run(() -> service.onHandleIntent(null), "BannerInfoIntentService", 1, 10000);
        assertEquals(2, server.getRequestCount());
        assertEquals(1, received.size());
        assertEquals(2, ((ArrayList<?>) received.get(0).getSerializableExtra("infos")).size());
        // takeRequest returns the first recorded request, which is a POST whose form body starts
        // with the MAC field.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /arcade/api/v1/cGetBannerInfo HTTP/1.1", request.getRequestLine());
        assertTrue(request.getBody().readUtf8().startsWith("MAC="));
        destroy(service);
    }

    @Test
    public void bannerMsgServiceBroadcastsMsgs() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"response\":{\"bannerMessagedata\":["
                + "{\"banner_message_id\":\"7\",\"content\":\"Hello\"}]}}"));
        server.start(InetAddress.getByName("127.0.0.1"), 18765);
        BannerMsgIntentService service = Robolectric.setupService(BannerMsgIntentService.class);
        run(() -> service.onHandleIntent(null), "BannerMsgIntentService", 1, 10000);
        assertEquals(1, ((ArrayList<?>) received.get(0).getSerializableExtra("msgs")).size());
        assertEquals("/arcade/api/v1/cGetBannerMessage", server.takeRequest().getPath());
        destroy(service);
    }
}
