/*
 * Drives the message list screen against the test server through ScreenTest's helpers. The main
 * looper is advanced by hand so server answers reach the list, and results are read from the
 * adapter and the latest toast.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galletia.huirong.Activity.MyMessageActivity;

import apiserver.User;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MessageTest extends ScreenTest {

    /** The first page loads by itself; pulling up loads the next page, then says there is no more. */
    @Test
    public void pullingUpLoadsMoreUntilTheLastPage() {
        User user = newUser("pass123");
        // Numbered 0 to 11 and shown newest first: the first page holds 11 down to 2, and the
        // second adds 1 and 0.
        for (int i = 0; i < 12; i++) user.addMessage("第" + i + "条消息");   // two pages of 10
        login(user);
        MyMessageActivity screen = open(MyMessageActivity.class);
        final ListView list = screen.findViewById(R.id.my_message_listview);
        // The first load answers asynchronously; 200 ms of looper time plus settle lets it reach
        // the adapter.
        idle(200);
        assertEquals(10, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.message_content);
        assertEquals("第11条消息", first.getText().toString());

        pullUp(list);
        assertEquals(12, list.getAdapter().getCount());
        TextView last = list.getAdapter().getView(11, null, list).findViewById(R.id.message_content);
        assertEquals("第0条消息", last.getText().toString());

        // Nothing is left: the count stays at 12 and only the end-of-list toast appears.
        pullUp(list);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("已经扯到底了，没有更多了！", ShadowToast.getTextOfLatestToast());
    }

    /** The list's "n" answer and an empty list are shown as messages; an "n" without one as an empty one. */
    @Test
    public void refusedOrEmptyListSaysSo() {
        // No one is logged in yet, so the list is refused with the login prompt and stays empty.
        MyMessageActivity screen = open(MyMessageActivity.class);
        idle(200);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) screen.findViewById(R.id.my_message_listview)).getAdapter().getCount());

        login(newUser("pass123"));
        open(MyMessageActivity.class);
        idle(200);
        assertEquals("没有了！", ShadowToast.getTextOfLatestToast());

        serverAnswersOnce("account.messageList", "{status:'n'}");
        open(MyMessageActivity.class);
        idle(200);
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs everything due on the main looper within ms of simulated time, then calls settle.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }
}
