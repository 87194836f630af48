// Stand-in of the app's server (part of it): the plain pages the app opens in a WebView or a
// browser: /page/protocol, /page/jxl-protocol, /page/borrow-fee, /page/invite and /download.
package apiserver;

import java.util.Map;

final class Pages {

    private Pages() {
    }

    /** The page's HTML, or null when there is no page of that name. */
    static String page(String name, Map<String, String> query, Session session) {
        if (name.equals("protocol")) {
            return html("借款协议", "<p>本协议由借款人与平台在平等自愿的基础上订立。</p>"
                    + "<p>一、借款人保证所提供的身份、工作、联系人、银行卡等资料真实有效。</p>"
                    + "<p>二、借款金额、期限及费用以借款人在应用内确认的内容为准。</p>"
                    + "<p>三、借款人应在到期日前足额还款；逾期将按日收取逾期费用，并可能影响信用额度。</p>"
                    + "<p>四、借款人同意平台在审核所需范围内使用其授权的资料。</p>" + close());
        }
        if (name.equals("jxl-protocol")) {
            String user = query.get("user");
            return html("用户信息收集授权协议", "<p>授权人：" + esc(user == null ? "" : user) + "</p>"
                    + "<p>授权人同意平台通过合作的数据服务方，收集其运营商及电商账户中的通话记录、账单、"
                    + "收货地址及消费记录，仅用于本次借款的信用评估。</p>"
                    + "<p>授权人的服务密码仅用于本次数据采集，平台不作保存。</p>" + close());
        }
        if (name.equals("borrow-fee")) {
            return html("费用说明", "<p>借款费用由利息和服务费组成，按借款金额和借款期限计算，"
                    + "在借款页面选择金额与期限后即显示应还总额。</p>"
                    + "<p>到期未还款的，自逾期之日起按日收取逾期费用。</p>"
                    + "<p>续期需使用续期道具，并先支付当期费用。</p>" + close());
        }
        if (name.equals("invite")) {
            return INVITE;
        }
        if (name.equals("download")) {
            return html("下载最新版本", "<p>请到应用商店下载安装最新版本的应用。</p>");
        }
        return null;
    }

    private static String close() {
        return "<p><a href=\"mobile://webview/close\">关闭</a></p>";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // The invite page, the page side of the JsBridge stand-in: the app calls its "dataInit" handler
    // with '{"amount":..,"amount_total":..,"people":..}'; its links call the app's "redirectTo"
    // handler with '{"page":..}'.
    private static final String INVITE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>邀请好友</title></head>"
            + "<body><h3>邀请好友 赚取奖励</h3>"
            + "<p>当前奖励：¥<span id=\"amount\">-</span></p>"
            + "<p>累计奖励：¥<span id=\"amount_total\">-</span></p>"
            + "<p>已邀请：<span id=\"people\">-</span>人</p>"
            + "<p><a href=\"javascript:go('my_invite_bonus')\">我的奖励</a> "
            + "<a href=\"javascript:go('my_invite_history')\">邀请记录</a> "
            + "<a href=\"javascript:go('invite')\">立即邀请</a></p>"
            + "<script>\n"
            + "window.bridgeHandlers = {\n"
            + "  dataInit: function (data, respond) {\n"
            + "    var d = JSON.parse(data);\n"
            + "    ['amount', 'amount_total', 'people'].forEach(function (k) {\n"
            + "      if (d[k] !== undefined && d[k] !== null) document.getElementById(k).textContent = d[k];\n"
            + "    });\n"
            + "    respond('ok');\n"
            + "  }\n"
            + "};\n"
            + "function go(page) { window.AndroidBridge.send('redirectTo', JSON.stringify({page: page})); }\n"
            + "</script></body></html>";
}
