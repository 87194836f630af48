// Stand-in of the app's server (part of it): the props.* services. The coin wallet (packages,
// recharge with an SMS code, logs) and the props shop (list, buy, owned props, convert to coins).
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * The shop's props (CATALOGUE): {prop_id, name, image, type, value, price, status}; type 1 amount
 * card (value: the largest amount it allows), 2 period card (value: the longest period in days),
 * 3 equipment; status 1 on sale, 0 not open yet. image is one of the drawables img_prop_<image>.
 * user.props (owned, newest first): {user_prop_id, prop_id, name, image, type, cost, ctime};
 * cost is the price paid, which props.propConvert gives back.
 * user.coinLogs: User.addCoins rows {ID, type, amount, remarks, time}, one per sign, buy, convert
 * and paid recharge.
 */
final class PropsServices {

    static final int PAGE_SIZE = 10;
    static final JSONArray CATALOGUE = new JSONArray();
    static final int[][] PACKAGES = {{10, 100, 0}, {30, 300, 30}, {50, 500, 80}, {100, 1000, 200}};  // price, number, give
    private static final AtomicInteger NEXT_USER_PROP = new AtomicInteger(1);

    static {
        addProp(1, "额度卡", "card", 1, 1000, 20, 1);
        addProp(2, "高额卡", "star", 1, 5000, 50, 1);
        addProp(3, "7天期限卡", "speed", 2, 7, 15, 1);
        addProp(4, "14天期限卡", "key", 2, 14, 30, 1);
        addProp(5, "续借护盾", "shield", 3, 1, 25, 1);
        addProp(6, "幸运礼包", "gift", 3, 1, 80, 0);
    }

    private PropsServices() {
    }

    static void registerAll() {
        ApiServer.register("props.myCoins", PropsServices::myCoins);
        ApiServer.register("props.coinRecharge", PropsServices::coinRecharge);
        ApiServer.register("props.myCoinsLog", PropsServices::myCoinsLog);
        ApiServer.register("props.propsList", PropsServices::propsList);
        ApiServer.register("props.propBuy", PropsServices::propBuy);
        ApiServer.register("props.myProps", PropsServices::myProps);
        ApiServer.register("props.propConvert", PropsServices::propConvert);
    }

    static JSONObject myCoins(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONArray coins = new JSONArray();
        for (int[] pk : PACKAGES) {
            JSONObject o = new JSONObject(true);
            o.put("price", pk[0]);
            o.put("number", pk[1]);
            o.put("give", pk[2]);
            coins.add(o);
        }
        JSONObject data = new JSONObject();
        data.put("coins", coins);
        data.put("balance", String.valueOf(u.coins));
        // "" when no card is bound: MyWalletActivity tests bank_no with equals("")
        data.put("bank_no", u.bankcard == null ? "" : u.bankcard.getString("bank_no"));
        data.put("bank_mobile", u.bankcard == null ? "" : u.bankcard.getString("mobile"));
        data.put("bank_name", u.bankcard == null ? "" : u.bankcard.getString("bank_name"));
        return ApiServer.ok(data);
    }

    /** Without sms_code: sends a code and returns business_no; with it, when payments are on: adds the package's coins. */
    static JSONObject coinRecharge(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡，绑卡后才能充值哦！", 504);
        int[] pk = null;
        for (int[] k : PACKAGES) {
            if (Math.abs(k[0] - p.getDoubleValue("amount")) < 0.005) pk = k;
        }
        if (pk == null) return ApiServer.fail("请选择正确的充值金额！");
        String smsCode = p.getString("sms_code");
        if (smsCode == null || smsCode.isEmpty()) {
            String businessNo = "CR" + System.currentTimeMillis();
            JSONObject order = new JSONObject();
            order.put("business_no", businessNo);
            order.put("price", pk[0]);
            s.state.put("coinRecharge", order);
            s.server.sendSms(u.mobile);
            JSONObject data = new JSONObject();
            data.put("business_no", businessNo);
            return ApiServer.ok(data, "验证码已发送至尾号" + BorrowServices.tail(u.mobile) + "的手机");
        }
        JSONObject order = s.state.getJSONObject("coinRecharge");
        if (order == null || !order.getString("business_no").equals(p.getString("business_no"))) {
            return ApiServer.fail("请先获取验证码！");
        }
        if (order.getIntValue("price") != pk[0]) return ApiServer.fail("充值金额已更改，请重新获取验证码！");
        if (!s.server.checkSms(u.mobile, smsCode)) return ApiServer.fail("验证码错误或已失效！");
        if (!ApiServer.paymentsOn) return ApiServer.fail(ApiServer.UNPAID);
        s.state.remove("coinRecharge");
        int coins = pk[1] + pk[2];
        u.addCoins(coins, "充值", "充值" + pk[0] + "元，获得" + pk[1] + "个金币" + (pk[2] > 0 ? "，赠送" + pk[2] + "个" : ""));
        return ApiServer.ok(null, "充值成功，获得" + coins + "个金币！");
    }

    static JSONObject myCoinsLog(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        return page(u.coinLogs, p.getIntValue("page"));
    }

    static JSONObject propsList(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject data = new JSONObject();
        data.put("props", CATALOGUE.clone());
        data.put("balance", String.valueOf(u.coins));
        return ApiServer.ok(data);
    }

    static JSONObject propBuy(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject prop = prop(p.getIntValue("prop_id"));
        if (prop == null) return ApiServer.fail("道具不存在！");
        if (prop.getIntValue("status") != 1) return ApiServer.fail("该道具暂未开放，敬请期待！");
        int price = prop.getIntValue("price");
        if (u.coins < price) {
            return ApiServer.fail("金币不足！「" + prop.getString("name") + "」需要" + price + "个金币，您只有" + u.coins + "个，请先充值。");
        }
        u.addCoins(-price, "购买道具", "购买「" + prop.getString("name") + "」");
        JSONObject owned = new JSONObject(true);
        owned.put("user_prop_id", NEXT_USER_PROP.getAndIncrement());
        owned.put("prop_id", prop.getIntValue("prop_id"));
        owned.put("name", prop.getString("name"));
        owned.put("image", prop.getString("image"));
        owned.put("type", prop.getIntValue("type"));
        owned.put("cost", price);
        owned.put("ctime", User.now());
        u.props.add(0, owned);
        return ApiServer.ok(null, "购买成功，花费" + price + "个金币！");
    }

    static JSONObject myProps(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject data = new JSONObject();
        data.put("props", u.props.clone());
        data.put("balance", String.valueOf(u.coins));
        return ApiServer.ok(data);
    }

    static JSONObject propConvert(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject owned = null;
        for (int i = 0; i < u.props.size(); i++) {
            if (u.props.getJSONObject(i).getIntValue("user_prop_id") == p.getIntValue("user_prop_id")) owned = u.props.getJSONObject(i);
        }
        if (owned == null) return ApiServer.fail("道具不存在或已使用！");
        u.props.remove(owned);
        int cost = owned.getIntValue("cost");
        u.addCoins(cost, "道具兑换", "「" + owned.getString("name") + "」兑换为金币");
        return ApiServer.ok(null, "兑换成功，获得" + cost + "个金币！");
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject prop(int propId) {
        for (int i = 0; i < CATALOGUE.size(); i++) {
            if (CATALOGUE.getJSONObject(i).getIntValue("prop_id") == propId) return CATALOGUE.getJSONObject(i);
        }
        return null;
    }

    /** The cheapest prop of the type whose value reaches value (null if none). */
    static JSONObject cheapest(int type, int value) {
        JSONObject best = null;
        for (int i = 0; i < CATALOGUE.size(); i++) {
            JSONObject o = CATALOGUE.getJSONObject(i);
            if (o.getIntValue("type") == type && o.getIntValue("value") >= value
                    && (best == null || o.getIntValue("price") < best.getIntValue("price"))) best = o;
        }
        return best;
    }

    /** The first owned prop of that prop_id, or null. */
    static JSONObject owned(User u, int propId) {
        for (int i = 0; i < u.props.size(); i++) {
            if (u.props.getJSONObject(i).getIntValue("prop_id") == propId) return u.props.getJSONObject(i);
        }
        return null;
    }

    /** One page (1-based, PAGE_SIZE rows) of a list, with total_page. */
    static JSONObject page(JSONArray rows, int page) {
        JSONArray part = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE_SIZE; i < rows.size() && part.size() < PAGE_SIZE; i++) {
            part.add(rows.get(i));
        }
        JSONObject env = ApiServer.ok(part);
        env.put("total_page", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        return env;
    }

    private static void addProp(int id, String name, String image, int type, int value, int price, int status) {
        JSONObject o = new JSONObject(true);
        o.put("prop_id", id);
        o.put("name", name);
        o.put("image", image);
        o.put("type", type);
        o.put("value", value);
        o.put("price", price);
        o.put("status", status);
        CATALOGUE.add(o);
    }
}
