// Stand-in of the app's server (part of it): the invite.* services. The invite page's figures,
// the invited users with the reward step each reached, the bonus, its log and its withdrawal.
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * user.invite (empty lists and figures on first use, by state()):
 *   users      [{mobile (masked), step (int 1-3: registered, first loan, repaid on time), time}], newest first
 *   logs       [{type, amount ("+5.00" / "-105.00"), remarks, time, status, status_color ("#RRGGBB" or "")}],
 *              newest first; a withdrawal adds one
 *   total      (double) all rewards;  withdrawn (double);  balance (double) = total - withdrawn
 */
final class InviteServices {

    static final String[] STEP_TITLES = {"注册成功", "首次借款", "按时还款"};
    static final int[] STEP_REWARDS = {5, 10, 20};
    static final double WITHDRAW_MIN = 50, FEE = 2;

    private InviteServices() {
    }

    static void registerAll() {
        ApiServer.register("invite.my", InviteServices::my);
        ApiServer.register("invite.history", InviteServices::history);
        ApiServer.register("invite.myBonus", InviteServices::myBonus);
        ApiServer.register("invite.bonusHistory", InviteServices::bonusHistory);
        ApiServer.register("invite.bonusWithdraw", InviteServices::bonusWithdraw);
    }

    static JSONObject my(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject inv = state(u);
        JSONObject data = new JSONObject(true);
        data.put("page", ApiServer.base() + "/page/invite");
        data.put("share_url", ApiServer.base() + "/page/invite?from=" + u.mobile);
        data.put("share_image", ApiServer.base() + "/page/invite-share.png");
        data.put("share_title", "邀请你一起来借款");
        data.put("share_desc", "我已成功邀请" + inv.getJSONArray("users").size() + "位好友，注册即可获得信用额度，快来试试吧！");
        data.put("amount", BorrowServices.money(inv.getDoubleValue("balance")));
        data.put("amount_total", BorrowServices.money(inv.getDoubleValue("total")));
        data.put("people", inv.getJSONArray("users").size());
        return ApiServer.ok(data);
    }

    static JSONObject history(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONArray users = state(u).getJSONArray("users"), rows = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            JSONObject row = new JSONObject(true);
            row.put("mobile", users.getJSONObject(i).getString("mobile"));
            row.put("step", users.getJSONObject(i).getString("step"));
            JSONArray steps = new JSONArray();
            for (int k = 0; k < STEP_TITLES.length; k++) {
                JSONObject step = new JSONObject(true);
                step.put("title", STEP_TITLES[k]);
                step.put("rewards", "+" + STEP_REWARDS[k] + "元");
                steps.add(step);
            }
            row.put("steps", steps);
            rows.add(row);
        }
        return PropsServices.page(rows, p.getIntValue("page"));
    }

    static JSONObject myBonus(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject inv = state(u);
        JSONArray users = inv.getJSONArray("users");
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        int thisMonth = 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("time").startsWith(month)) thisMonth++;
        }
        JSONObject data = new JSONObject(true);
        data.put("invited_current_month", String.valueOf(thisMonth));
        data.put("invited_total", String.valueOf(users.size()));
        data.put("bonus_balance", BorrowServices.money(inv.getDoubleValue("balance")));
        data.put("bonus_total", BorrowServices.money(inv.getDoubleValue("total")));
        data.put("bonus_withdraw", BorrowServices.money(inv.getDoubleValue("withdrawn")));
        data.put("withdraw_min", BorrowServices.money(WITHDRAW_MIN));
        data.put("fee", BorrowServices.money(FEE));
        data.put("bank_name", u.bankcard == null ? "" : u.bankcard.getString("bank_name"));
        data.put("bank_no", u.bankcard == null ? "" : u.bankcard.getString("bank_no"));
        return ApiServer.ok(data);
    }

    static JSONObject bonusHistory(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        return PropsServices.page(state(u).getJSONArray("logs"), p.getIntValue("page"));
    }

    /** Withdraws the whole balance to the bound card; the fee is taken from what arrives. */
    static JSONObject bonusWithdraw(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡，绑卡后才能提现哦！", 504);
        JSONObject inv = state(u);
        double amount = inv.getDoubleValue("balance");
        if (amount < WITHDRAW_MIN) {
            return ApiServer.fail("奖金满" + BorrowServices.money(WITHDRAW_MIN) + "元才能提现，当前奖金" + BorrowServices.money(amount) + "元");
        }
        inv.put("balance", 0.0);
        inv.put("withdrawn", BorrowServices.round(inv.getDoubleValue("withdrawn") + amount));
        String remarks = "提现至" + u.bankcard.getString("bank_name") + "（尾号" + BorrowServices.tail(u.bankcard.getString("bank_no"))
                + "），手续费" + BorrowServices.money(FEE) + "元";
        inv.getJSONArray("logs").add(0, log("提现", -amount, remarks, User.now(), "审核中", "#f39800"));
        return ApiServer.ok(null, "提现申请已提交，审核后将到账" + BorrowServices.money(amount - FEE) + "元");
    }

    // ---------------------------------------------------------------- state

    /** user.invite, with empty lists and figures on first use. */
    static JSONObject state(User u) {
        synchronized (u.invite) {
            if (!u.invite.containsKey("users")) {
                u.invite.put("users", new JSONArray());
                u.invite.put("logs", new JSONArray());
                u.invite.put("total", 0.0);
                u.invite.put("withdrawn", 0.0);
                u.invite.put("balance", 0.0);
            }
        }
        return u.invite;
    }

    private static JSONObject log(String type, double amount, String remarks, String time, String status, String color) {
        JSONObject l = new JSONObject(true);
        l.put("type", type);
        l.put("amount", (amount >= 0 ? "+" : "") + BorrowServices.money(amount));
        l.put("remarks", remarks);
        l.put("time", time);
        l.put("status", status);
        l.put("status_color", color);
        return l;
    }
}
