/*
 * Base class for the Robolectric screen tests. Loading the class finds a free local port,
 * publishes it as the huirong.server property and starts ApiServer on it, so the app's requests
 * reach this same process. Tests add users straight into the server's map and log them in through
 * the app's own HTTP helper. They then open activities with open or follow, which call settle
 * before and after, so every pending request and its main-thread callback have run. The server,
 * the mobile counter and ApiServer.paymentsOn are static and outlive each test, which is why the
 * @After methods turn payments off and stop leftover Timer threads.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galletia.huirong.Utils.HttpUtils;
import com.lzy.okgo.OkGo;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.alibaba.fastjson.JSONObject;

import apiserver.ApiServer;
import apiserver.Session;
import apiserver.User;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.Dispatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part for the job tests: the API stand-in runs in this process on a free port and
 * AppConfig points at it; screens open as a device opens them (a started Intent goes through a
 * Parcel, the running task is set) and the main looper runs until the replies have come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public abstract class ScreenTest {

    /**
     * Static initializers run in the order they are written, so freePort sets the property before
     * the server line starts on that port; port must stay declared above server.
     */
    private static final int port = freePort();
    protected static ApiServer server = ApiServer.start(port, null);

    /** Points AppConfig at a free port before anything loads it; the stand-in then takes it. */
    private static int freePort() {
        // Port 0 makes the OS choose an unused port. try-with-resources closes the socket before
        // ApiServer binds, so the port is only known to have been free at this moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("huirong.server", "http://127.0.0.1:" + socket.getLocalPort());
            return socket.getLocalPort();
        } catch (IOException e) {
            // A failure here aborts class initialization, so every test of the class fails instead
            // of running with no server.
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in starts again on the same port, with a new state (minAppVersion may be null). */
    protected static void restartServer(String minAppVersion) {
        // stop must come first because the new server binds the same port. The static field is
        // replaced, so any reference a test kept to the old server points at a stopped one.
        server.stop();
        server = ApiServer.start(port, minAppVersion);
    }

    /** The stand-in takes payments only for the test that set them on. */
    @After
    public void paymentsOff() {
        // The flag is static and shared by every test, so it is reset after each test whether or
        // not that test set it.
        ApiServer.paymentsOn = false;
    }

    /** The stand-in answers the next call of `service` with `reply`, a JSON envelope; later calls as before. */
    protected static void serverAnswersOnce(final String service, final String reply) {
        // The current handler is captured before the wrapper replaces it, so the wrapper can put
        // it back.
        final ApiServer.Service real = ApiServer.service(service);
        ApiServer.register(service, new ApiServer.Service() {
            @Override
            public JSONObject call(Session session, JSONObject params) {
                // The handler is restored before the reply is parsed, so even a malformed reply
                // costs only this one call. If the service is never called, the wrapper stays
                // registered.
                ApiServer.register(service, real);
                return JSONObject.parseObject(reply);
            }
        });
    }

    /**
     * An SMS countdown's Timer ticks for a minute on its own thread and each tick lays its screen
     * out again. A device's process keeps the screen; here the next test would run such a tick
     * while it sets the device up, before there is an application. The test's Timers end with it,
     * as Timer.cancel ends them, and a tick already under way posts before the looper is reset.
     */
    @After
    public void cancelTimers() throws ReflectiveOperationException, InterruptedException {
        // Scans every live thread in the JVM, not only the ones this test started, and picks Timer
        // threads by the JDK's internal class name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            // Reads the private fields of java.util.TimerThread by reflection. Where strong
            // encapsulation is enforced, setAccessible needs java.util opened to the test, or this
            // throws.
            Field queueField = thread.getClass().getDeclaredField("queue");
            Field scheduling = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
            queueField.setAccessible(true);
            scheduling.setAccessible(true);
            Object queue = queueField.get(thread);
            Method clear = queue.getClass().getDeclaredMethod("clear");
            clear.setAccessible(true);
            // The Timer thread waits on the queue's monitor, so notify must be called while
            // holding it. Setting the flag and clearing the queue under the same lock keeps the
            // thread from taking a task between the two steps, and once woken it finds an empty
            // queue that takes no new tasks, so it exits.
            synchronized (queue) {
                scheduling.setBoolean(thread, false);
                clear.invoke(queue);
                queue.notify();
            }
            // Waits at most 1 s, which lets a tick already running finish and post. A thread still
            // busy after that is left running.
            thread.join(1000);
        }
    }

    /**
     * Static and atomic, so numbers stay unique across all tests in the run. The first number is
     * the 7-character prefix plus 1001, which gives 11 digits; once the counter passes 9999 the
     * numbers grow to 12 digits.
     */
    private static final AtomicInteger mobiles = new AtomicInteger(1000);

    /** A new mobile number, so that each test has its own user on the stand-in. */
    protected static String newMobile() {
        return "1380000" + mobiles.incrementAndGet();
    }

    /** A user with a password, known to the stand-in. */
    protected static User newUser(String password) {
        User user = new User(newMobile());
        user.password = password;
        // The user is keyed by mobile in the server's own map, so a repeated mobile would replace
        // the earlier user.
        server.users().put(user.mobile, user);
        return user;
    }

    /** Logs the user in through the app's own request, so that the session cookie is the app's. */
    protected static void login(User user) {
        // Settling first lets requests still out from earlier steps finish before the login goes.
        // Settling afterwards makes sure the login reply has been handled before the caller moves
        // on.
        settle();
        Map<String, Object> params = new HashMap<>();
        params.put("service", "account.loginWithPwd");
        params.put("mobile", user.mobile);
        params.put("password", user.password);
        try {
            // Any exception from postJson becomes an AssertionError, so the test fails at the
            // login call.
            HttpUtils.postJson(RuntimeEnvironment.getApplication(), params, new JsonDecryptCallback(app()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until no request is out and the replies have been handled. */
    protected static void settle() {
        // Each pass samples idleness, runs the main looper, then sleeps about 10 ms. It returns
        // once both the looper and OkHttp's dispatcher have been quiet for more than 100 ms in a
        // row. For example, a reply that lands after 50 ms resets the quiet window, so settle
        // returns about 150 ms or more after it began. After 20 s it returns without failing, and
        // an interrupt returns at once.
        Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            // Sampled before idle() runs, so a pass that ran tasks counts as busy and restarts the
            // quiet window.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle()
                    && calls.runningCallsCount() + calls.queuedCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            if (!idle) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 100) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens a screen as the launcher or a caller would, and lets its first requests answer. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The start's own request (the push token) goes first, so that one session cookie holds.
        settle();
        // Without an intent, a plain explicit one is built. A given intent is changed in place by
        // setClass, then parcelled, so extras that cannot be parcelled fail here just as on a
        // device.
        Intent sent = intent == null ? new Intent(app(), type) : parcelled(intent.setClass(app(), type));
        // setup drives the activity through create, start, post-create, resume and making it
        // visible.
        T activity = Robolectric.buildActivity(type, sent).setup().get();
        // Each open replaces the task list with this one activity, so the screen opened last
        // always counts as the top one.
        setTopActivity(activity);
        settle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /** The screen that `from` started last must be `type`; it opens with the Intent it was given. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow on
        // the same screen reads the start after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** What a device does with a started Intent: its extras are parcelled. */
    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start after writing; otherwise createFromParcel would read from the
            // end of the data.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycles in finally, so the parcel goes back to the pool even when reading fails.
            // The returned Intent is a new object, not the one passed in.
            parcel.recycle();
        }
    }

    /** The running task's top activity, which BaseActivity reads. */
    protected static void setTopActivity(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The user's tap, which reaches only a view that is shown and enabled. */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Looking up the name throws for an id with no resource entry, before the visibility check
        // runs.
        String name = activity.getResources().getResourceEntryName(id);
        // isShown is false if the view or any ancestor is not visible, or if the view is not
        // attached to a window.
        assertTrue(name + " is not shown", view != null && view.isShown());
        assertTrue(name + " is not enabled", view.isEnabled());
        // performClick returns false when no click listener is set, so this also requires the view
        // to have one.
        assertTrue(view.performClick());
        settle();
    }

    /** The user's pull-up: the list dragged up past its end and let go, then the screen's 100 ms delay. */
    protected static void pullUp(ListView list) {
        // Forty moves 20 ms apart, each 100 px higher, carry the finger 4000 px up by 800 ms; the
        // release comes at 1000 ms. Advancing the clock by 200 ms then covers the screen's 100 ms
        // delay before settle waits for the page request.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 4000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
    }

    /** A list's row as its adapter makes it. */
    protected static View row(AdapterView<?> list, int position) {
        // Passing no convertView builds a fresh row on every call. It is not the row on screen, so
        // changing it has no effect on the list.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * setText fires any TextWatchers but sends no key events. A view that is not a TextView throws
     * ClassCastException.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
