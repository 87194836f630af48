// Stand-in of the app's server (part of it): the account.* and common.* services.
package apiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

final class AccountServices {

    private static final String MOBILE = "^1[3-9][0-9]{9}$";
    private static final int MESSAGE_PAGE_SIZE = 10;
    private static final int SIGN_COINS = 5;
    private static final String[][] BANKS = {
            {"ICBC", "中国工商银行", "#C7162E"}, {"ABC", "中国农业银行", "#0E8C74"},
            {"CCB", "中国建设银行", "#0A4E9B"}, {"BOC", "中国银行", "#B81C22"},
            {"BCOM", "中国交通银行", "#1D3F8C"}, {"CIB", "兴业银行", "#0A3B84"},
            {"CITIC", "中信银行", "#C5161D"}, {"CEB", "中国光大银行", "#6A1B7A"},
            {"PAB", "平安银行", "#E86A1E"}, {"PSBC", "中国邮政储蓄银行", "#0B7A3E"},
            {"SHB", "上海银行", "#1B4E9B"}, {"SPDB", "浦东发展银行", "#0C3F80"},
            {"CMBC", "中国民生银行", "#1B6A8C"}, {"CMB", "招商银行", "#C8161E"},
            {"GDB", "广发银行", "#C5161D"}, {"HXB", "华夏银行", "#D3141D"}
    };

    private AccountServices() {
    }

    static void registerAll() {
        ApiServer.register("account.setDeviceToken", AccountServices::setDeviceToken);
        ApiServer.register("common.smsCaptchaWithImageCaptcha", AccountServices::smsCaptcha);
        ApiServer.register("account.login", AccountServices::login);
        ApiServer.register("account.loginWithPwd", AccountServices::loginWithPwd);
        ApiServer.register("account.resetPwd", AccountServices::resetPwd);
        ApiServer.register("account.logout", AccountServices::logout);
        ApiServer.register("account.bulletin", AccountServices::bulletin);
        ApiServer.register("account.userinfo", AccountServices::userinfo);
        ApiServer.register("account.profile", AccountServices::profile);
        ApiServer.register("account.profileUpdate", AccountServices::profileUpdate);
        ApiServer.register("account.updateWork", AccountServices::updateWork);
        ApiServer.register("account.updateSNS", AccountServices::updateSNS);
        ApiServer.register("account.updateContact", AccountServices::updateContact);
        ApiServer.register("account.myBankcardBF", AccountServices::myBankcard);
        ApiServer.register("account.bankcardBindBF", AccountServices::bankcardBind);
        ApiServer.register("account.bankcardUnbindBF", AccountServices::bankcardUnbind);
        ApiServer.register("account.jxlDataSources", AccountServices::jxlDataSources);
        ApiServer.register("account.jxlRequestToken", AccountServices::jxlRequestToken);
        ApiServer.register("account.jxlXueXinRequsestToken", AccountServices::jxlRequestToken);
        ApiServer.register("account.jxlCollectReq", AccountServices::jxlCollectReq);
        ApiServer.register("account.jxlChangeMobilePassword", AccountServices::jxlChangeMobilePassword);
        ApiServer.register("account.messageList", AccountServices::messageList);
        ApiServer.register("account.signDaily", AccountServices::signDaily);
    }

    // ---------------------------------------------------------------- login

    static JSONObject setDeviceToken(Session s, JSONObject p) {
        String token = p.getString("device_token");
        if (empty(token)) return ApiServer.fail("缺少device_token");
        s.deviceToken = token;
        if (s.user != null) s.user.deviceToken = token;
        return ApiServer.ok(null, "已保存");
    }

    /** Checks the session's image code, then "sends" an SMS code to the mobile. */
    static JSONObject smsCaptcha(Session s, JSONObject p) {
        String mobile = p.getString("mobile"), imgCode = p.getString("img_code");
        if (empty(mobile) || !mobile.matches(MOBILE)) return ApiServer.fail("手机号码格式不正确！");
        if (empty(imgCode)) return ApiServer.fail("请输入图形验证码！");
        String expected = s.imageCode;
        s.imageCode = null;     // one try per image
        if (expected == null || !expected.equalsIgnoreCase(imgCode.trim())) {
            return ApiServer.fail("图形验证码错误，请重新输入！");
        }
        s.server.sendSms(mobile);
        return ApiServer.ok(null, "验证码已发送至" + mask(mobile));
    }

    static JSONObject login(Session s, JSONObject p) {
        String mobile = p.getString("mobile"), code = p.getString("code");
        if (empty(mobile) || !mobile.matches(MOBILE)) return ApiServer.fail("手机号码格式不正确！");
        if (!s.server.checkSms(mobile, code)) return ApiServer.fail("验证码错误或已失效！");
        User u = s.server.users().get(mobile);
        boolean created = u == null;
        if (created) {
            u = new User(mobile);
            s.server.users().put(mobile, u);
        }
        return loggedIn(s, u, p.getString("device_token"), created ? "注册成功，已登录" : "登录成功");
    }

    static JSONObject loginWithPwd(Session s, JSONObject p) {
        String mobile = p.getString("mobile"), password = p.getString("password");
        User u = mobile == null ? null : s.server.users().get(mobile);
        if (u == null) return ApiServer.fail("该手机号尚未注册，请用验证码登录！");
        if (u.password == null) return ApiServer.fail("您还没有设置登录密码，请用验证码登录或找回密码！");
        if (!u.password.equals(password)) return ApiServer.fail("手机号或密码错误！");
        return loggedIn(s, u, p.getString("device_token"), "登录成功");
    }

    private static JSONObject loggedIn(Session s, User u, String deviceToken, String msg) {
        if (!empty(deviceToken)) u.deviceToken = deviceToken;
        else if (s.deviceToken != null) u.deviceToken = s.deviceToken;
        s.user = u;
        JSONObject data = new JSONObject();
        data.put("mobile", u.mobile);
        return ApiServer.ok(data, msg);
    }

    static JSONObject resetPwd(Session s, JSONObject p) {
        String mobile = p.getString("mobile"), password = p.getString("password");
        User u = mobile == null ? null : s.server.users().get(mobile);
        if (u == null) return ApiServer.fail("该手机号尚未注册！");
        if (empty(password) || password.length() < 6) return ApiServer.fail("密码至少为6位！");
        if (!s.server.checkSms(mobile, p.getString("code"))) return ApiServer.fail("验证码错误或已失效！");
        u.password = password;
        return ApiServer.ok(null, "密码已重置，请用新密码登录");
    }

    static JSONObject logout(Session s, JSONObject p) {
        s.user = null;
        return ApiServer.ok(null, "已退出登录");
    }

    // ---------------------------------------------------------------- home and profile

    static JSONObject bulletin(Session s, JSONObject p) {
        JSONObject data = new JSONObject();
        data.put("quota", s.user == null ? User.START_QUOTA : s.user.quota);
        data.put("logined", s.user == null ? "n" : "y");
        return ApiServer.ok(data);
    }

    static JSONObject userinfo(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject data = new JSONObject();
        data.put("mobile", u.mobile);
        data.put("real_name", str(u.realName));
        data.put("id_number", str(u.idNumber));
        data.put("verify", u.verified);
        data.put("quota", u.quota);
        data.put("coins", u.coins);
        data.put("unread_msg", u.unreadMessages());
        JSONObject status = u.dataStatus.clone();
        status.put("complete", u.dataComplete());
        data.put("data_status", status);
        data.put("borrow", borrowState(u));
        data.put("bank_name", u.bankcard == null ? "" : u.bankcard.getString("bank_name"));
        data.put("bank_no", u.bankcard == null ? "" : u.bankcard.getString("bank_no"));
        return ApiServer.ok(data);
    }

    /** The loan's state as the My tab shows it: {status: text or "", color: "#RRGGBB" or ""}. */
    static JSONObject borrowState(User u) {
        JSONObject b = new JSONObject();
        if (u.loan != null) BorrowServices.refresh(u.loan);
        b.put("status", u.loan == null ? "" : u.loan.getString("borrow_status"));
        b.put("color", u.loan == null ? "" : u.loan.getString("borrow_status_color"));
        return b;
    }

    static JSONObject profile(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject data = u.profile.clone();
        data.put("photos", u.profile.getJSONObject("photos").clone());
        data.put("real_name", str(u.realName));
        data.put("id_number", str(u.idNumber));
        data.put("verify", u.verified);
        return ApiServer.ok(data);
    }

    static JSONObject profileUpdate(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String name = trim(p.getString("real_name")), id = trim(p.getString("id_number"));
        if (empty(name)) return ApiServer.fail("请输入您的真实姓名！");
        if (!id.matches("^[0-9]{17}[0-9Xx]$")) return ApiServer.fail("身份证号码格式不正确！");
        String missing = missingPhoto(u, new String[]{"id_card_a", "id_card_b", "id_card_c"},
                new String[]{"手持身份证", "身份证正面", "身份证反面"});
        if (missing != null) return ApiServer.fail("请上传" + missing + "照片！");
        if (u.verified == 1 && (!name.equals(u.realName) || !id.equalsIgnoreCase(u.idNumber))) {
            return ApiServer.fail("身份信息已认证，不能修改！");
        }
        u.realName = name;
        u.idNumber = id.toUpperCase();
        u.verified = 1;
        u.dataStatus.put("basicinfo", 1);
        return ApiServer.ok(null, "身份信息已保存");
    }

    static JSONObject updateWork(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String company = trim(p.getString("company_name")), addr = trim(p.getString("company_addr"));
        String duties = trim(p.getString("duties"));
        int provinceId = p.getIntValue("province_id"), cityId = p.getIntValue("city_id");
        if (empty(company)) return ApiServer.fail("请输入单位名称！");
        if (provinceId < 1 || cityId < 1) return ApiServer.fail("请选择单位所在城市！");
        if (empty(addr)) return ApiServer.fail("请输入单位地址！");
        if (empty(duties)) return ApiServer.fail("请输入您的职务！");
        String missing = missingPhoto(u, new String[]{"student_card_a", "student_card_b", "student_card_c"},
                new String[]{"劳动合同", "工作牌", "收入证明"});
        if (missing != null) return ApiServer.fail("请上传" + missing + "照片！");
        String[] names = cityNames(provinceId, cityId);
        if (names == null) return ApiServer.fail("请选择单位所在城市！");
        u.profile.put("company_name", company);
        u.profile.put("company_addr", addr);
        u.profile.put("company_tel", trim(p.getString("company_tel")));
        u.profile.put("duties", duties);
        u.profile.put("province_id", provinceId);
        u.profile.put("city_id", cityId);
        u.profile.put("province_name", names[0]);
        u.profile.put("city_name", names[1]);
        u.dataStatus.put("work", 1);
        return ApiServer.ok(null, "工作信息已保存");
    }

    static JSONObject updateSNS(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String wechat = trim(p.getString("wechat_id")), qq = trim(p.getString("qq"));
        String alipay = trim(p.getString("alipay_id"));
        if (empty(wechat)) return ApiServer.fail("请输入微信号！");
        if (!qq.matches("^[1-9][0-9]{4,11}$")) return ApiServer.fail("QQ号码格式不正确！");
        if (empty(alipay)) return ApiServer.fail("请输入支付宝账号！");
        u.profile.put("wechat_id", wechat);
        u.profile.put("qq", qq);
        u.profile.put("alipay_id", alipay);
        u.dataStatus.put("social", 1);
        return ApiServer.ok(null, "社交信息已保存");
    }

    static JSONObject updateContact(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String rName = trim(p.getString("relative_name")), rMobile = trim(p.getString("relative_mobile"));
        String fName = trim(p.getString("friend_name")), fMobile = trim(p.getString("friend_mobile"));
        if (empty(rName)) return ApiServer.fail("请输入亲属姓名！");
        if (!rMobile.matches(MOBILE)) return ApiServer.fail("亲属手机号码格式不正确！");
        if (empty(fName)) return ApiServer.fail("请输入朋友姓名！");
        if (!fMobile.matches(MOBILE)) return ApiServer.fail("朋友手机号码格式不正确！");
        if (rMobile.equals(fMobile)) return ApiServer.fail("两位联系人的手机号码不能相同！");
        u.profile.put("relative_name", rName);
        u.profile.put("relative_mobile", rMobile);
        u.profile.put("friend_name", fName);
        u.profile.put("friend_mobile", fMobile);
        u.dataStatus.put("contact", 1);
        return ApiServer.ok(null, "联系人信息已保存");
    }

    // ---------------------------------------------------------------- bank card

    static JSONObject myBankcard(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡！", 504);
        return ApiServer.ok(u.bankcard.clone());
    }

    /** Without sms_code: checks the card and sends a code (order_no); with it: binds the card. */
    static JSONObject bankcardBind(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String bankNo = trim(p.getString("bank_no")).replace(" ", ""), code = trim(p.getString("bank_code"));
        String mobile = trim(p.getString("mobile")), smsCode = trim(p.getString("sms_code"));
        if (!bankNo.matches("^[0-9]{12,19}$")) return ApiServer.fail("银行卡号格式不正确！");
        String[] bank = bank(code);
        if (bank == null) return ApiServer.fail("暂不支持该银行！");
        if (!mobile.matches(MOBILE)) return ApiServer.fail("手机号码格式不正确！");
        if (empty(smsCode)) {
            String orderNo = "BF" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 4);
            JSONObject order = new JSONObject();
            order.put("bank_no", bankNo);
            order.put("bank_code", bank[0]);
            order.put("mobile", mobile);
            s.state.put("bind:" + orderNo, order);
            s.server.sendSms(mobile);
            JSONObject data = new JSONObject();
            data.put("order_no", orderNo);
            return ApiServer.ok(data, "验证码已发送至" + mask(mobile));
        }
        JSONObject order = s.state.getJSONObject("bind:" + p.getString("order_no"));
        if (order == null) return ApiServer.fail("请先获取验证码！");
        if (!order.getString("bank_no").equals(bankNo) || !order.getString("bank_code").equals(bank[0])
                || !order.getString("mobile").equals(mobile)) {
            return ApiServer.fail("银行卡信息已更改，请重新获取验证码！");
        }
        if (!s.server.checkSms(mobile, smsCode)) return ApiServer.fail("验证码错误或已失效！");
        s.state.remove("bind:" + p.getString("order_no"));
        JSONObject card = new JSONObject();
        card.put("bank_code", bank[0]);
        card.put("bank_name", bank[1]);
        card.put("bank_color", bank[2]);
        card.put("bank_no", bankNo);
        card.put("bank_card", "**** **** **** " + bankNo.substring(bankNo.length() - 4));
        card.put("mobile", mobile);
        u.bankcard = card;
        u.dataStatus.put("bank", 1);
        return ApiServer.ok(card.clone(), "银行卡绑定成功");
    }

    static JSONObject bankcardUnbind(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        if (u.bankcard == null) return ApiServer.fail("您还没有绑定银行卡！", 504);
        if (u.loan != null) {
            return ApiServer.fail("您有未结清的借款，暂不能解绑银行卡！");
        }
        u.bankcard = null;
        u.dataStatus.put("bank", 0);
        return ApiServer.ok(null, "银行卡已解绑");
    }

    // ---------------------------------------------------------------- data authorisation (JXL)

    static JSONObject jxlDataSources(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        JSONObject verified = new JSONObject();
        verified.put("mobile", u.jxl.getString("mobile"));
        verified.put("jingdong", u.jxl.getString("jingdong"));
        JSONArray sources = new JSONArray();
        JSONObject operator = new JSONObject();
        operator.put("website", provider(u.mobile));
        operator.put("name", providerName(u.mobile));
        sources.add(operator);
        JSONObject jd = new JSONObject();
        jd.put("website", "jingdong");
        jd.put("name", "京东");
        sources.add(jd);
        JSONObject data = new JSONObject();
        data.put("verified", verified);
        data.put("sources", sources);
        data.put("mobile", u.mobile);
        return ApiServer.ok(data);
    }

    /** account.jxlRequestToken (type mobile) and account.jxlXueXinRequsestToken (type xuexin). */
    static JSONObject jxlRequestToken(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        boolean xuexin = "account.jxlXueXinRequsestToken".equals(p.getString("service"));
        String token = UUID.randomUUID().toString().replace("-", "");
        u.jxl.put("token", token);
        JSONObject data = new JSONObject();
        data.put("token", token);
        data.put("mobile", u.mobile);
        data.put("provider", xuexin ? "chsi" : provider(u.mobile));
        return ApiServer.ok(data);
    }

    /** Credentials first give 598 with type "captcha" (a code is sent); with the code they pass. */
    static JSONObject jxlCollectReq(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String token = p.getString("token"), website = trim(p.getString("website"));
        String account = trim(p.getString("account")), password = trim(p.getString("password"));
        if (empty(token) || !token.equals(u.jxl.getString("token"))) return ApiServer.fail("授权已失效，请返回重试！");
        boolean jd = website.equals("jingdong");
        if (!jd && !website.equals(provider(u.mobile))) return ApiServer.fail("不支持的数据源！");
        if (empty(account)) return ApiServer.fail("请输入账号！");
        if (!jd && !account.equals(u.mobile)) return ApiServer.fail("只能授权本人注册的手机号码！");
        if (empty(password)) return ApiServer.fail("请输入密码！");
        String servicePwd = u.jxl.getString("service_pwd");
        if (!jd && servicePwd != null && !servicePwd.equals(password)) return ApiServer.fail("服务密码错误！");
        if (!"captcha".equals(p.getString("type"))) {
            s.server.sendSms(u.mobile);
            JSONObject env = ApiServer.fail("请输入手机" + mask(u.mobile) + "收到的验证码", 598);
            env.put("type", "captcha");
            return env;
        }
        if (!s.server.checkSms(u.mobile, trim(p.getString("captcha")))) {
            JSONObject env = ApiServer.fail("验证码错误，请重新输入！", 598);
            env.put("type", "captcha");
            return env;
        }
        u.jxl.put(jd ? "jingdong" : "mobile", "Y");
        if (!jd) u.dataStatus.put("internet", 1);
        return ApiServer.ok(null, jd ? "京东授权成功" : "运营商授权成功");
    }

    /** type send / resend: a code to the account's mobile; type reset: the new service password. */
    static JSONObject jxlChangeMobilePassword(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        String token = p.getString("token"), account = trim(p.getString("account")), type = trim(p.getString("type"));
        if (empty(token) || !token.equals(u.jxl.getString("token"))) return ApiServer.fail("授权已失效，请返回重试！");
        if (!account.equals(u.mobile)) return ApiServer.fail("只能重置本人注册的手机号码的服务密码！");
        if (type.equals("send") || type.equals("resend")) {
            s.server.sendSms(account);
            return ApiServer.ok(null, "验证码已发送至" + mask(account));
        }
        if (!type.equals("reset")) return ApiServer.fail("未知操作类型！");
        String password = trim(p.getString("password"));
        if (!s.server.checkSms(account, trim(p.getString("captcha")))) return ApiServer.fail("验证码错误或已失效！");
        u.jxl.put("service_pwd", password);
        return ApiServer.ok(null, "服务密码已重置");
    }

    // ---------------------------------------------------------------- messages and daily sign

    static JSONObject messageList(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        int page = Math.max(1, p.getIntValue("page"));
        int total = u.messages.size();
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * MESSAGE_PAGE_SIZE; i < Math.min(total, page * MESSAGE_PAGE_SIZE); i++) {
            JSONObject m = u.messages.getJSONObject(i);
            m.put("read", 1);
            rows.add(m.clone());
        }
        JSONObject env = ApiServer.ok(rows);
        env.put("total_page", (total + MESSAGE_PAGE_SIZE - 1) / MESSAGE_PAGE_SIZE);
        return env;
    }

    /** Without act: "y" with data.coin when signed today, else "n". With act=sign: signs once a day. */
    static JSONObject signDaily(Session s, JSONObject p) {
        User u = s.user;
        if (u == null) return ApiServer.notLoggedIn();
        boolean signedToday = User.today().equals(u.lastSignDay);
        if (!"sign".equals(p.getString("act"))) {
            if (!signedToday) return ApiServer.fail("今天还没有签到");
            JSONObject data = new JSONObject();
            data.put("coin", SIGN_COINS);
            data.put("coins", u.coins);
            return ApiServer.ok(data, "今天已签到");
        }
        if (signedToday) return ApiServer.fail("今天已经签到过了，明天再来吧！");
        u.lastSignDay = User.today();
        u.addCoins(SIGN_COINS, "签到", "每日签到奖励");
        JSONObject data = new JSONObject();
        data.put("coin", SIGN_COINS);
        data.put("coins", u.coins);
        JSONObject env = ApiServer.ok(data, "签到成功，获得" + SIGN_COINS + "个金币");
        env.put("coin", SIGN_COINS);
        return env;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The picker's province and city names for the ids the Work screen sends, from the app's own
     * data file (-Dhuirong.cityData, default src/main/assets/city.json under the working folder);
     * null for ids not in it. Without the file the ids stand for the names.
     */
    static String[] cityNames(int provinceId, int cityId) {
        File file = new File(System.getProperty("huirong.cityData", "src/main/assets/city.json"));
        if (!file.isFile()) return new String[]{String.valueOf(provinceId), String.valueOf(cityId)};
        try {
            JSONArray provinces = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < provinces.size(); i++) {
                JSONObject province = provinces.getJSONObject(i);
                if (province.getIntValue("id") != provinceId) continue;
                JSONArray cities = province.getJSONArray("cities");
                for (int j = 0; j < cities.size(); j++) {
                    if (cities.getJSONObject(j).getIntValue("id") == cityId) {
                        return new String[]{province.getString("name"), cities.getJSONObject(j).getString("name")};
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String[] bank(String code) {
        for (String[] b : BANKS) {
            if (b[0].equalsIgnoreCase(code)) return b;
        }
        return null;
    }

    private static String missingPhoto(User u, String[] fields, String[] titles) {
        JSONObject photos = u.profile.getJSONObject("photos");
        for (int i = 0; i < fields.length; i++) {
            if (empty(photos.getString(fields[i]))) return titles[i];
        }
        return null;
    }

    static String provider(String mobile) {
        String p3 = mobile.length() >= 3 ? mobile.substring(0, 3) : "";
        if ("130 131 132 145 155 156 166 175 176 185 186".contains(p3)) return "chinaunicom";
        if ("133 149 153 173 177 180 181 189 191 199".contains(p3)) return "chinatelecom";
        return "chinamobile";
    }

    private static String providerName(String mobile) {
        String p = provider(mobile);
        return p.equals("chinaunicom") ? "中国联通" : p.equals("chinatelecom") ? "中国电信" : "中国移动";
    }

    static String mask(String mobile) {
        return mobile.length() < 11 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
