// Stand-in of the app's server (part of it): one registered user and everything the server keeps
// about that user. Made on the first SMS login; lives as long as the stand-in runs.
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class User {
    public final String mobile;
    public String password;
    public String realName, idNumber;
    public int verified;
    public static final int START_QUOTA = 3000;
    public int quota = START_QUOTA;
    public JSONObject profile = new JSONObject();
    public JSONObject dataStatus;
    public JSONObject bankcard;
    public int coins;
    public JSONArray coinLogs = new JSONArray();
    public JSONArray props = new JSONArray();
    public JSONObject loan;
    public JSONArray loanHistory = new JSONArray();
    public JSONArray messages = new JSONArray();     // newest first: {id, time, content, read}
    public String lastSignDay;
    public boolean questionnaireDone;
    public JSONObject invite = new JSONObject();
    public String deviceToken;
    // data authorisation (JXL): {mobile:"N"|"Y", jingdong:"N"|"Y", token, service_pwd}
    public JSONObject jxl = new JSONObject();

    private int nextMessageId = 1;

    public User(String mobile) {
        this.mobile = mobile;
        dataStatus = new JSONObject();
        for (String step : new String[]{"basicinfo", "work", "contact", "social", "bank", "internet"}) {
            dataStatus.put(step, 0);
        }
        JSONObject photos = new JSONObject();
        for (String field : new String[]{"id_card_a", "id_card_b", "id_card_c",
                "student_card_a", "student_card_b", "student_card_c"}) {
            photos.put(field, "");
        }
        profile.put("photos", photos);
        for (String key : new String[]{"company_name", "company_addr", "company_tel", "duties",
                "province_name", "city_name", "wechat_id", "qq", "alipay_id",
                "relative_name", "relative_mobile", "friend_name", "friend_mobile"}) {
            profile.put(key, "");
        }
        jxl.put("mobile", "N");
        jxl.put("jingdong", "N");
    }

    /** Adds a message at the top of the list, unread. */
    public JSONObject addMessage(String content) {
        JSONObject m = new JSONObject();
        m.put("id", nextMessageId++);
        m.put("time", now());
        m.put("content", content);
        m.put("read", 0);
        messages.add(0, m);
        return m;
    }

    public int unreadMessages() {
        int n = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.getJSONObject(i).getIntValue("read") == 0) n++;
        }
        return n;
    }

    /** Changes the wallet and writes a log row {ID, type, amount, remarks, time}, newest first. */
    public void addCoins(int amount, String type, String remarks) {
        coins += amount;
        JSONObject log = new JSONObject();
        log.put("ID", coinLogs.size() + 1);
        log.put("type", type);
        log.put("amount", String.valueOf(amount));
        log.put("remarks", remarks);
        log.put("time", now());
        coinLogs.add(0, log);
    }

    /** 1 when all six data steps are done. */
    public int dataComplete() {
        for (String key : dataStatus.keySet()) {
            if (dataStatus.getIntValue(key) != 1) return 0;
        }
        return 1;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
