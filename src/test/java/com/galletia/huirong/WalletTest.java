/*
 * Tests the wallet and props-shop screens against the in-process ApiServer. Each test makes a
 * logged-in user with 100 coins through holder, opens a screen, and drives it with clicks, list
 * item taps and pull-ups. It checks both the texts shown and the server's own User fields, so a
 * screen that shows the right text but moves no coins still fails. Only rechargeAddsCoins sets
 * ApiServer.paymentsOn; ScreenTest's @After turns it off again.
 */
package com.galletia.huirong;

import static com.galletia.huirong.RepaymentTest.dialogSays;
import static com.galletia.huirong.RepaymentTest.positive;
import static com.galletia.huirong.RepaymentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.MyDataBankBindActivity;
import com.galletia.huirong.Activity.MyPropsActivity;
import com.galletia.huirong.Activity.MyWalletActivity;
import com.galletia.huirong.Activity.MyWalletCoinRechargeActivity;
import com.galletia.huirong.Activity.MyWalletLogsActivity;
import com.galletia.huirong.Activity.PropBuyActivity;
import com.galletia.huirong.Activity.PropConvertActivity;
import com.galletia.huirong.Activity.PropsShopActivity;

import apiserver.ApiServer;
import apiserver.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class WalletTest extends ScreenTest {

    /** A logged-in user with 100 coins, with or without a bound card. */
    static User holder(boolean card) {
        // Every call gets a new mobile from newUser, so tests never share a user.
        User user = newUser("pass1234");
        user.coins = 100;
        if (card) user.bankcard = RepaymentTest.card();
        // Logs in after setting the fields. The server reads this same User object live, so later
        // changes such as setting coins to 10 take effect without logging in again.
        login(user);
        return user;
    }

    /** The host's part: a device plays the coin sound (R.raw.coin); Robolectric needs its length. */
    @Before
    public void coinSound() {
        // Gives every media source a 1000 ms duration and no preparation delay. Without a
        // MediaInfo, Robolectric's media player shadow throws when the source is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void tap(ListView list, int position) {
        // Calls the list's item-click listener directly, with the position also passed as the id.
        // The row passed in is a fresh one from the adapter, not the one on screen.
        list.performItemClick(row(list, position), position, position);
        settle();
    }

    static int background(View view) {
        // Compares the resource id the drawable was created from, so assertions use R.drawable ids
        // rather than pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Balance and packages, the second chosen; a tap chooses another; recharge and logs. */
    @Test
    public void walletChoosesPackageAndOpensRechargeAndLogs() {
        holder(true);
        MyWalletActivity wallet = open(MyWalletActivity.class);
        assertEquals("100个", text(wallet, R.id.my_coins_balance));
        ListView coins = (ListView) wallet.findViewById(R.id.coins_listview);
        assertEquals(4, coins.getAdapter().getCount());
        // Row 1 is chosen when the wallet opens; every other row uses the plain selector.
        assertEquals(R.drawable.button_coin_selector_active, background(row(coins, 1).findViewById(R.id.selector)));
        assertEquals(R.drawable.button_coin_selector, background(row(coins, 0).findViewById(R.id.selector)));
        assertEquals("充300送30", ((TextView) row(coins, 1).findViewById(R.id.give)).getText().toString());

        click(wallet, R.id.btn_submit);
        // Package 1 gives a price of 30.00 and 330 coins (300 plus 30 given).
        Map<?, ?> data = (Map<?, ?>) started(wallet, MyWalletCoinRechargeActivity.class).getExtras().get("data");
        assertEquals("30.00", data.get("coinPrice"));
        assertEquals(330, data.get("coinNumber"));

        // Only one row is chosen at a time: tapping row 3 moves the active background there and
        // row 1 goes back to plain.
        tap(coins, 3);
        assertEquals(R.drawable.button_coin_selector_active, background(row(coins, 3).findViewById(R.id.selector)));
        assertEquals(R.drawable.button_coin_selector, background(row(coins, 1).findViewById(R.id.selector)));
        click(wallet, R.id.btn_submit);
        data = (Map<?, ?>) started(wallet, MyWalletCoinRechargeActivity.class).getExtras().get("data");
        assertEquals("100.00", data.get("coinPrice"));
        assertEquals(1200, data.get("coinNumber"));
        // The bank number comes from the card RepaymentTest.card() bound in holder.
        assertEquals("6222020200001234", data.get("bankNo"));

        click(wallet, R.id.btn_wallet_logs);
        started(wallet, MyWalletLogsActivity.class);
    }

    /** Without a bound card, recharge asks to bind one and opens the bind screen. */
    @Test
    public void walletWithoutCardAsksToBind() {
        holder(false);
        MyWalletActivity wallet = open(MyWalletActivity.class);
        click(wallet, R.id.btn_submit);
        positive(dialogSays(app().getString(R.string.dialog_content_bind_bankcard)));
        started(wallet, MyDataBankBindActivity.class);
    }

    /** Code, then pay; the wallet's balance grows by the package's coins. */
    @Test
    public void rechargeAddsCoins() {
        User user = holder(true);
        // Set after holder and before the recharge; the server takes payments only while this is
        // on.
        ApiServer.paymentsOn = true;
        MyWalletActivity wallet = open(MyWalletActivity.class);
        click(wallet, R.id.btn_submit);
        MyWalletCoinRechargeActivity recharge = follow(wallet, MyWalletCoinRechargeActivity.class);
        assertEquals("¥30.00", text(recharge, R.id.txt_coin_price));
        assertEquals("支付成功后，您将获得330芝麻币", text(recharge, R.id.txt_coin_number));

        // Sending the code disables the button while the SMS countdown's Timer runs; cancelTimers
        // stops that Timer after the test.
        click(recharge, R.id.btn_send_vcode);
        assertFalse(recharge.findViewById(R.id.btn_send_vcode).isEnabled());
        // Uses the code the server recorded for this mobile, as a user would read it from the SMS.
        type(recharge, R.id.input_vcode, server.lastSms(user.mobile));
        click(recharge, R.id.btn_pay);
        assertTrue(recharge.isFinishing());
        assertEquals("充值成功，获得330个金币！", ShadowToast.getTextOfLatestToast());
        // 100 + 330 = 430. A new wallet is opened so the balance is fetched again rather than read
        // from the old screen.
        assertEquals("430个", text(open(MyWalletActivity.class), R.id.my_coins_balance));
    }

    /** Pay is refused before a code, with an empty code and with a wrong one. */
    @Test
    public void rechargeRefusesPayWithoutRightCode() {
        User user = holder(true);
        MyWalletActivity wallet = open(MyWalletActivity.class);
        click(wallet, R.id.btn_submit);
        MyWalletCoinRechargeActivity recharge = follow(wallet, MyWalletCoinRechargeActivity.class);
        RepaymentTest.payRefusedWithoutRightCode(recharge, user);
        // Coins still at 100 on the server prove no refused attempt charged anything.
        assertEquals(100, user.coins);
    }

    /** The first page loads by itself; pulling up loads the next until the last. */
    @Test
    public void logsLoadPageByPage() {
        User user = holder(false);
        // Twelve logs of -1 each take the server balance from 100 to 88. The newest entry is added
        // last.
        for (int i = 0; i < 12; i++) user.addCoins(-1, "购买道具", "第" + i + "笔");
        MyWalletLogsActivity logs = open(MyWalletLogsActivity.class);
        ListView list = (ListView) logs.findViewById(R.id.wallet_logs_listview);
        // The first page holds 10 rows, newest first, so row 0 is the twelfth entry.
        assertEquals(10, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("第11笔", ((TextView) first.findViewById(R.id.log_remarks)).getText().toString());
        assertEquals(0xFFFB6E52, ((TextView) first.findViewById(R.id.log_amount)).getCurrentTextColor());

        pullUp(list);
        // The pull-up loads the remaining 2 rows, making 12, with the oldest at the end; a second
        // pull adds none and shows the end-of-list toast.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("第0笔", ((TextView) row(list, 11).findViewById(R.id.log_remarks)).getText().toString());
        pullUp(list);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("已经扯到底了，没有更多了！", ShadowToast.getTextOfLatestToast());
    }

    /** Three tabs, the caller's type chosen; buying an open prop takes its price. */
    @Test
    public void shopSortsPropsAndBuys() {
        holder(false);
        JSONObject type = new JSONObject();
        // Type "3" chooses the equipment tab. The extra goes through parcelled in open, so it must
        // survive being parcelled.
        type.put("type", "3");
        PropsShopActivity shop = open(PropsShopActivity.class, new Intent().putExtra("data", type));
        ListView amount = (ListView) shop.findViewById(R.id.props_card_amount_listview);
        ListView equipment = (ListView) shop.findViewById(R.id.props_equipment_listview);
        assertEquals(View.VISIBLE, equipment.getVisibility());
        assertEquals(View.GONE, amount.getVisibility());
        // This screen shows the bare number, without the suffix the wallet adds.
        assertEquals("100", text(shop, R.id.my_coins_balance));
        assertEquals(2, amount.getAdapter().getCount());
        assertEquals(2, equipment.getAdapter().getCount());
        assertEquals(2, ((ListView) shop.findViewById(R.id.props_card_period_listview)).getAdapter().getCount());
        click(shop, R.id.btn_card_amount);
        assertEquals(View.VISIBLE, amount.getVisibility());
        assertEquals(View.GONE, equipment.getVisibility());

        // Amount row 1 is an open prop priced 50, which opens its buy screen; 100 - 50 leaves the
        // 50 checked on a freshly opened shop.
        tap(amount, 1);
        PropBuyActivity buy = follow(shop, PropBuyActivity.class);
        assertEquals("高额卡", text(buy, R.id.prop_name));
        assertEquals("50", text(buy, R.id.prop_price));
        click(buy, R.id.btn_buy);
        assertTrue(buy.isFinishing());
        assertEquals("购买成功，花费50个金币！", ShadowToast.getTextOfLatestToast());
        assertEquals("50", text(open(PropsShopActivity.class), R.id.my_coins_balance));

        // Still uses the first shop, which stays alive after the second one was opened.
        click(shop, R.id.btn_recharge);
        started(shop, MyWalletActivity.class);
        click(shop, R.id.btn_my_props);
        started(shop, MyPropsActivity.class);
    }

    /** A prop not open yet says so; too few coins shows the server's msg. */
    @Test
    public void shopRefusesClosedPropAndTooFewCoins() {
        User user = holder(false);
        user.coins = 10;
        PropsShopActivity shop = open(PropsShopActivity.class);
        ListView equipment = (ListView) shop.findViewById(R.id.props_equipment_listview);
        // Equipment row 1 is not open yet, so tapping it shows a dialog and starts no screen.
        tap(equipment, 1);
        dialogSays("很抱歉，该道具暂未开放，敬请期待！");
        assertEquals(null, shadowOf(shop).getNextStartedActivity());

        tap(equipment, 0);
        PropBuyActivity buy = follow(shop, PropBuyActivity.class);
        click(buy, R.id.btn_buy);
        // The prop costs 25 and the user has 10, so the server refuses. The buy screen stays open
        // and the server's coin count is unchanged.
        dialogSays("金币不足！「续借护盾」需要25个金币，您只有10个，请先充值。");
        assertFalse(buy.isFinishing());
        assertEquals(10, user.coins);
    }

    /** Owned props with their buy time; convert turns one back into coins. */
    @Test
    public void myPropsConvertBackToCoins() {
        User user = holder(false);
        JSONObject owned = new JSONObject();
        owned.put("user_prop_id", 9001);
        owned.put("prop_id", 5);
        owned.put("name", "续借护盾");
        owned.put("image", "shield");
        owned.put("type", 3);
        owned.put("cost", 25);
        owned.put("ctime", "2026-12-01 10:00:00");
        // The owned prop is put straight into the server's list, with the fields the props screen
        // reads.
        user.props.add(owned);
        PropsShopActivity shop = open(PropsShopActivity.class);
        click(shop, R.id.btn_my_props);
        MyPropsActivity mine = follow(shop, MyPropsActivity.class);
        assertEquals("100", text(mine, R.id.my_coins_balance));
        ListView list = (ListView) mine.findViewById(R.id.props_listview);
        assertEquals(1, list.getAdapter().getCount());
        TextView time = (TextView) row(list, 0).findViewById(R.id.buy_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("购买时间：2026-12-01 10:00:00", time.getText().toString());

        tap(list, 0);
        PropConvertActivity convert = follow(mine, PropConvertActivity.class);
        assertEquals("续借护盾", text(convert, R.id.prop_name));
        assertEquals("25", text(convert, R.id.prop_price));
        click(convert, R.id.btn_convert);
        assertTrue(convert.isFinishing());
        assertEquals("兑换成功，获得25个金币！", ShadowToast.getTextOfLatestToast());

        // Reopened so both values come from the server again: 100 + 25 = 125, and the converted
        // prop is gone.
        mine = open(MyPropsActivity.class);
        assertEquals("125", text(mine, R.id.my_coins_balance));
        assertEquals(0, ((ListView) mine.findViewById(R.id.props_listview)).getAdapter().getCount());
    }
}
