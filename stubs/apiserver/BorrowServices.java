// Stand-in of the app's server (part of it): the borrow.* services. Credit data check, products,
// the application (questionnaire, props needed, confirm), renewal, progress, history and repayment.
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/*
 * user.loan: the current loan, null when there is none (a repaid loan moves to user.loanHistory).
 *   borrow_code           "HR" + millis
 *   amount (int), period (int, days), rate (double, per day), fee (double) = amount x rate x period
 *   total (double) = amount + fee;  repaid (double) so far
 *   start_date, end_date  "yyyy-MM-dd" (a renewal moves end_date on by period days)
 *   add_time              "yyyy-MM-dd HH:mm:ss";  renewals (int)
 *   borrow_status         "还款中" or "已逾期" (refresh() sets it from end_date)
 *   borrow_status_color   "#RRGGBB" of that status
 *   logs                  [{content, time}], newest first (the progress steps)
 * user.loanHistory: repaid loans as borrow.history rows (see row()), newest first.
 */
final class BorrowServices {

    static final int[] AMOUNTS = {500, 1000, 2000, 3000, 5000};
    static final int[] PERIODS = {7, 14};
    static final double RATE = 0.005;
    static final String RUNNING_COLOR = "#f39800", OVERDUE_COLOR = "#e60012", REPAID_COLOR = "#53a93f";
    static final int RENEW_PROP = 5;    // prop_id of the renewal shield (PropsServices.CATALOGUE)

    private BorrowServices() {
    }

    static void registerAll() {
        ApiServer.register("borrow.dataValid", BorrowServices::dataValid);
        ApiServer.register("borrow.products", BorrowServices::products);
        ApiServer.register("borrow.apply", BorrowServices::apply);
        ApiServer.register("borrow.borrowProps", BorrowServices::borrowProps);
        ApiServer.register("borrow.borrowRenewProps", BorrowServices::renewProps);
        ApiServer.register("borrow.renew", BorrowServices::renew);
        ApiServer.register("borrow.progress", BorrowServices::progress);
        ApiServer.register("borrow.history", BorrowServices::history);
        ApiServer.register("borrow.refundInfoBF", BorrowServices::refundInfo);
        ApiServer.register("borrow.refundBF", BorrowServices::refund);
    }

    static JSONObject dataValid(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.dataComplete() != 1) return ApiServer.fail("资料还没有填完，暂时不能借款");
        JSONObject env = ApiServer.ok(null, "资料已完善");
        env.put("borrowTip", "您的资料已完善，信用额度" + u.quota + "元，现在就可以借款了！");
        return env;
    }

    static JSONObject products(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONArray products = new JSONArray();
        for (int amount : AMOUNTS) {
            JSONObject o = new JSONObject();
            o.put("amount", amount);
            o.put("rate", RATE);
            o.put("status", amount <= u.quota ? 1 : 0);
            products.add(o);
        }
        JSONArray periods = new JSONArray();
        for (int period : PERIODS) {
            JSONObject o = new JSONObject();
            o.put("date", period);
            o.put("status", 1);
            periods.add(o);
        }
        JSONObject data = new JSONObject();
        data.put("products", products);
        data.put("period", periods);
        return ApiServer.ok(data);
    }

    /** Without confirm: the questionnaire (525 until its answers came). With confirm=yes: the loan. */
    static JSONObject apply(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        int amount = p.getIntValue("amount"), period = p.getIntValue("period");
        String bad = checkLoan(u, amount, period);
        if (bad != null) return ApiServer.fail(bad);
        if (u.loan != null) return ApiServer.fail("您还有一笔借款未还清，还清后才能再借哦！");
        if ("YES".equals(p.getString("investigate"))) {
            for (String q : new String[]{"income", "debt", "purpose", "read"}) {
                String a = p.getString(q);
                if (a == null || a.trim().isEmpty() || a.equals("请选择")) return ApiServer.fail("请回答全部问题！");
            }
            if (p.getString("read").equals("否")) return ApiServer.fail("请先阅读借款说明！");
            u.questionnaireDone = true;
        }
        if (!u.questionnaireDone) return ApiServer.fail("借款前请先完成借款问卷", 525);
        if (!"yes".equals(p.getString("confirm"))) return ApiServer.ok(null);

        JSONArray needed = neededProps(u, amount, period);
        for (int i = 0; i < needed.size(); i++) {
            if (needed.getJSONObject(i).get("user_prop_id") == null) {
                return ApiServer.fail("您还没有「" + needed.getJSONObject(i).getString("name") + "」，请先购买道具！");
            }
        }
        useProps(u, needed);
        JSONObject loan = new JSONObject(true);
        loan.put("borrow_code", "HR" + System.currentTimeMillis());
        loan.put("amount", amount);
        loan.put("period", period);
        loan.put("rate", RATE);
        loan.put("fee", round(amount * RATE * period));
        loan.put("total", round(amount + amount * RATE * period));
        loan.put("repaid", 0.0);
        loan.put("start_date", LocalDate.now().toString());
        loan.put("end_date", LocalDate.now().plusDays(period).toString());
        loan.put("add_time", User.now());
        loan.put("renewals", 0);
        loan.put("logs", new JSONArray());
        log(loan, "借款申请已提交，借款" + amount + "元，期限" + period + "天");
        log(loan, "审核通过");
        log(loan, "已放款" + amount + "元" + (u.bankcard == null ? "" : "至" + u.bankcard.getString("bank_name")
                + "（尾号" + tail(u.bankcard.getString("bank_no")) + "）"));
        refresh(loan);
        u.loan = loan;
        return ApiServer.ok(null, "借款成功！" + amount + "元已放款，请于" + loan.getString("end_date")
                + "前还款" + money(loan.getDoubleValue("total")) + "元。");
    }

    static JSONObject borrowProps(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        int amount = p.getIntValue("amount"), period = p.getIntValue("period");
        String bad = checkLoan(u, amount, period);
        if (bad != null) return ApiServer.fail(bad);
        return ApiServer.ok(neededProps(u, amount, period));
    }

    static JSONObject renewProps(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.loan == null) return ApiServer.fail("您当前没有借款！");
        return ApiServer.ok(renewNeeded(u, (int) Math.round(p.getDoubleValue("amount"))));
    }

    static JSONObject renew(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject loan = u.loan;
        if (loan == null || !loan.getString("borrow_code").equals(p.getString("borrow_code"))) {
            return ApiServer.fail("借款不存在或已还清！");
        }
        refresh(loan);
        if (overdueDays(loan) > 0) return ApiServer.fail("借款已逾期，不支持续借！");
        JSONArray needed = renewNeeded(u, loan.getIntValue("amount"));
        for (int i = 0; i < needed.size(); i++) {
            if (needed.getJSONObject(i).get("user_prop_id") == null) {
                return ApiServer.fail("续借需要「" + needed.getJSONObject(i).getString("name") + "」，请先购买道具！");
            }
        }
        useProps(u, needed);
        String end = LocalDate.parse(loan.getString("end_date")).plusDays(loan.getIntValue("period")).toString();
        loan.put("end_date", end);
        loan.put("renewals", loan.getIntValue("renewals") + 1);
        log(loan, "续借成功，还款日期延至" + end);
        refresh(loan);
        return ApiServer.ok(null, "续借成功！还款日期已延至" + end + "。");
    }

    static JSONObject progress(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.loan == null) return ApiServer.ok(new JSONArray(), "您当前没有借款");
        refresh(u.loan);
        JSONObject data = new JSONObject();
        data.put("borrow_amount", money(u.loan.getIntValue("amount")));
        data.put("logs", u.loan.getJSONArray("logs").clone());
        data.put("borrow_status_color", u.loan.getString("borrow_status_color"));
        return ApiServer.ok(data);
    }

    static JSONObject history(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONArray rows = new JSONArray();
        if (u.loan != null) {
            refresh(u.loan);
            rows.add(row(u.loan));
        }
        rows.addAll(u.loanHistory);
        return ApiServer.ok(rows);
    }

    /** The current loan for the repayment tab; errcode 504 without a bank card. */
    static JSONObject refundInfo(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡，绑卡后才能还款哦！", 504);
        if (u.loan == null) return ApiServer.fail("您当前没有借款");
        JSONObject loan = u.loan;
        refresh(loan);
        JSONObject data = new JSONObject();
        data.put("borrow_code", loan.getString("borrow_code"));
        data.put("borrow_amount", money(loan.getIntValue("amount")));
        data.put("borrow_period", loan.getString("period"));
        data.put("borrow_start_date", loan.getString("start_date"));
        data.put("borrow_end_date", loan.getString("end_date"));
        data.put("repay_amount", due(loan));
        data.put("already_amount", money(loan.getDoubleValue("repaid")));
        data.put("overdue_day", overdueDays(loan));
        data.put("bank_no", u.bankcard.getString("bank_no"));
        data.put("bank_mobile", u.bankcard.getString("mobile"));
        data.put("bank_name", u.bankcard.getString("bank_name"));
        return ApiServer.ok(data);
    }

    /** Without sms_code: sends a code and returns business_no; with it, when payments are on: repays amount. */
    static JSONObject refund(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡，绑卡后才能还款哦！", 504);
        JSONObject loan = u.loan;
        if (loan == null || !loan.getString("borrow_code").equals(p.getString("borrow_code"))) {
            return ApiServer.fail("借款不存在或已还清！");
        }
        double amount = round(p.getDoubleValue("amount"));
        if (amount <= 0 || amount > due(loan)) return ApiServer.fail("还款金额不正确，最多还" + money(due(loan)) + "元！");
        String smsCode = p.getString("sms_code");
        if (smsCode == null || smsCode.isEmpty()) {
            String businessNo = "RP" + System.currentTimeMillis();
            JSONObject order = new JSONObject();
            order.put("business_no", businessNo);
            order.put("amount", amount);
            s.state.put("refund", order);
            s.server.sendSms(u.mobile);
            JSONObject data = new JSONObject();
            data.put("business_no", businessNo);
            return ApiServer.ok(data, "验证码已发送至尾号" + tail(u.mobile) + "的手机");
        }
        JSONObject order = s.state.getJSONObject("refund");
        if (order == null || !order.getString("business_no").equals(p.getString("business_no"))) {
            return ApiServer.fail("请先获取验证码！");
        }
        if (order.getDoubleValue("amount") != amount) return ApiServer.fail("还款金额已更改，请重新获取验证码！");
        if (!s.server.checkSms(u.mobile, smsCode)) return ApiServer.fail("验证码错误或已失效！");
        if (!ApiServer.paymentsOn) return ApiServer.fail(ApiServer.UNPAID);
        s.state.remove("refund");
        loan.put("repaid", round(loan.getDoubleValue("repaid") + amount));
        log(loan, "已还款" + money(amount) + "元");
        if (due(loan) > 0) {
            refresh(loan);
            return ApiServer.ok(null, "还款成功！已还" + money(amount) + "元，还需还款" + money(due(loan)) + "元。");
        }
        JSONObject row = row(loan);
        row.put("borrow_status", "已还清");
        row.put("borrow_status_color", REPAID_COLOR);
        u.loanHistory.add(0, row);
        u.loan = null;
        return ApiServer.ok(null, "还款成功！本笔借款已还清。");
    }

    // ---------------------------------------------------------------- helpers

    /** Sets borrow_status and its colour from end_date. */
    static void refresh(JSONObject loan) {
        boolean overdue = overdueDays(loan) > 0;
        loan.put("borrow_status", overdue ? "已逾期" : "还款中");
        loan.put("borrow_status_color", overdue ? OVERDUE_COLOR : RUNNING_COLOR);
    }

    static int overdueDays(JSONObject loan) {
        return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(loan.getString("end_date")), LocalDate.now()));
    }

    /** Still to repay. */
    static double due(JSONObject loan) {
        return round(loan.getDoubleValue("total") - loan.getDoubleValue("repaid"));
    }

    /** A borrow.history row (BorrowHistoryActivity and its detail screen read these keys). */
    static JSONObject row(JSONObject loan) {
        JSONObject r = new JSONObject(true);
        r.put("borrow_code", loan.getString("borrow_code"));
        r.put("borrow_start_date", loan.getString("start_date"));
        r.put("borrow_end_date", loan.getString("end_date"));
        r.put("borrow_period", loan.getString("period"));
        r.put("borrow_amount", loan.getIntValue("amount"));
        r.put("borrow_status", loan.getString("borrow_status"));
        r.put("borrow_status_color", loan.getString("borrow_status_color"));
        r.put("borrow_add_time", loan.getString("add_time"));
        r.put("repay_amount", loan.getDoubleValue("total"));
        return r;
    }

    /** Why amount/period cannot be lent, or null. */
    private static String checkLoan(User u, int amount, int period) {
        boolean known = false;
        for (int a : AMOUNTS) known |= a == amount;
        if (!known) return "请选择正确的借款金额！";
        if (amount > u.quota) return "借款金额超出您的信用额度" + u.quota + "元！";
        for (int d : PERIODS) {
            if (d == period) return null;
        }
        return "请选择正确的借款期限！";
    }

    /** An amount card (type 1) covering amount and a period card (type 2) covering period. */
    private static JSONArray neededProps(User u, int amount, int period) {
        JSONArray list = new JSONArray();
        list.add(needed(u, PropsServices.cheapest(1, amount)));
        list.add(needed(u, PropsServices.cheapest(2, period)));
        return list;
    }

    /** An amount card covering amount and the renewal shield. */
    private static JSONArray renewNeeded(User u, int amount) {
        JSONArray list = new JSONArray();
        list.add(needed(u, PropsServices.cheapest(1, amount)));
        list.add(needed(u, PropsServices.prop(RENEW_PROP)));
        return list;
    }

    private static JSONObject needed(User u, JSONObject prop) {
        JSONObject o = new JSONObject(true);
        o.put("prop_id", prop.getIntValue("prop_id"));
        o.put("name", prop.getString("name"));
        o.put("image", prop.getString("image"));
        o.put("type", prop.getString("type"));
        JSONObject owned = PropsServices.owned(u, prop.getIntValue("prop_id"));
        o.put("user_prop_id", owned == null ? null : owned.get("user_prop_id"));
        return o;
    }

    /** Uses up the owned props of the list. */
    private static void useProps(User u, JSONArray needed) {
        for (int i = 0; i < needed.size(); i++) {
            u.props.remove(PropsServices.owned(u, needed.getJSONObject(i).getIntValue("prop_id")));
        }
    }

    private static void log(JSONObject loan, String content) {
        JSONObject l = new JSONObject(true);
        l.put("content", content);
        l.put("time", User.now());
        loan.getJSONArray("logs").add(0, l);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String tail(String s) {
        return s == null || s.length() < 4 ? String.valueOf(s) : s.substring(s.length() - 4);
    }
}
