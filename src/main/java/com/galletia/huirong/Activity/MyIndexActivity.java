/*
 * Builds the account home screen: a header that is either a login prompt or the user's masked
 * phone number and quota, above a grid menu of account pages. Each resume posts the
 * account.userinfo request. A "y" status fills the header, builds a nine-row menu with status tips
 * and caches the returned data in SharedPreferences. Any other status shows the login prompt and
 * an eight-row menu. The fields loginStatus and menuItems are shared by the refresh callback, the
 * click router and MenuAdapter. Toasts and dialogs all go through one Handler, which onDestroy
 * clears so that late callbacks do nothing.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galletia.huirong.R;
import com.galletia.huirong.config.AppConfig;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.Utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyIndexActivity extends BaseActivity {
    /**
     * Custom what codes for the handler below. They share its switch with the base class's MSG_
     * codes, so their values must not collide with those.
     */
    public final static int LOGOUT_DIALOG_WHAT = 813;
    public final static int STAR_DIALOG_WHAT = 823;
    /**
     * Static, so it is shared by every instance of this screen. refreshData only loads when it is
     * true, and in this class it is only ever assigned true.
     */
    static Boolean needRefresh = true;
    GridView menuGrid;
    MenuAdapter menuAdapter;
    /**
     * One map per grid cell, with the keys icon, title, tip, tipColor and page. Each refresh
     * replaces the list rather than editing it, and MenuAdapter reads it by position, so its size
     * sets the cell count.
     */
    ArrayList<HashMap<String, Object>> menuItems;
    TextView usernameText;
    TextView quotaText;
    ImageView userHeadPic;
    LinearLayout starContainer;
    TextView levelText;
    RelativeLayout layoutNotLogin;
    RelativeLayout layoutLogined;
    /**
     * "y" or "n". Menu positions 0 to 7 check it to choose between opening a page and asking for
     * login.
     */
    String loginStatus = "n";
    /**
     * Tip text and "#RRGGBB" color for each menu row. They are recomputed on each successful
     * userinfo load and copied into the menu rows.
     */
    String completeText = "";
    String completeColor = "";
    String bankText = "";
    String bankColor = "";
    String walletText = "";
    String walletColor = "";
    String progressText = "";
    String progressColor = "";
    String messageDotText = "";
    String messageDotColor = "";
    /**
     * Holds the activity for anonymous inner classes, where `this` would mean the inner object.
     */
    private final Context hostContext = this;
    /**
     * Created on the main thread during field setup, so every message and posted Runnable runs on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String toastText = (String) msg.obj;
                    messageHelper.showToast(toastText);
                    break;
                case MSG_SHOW_ALERT:
                    String messageError = (String) msg.obj;
                    // The check skips the dialog when the screen is already closing, since a
                    // dialog needs a live window.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(hostContext, messageError);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String messageInfo = (String) msg.obj;
                    messageHelper.showImageToast(messageInfo);
                    break;
                // Menu position 8 sends this message. Confirming calls logout, which sends
                // account.logout and then reloads this page through refreshData.
                case LOGOUT_DIALOG_WHAT:
                    if (!isFinishing()) {
                        new MaterialDialog.Builder(hostContext)
                                .title(R.string.dialog_title_warning)
                                .content(R.string.dialog_content_logout)
                                .positiveText(R.string.dialog_positive_text)
                                .negativeText(R.string.dialog_negative_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog,
                                                  @NonNull DialogAction action) {
                                        // 退出登录
                                        logout();
                                    }
                                })
                                .show();
                    }
                    break;
                // The positive text and callback are null, so this dialog shows only the dismiss
                // button.
                case STAR_DIALOG_WHAT:
                    if (!isFinishing()) {
                        new MaterialDialog.Builder(hostContext)
                                .title(R.string.dialog_title_star)
                                .content(R.string.dialog_content_star)
                                .positiveText((CharSequence) null)
                                .negativeText(R.string.dialog_know_it)
                                .onPositive((MaterialDialog.SingleButtonCallback) null)
                                .show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏颜色
        StatusBarUtil.setColor(this, R.color.color_user_head_bg);
        // The views and the menu are built here, before onResume first calls refreshData, because
        // the refresh writes into these views.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes to the front, including the return from the login
        // screen.
        refreshData();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_index);
        // Marks the third bottom tab (index 2) as selected.
        super.selectBottomTab(2);
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        layoutNotLogin = (RelativeLayout) findViewById(R.id.layout_user_head_not_login);
        layoutLogined = (RelativeLayout) findViewById(R.id.layout_user_head_logined);
        usernameText = (TextView) findViewById(R.id.username);
        quotaText = (TextView) findViewById(R.id.user_quota);
        userHeadPic = (ImageView) findViewById(R.id.user_headpic);
        //登录
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code lets onActivityResult recognise the return from login.
                startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
            }
        });

        //菜单
        menuGrid = (GridView) findViewById(R.id.gridView);
        // The list must exist before the adapter is attached, because getCount calls
        // menuItems.size().
        initMenuItems();
        menuAdapter = new MenuAdapter(this);
        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleMenuClick(position);
            }
        });
    }

    // 刷新页面
    @Override
    protected void refreshData() {
        super.refreshData();
        // The handler is null once the screen is destroyed, e.g. when a logout reply comes late.
        if (needRefresh && handler != null) {
            // Posting the request moves it to a later turn of the main loop. onDestroy's
            // removeCallbacksAndMessages can still cancel it while it waits.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> formParams = new HashMap<>();
                    formParams.put("service", "account.userinfo");
                    // The loading overlay is hidden again in onSuccess or in the catch block
                    // below.
                    loadingHelper.show();
                    try {
                        HttpUtils.postJson(getApplication(), formParams, new JsonDecryptCallback(hostContext) {
                            @Override
                            public void onSuccess(final Object Data, Call call, Response response) {
                                super.onSuccess(Data, call, response);
                                loadingHelper.hide();
                                JSONObject objData = (JSONObject) Data;
                                // A null status shows an error toast and leaves the page as it
                                // was. "y" means logged in, and any other value falls back to the
                                // logged-out layout.
                                String status = objData.getString("status");
                                if (status != null) {
                                    if (status.equals("y")) {
                                        JSONObject mData = objData.getJSONObject("data");
                                        JSONObject dataData = (JSONObject) mData.get("data_status");
                                        JSONObject borData = (JSONObject) mData.get("borrow");
                                        loginStatus = "y";
                                        layoutNotLogin.setVisibility(View.GONE);
                                        layoutLogined.setVisibility(View.VISIBLE);
                                        String mobile = mData.getString("mobile");
                                        // Keeps the first three characters and everything from
                                        // index 7 on. For example, "12345678901" becomes
                                        // "123****8901".
                                        usernameText.setText(mobile.substring(0, 3) + "****" + mobile.substring(7));
                                        quotaText.setText("¥" + decimalFormat.format(mData.getDouble("quota")));
                                        // A fresh list is filled below and shown by
                                        // notifyDataSetChanged at the end of this callback.
                                        menuItems = new ArrayList<>();
                                        if (dataData.getInteger("complete") == 1) {
                                            completeText = "已完善";
                                            // getColor returns ARGB. Masking with 0xFFFFFF drops
                                            // the alpha, and %06X pads to six hex digits, so
                                            // 0xFF3F51B5 becomes "#3F51B5". Color.parseColor in
                                            // the adapter reads this form back.
                                            completeColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color_primary)));
                                        } else {
                                            completeText = "未完善";
                                            completeColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.gray)));
                                        }
                                        if (dataData.getInteger("bank") == 1) {
                                            bankText = "已绑定";
                                            bankColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color_primary)));
                                        } else {
                                            bankText = "未绑定";
                                            bankColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.gray)));
                                        }
                                        // The wallet tip is always set while logged in: the
                                        // AppConfig.PPT prefix, then the coin count, then a unit
                                        // character.
                                        walletText = AppConfig.PPT + mData.getString("coins") + "个";
                                        walletColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.color_primary)));
                                        //是否存在可查可询的贷款
                                        if (!borData.getString("status").equals("")) {
                                            progressText = borData.getString("status");
                                            progressColor = borData.getString("color");
                                        } else {
                                            progressText = "";
                                            progressColor = "";
                                        }
                                        //是否有新的消息提醒
                                        if (mData.getInteger("unread_msg") > 0) {
                                            messageDotText = "●";
                                            messageDotColor = "#FF0000";
                                        } else {
                                            messageDotText = "";
                                        }
                                        // Columns are icon resource, title, tip, tip color and
                                        // page key. Row order must match the positions in
                                        // handleMenuClick, and the ninth row (index 8) is logout.
                                        Object[][] menuData = {
                                                {R.drawable.img_icon_menu_mydata, "我的资料", completeText, completeColor, "borrow_creadit_data"},
                                                {R.drawable.img_icon_menu_mybankcard, "我的银行卡", bankText, bankColor, "my_bankcard"},
                                                {R.drawable.img_icon_menu_progress, "进度查询", progressText, progressColor, "borrow_progress"},
                                                {R.drawable.img_icon_menu_borrow, "我的账单", "", "", "borrow_history"},
                                                {R.drawable.img_icon_menu_message, "系统消息", messageDotText, messageDotColor, "my_message"},
                                                {R.drawable.img_icon_menu_use, "消费场景", "", "", "my_scene"},
                                                {R.drawable.img_icon_menu_wallet, "我的钱包", walletText, walletColor, "my_wallet"},
                                                {R.drawable.img_icon_menu_shop, "道具商店", "", "", "props_shop"},
                                                {R.drawable.img_icon_menu_logout, "退出登录", "", "", "logout"}
                                        };
                                        // Copies each row into a map keyed the same way as in
                                        // initMenuItems, so the adapter reads both lists alike.
                                        for (int i = 0; i < menuData.length; i++) {
                                            HashMap<String, Object> map = new HashMap<>();
                                            map.put("icon", menuData[i][0]);
                                            map.put("title", menuData[i][1]);
                                            map.put("tip", menuData[i][2]);
                                            map.put("tipColor", menuData[i][3]);
                                            map.put("page", menuData[i][4]);
                                            menuItems.add(map);
                                        }
                                        //保存最新用户数据
                                        SharedPreferences appData = getApplicationContext().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = appData.edit();
                                        editor.putString("userinfo", JSONObject.toJSONString(objData.get("data")));
                                        editor.commit();
                                    } else {
                                        // Not-logged-in path: placeholders in the header and the
                                        // eight-row menu, so the logout cell disappears from the
                                        // grid.
                                        loginStatus = "n";
                                        layoutNotLogin.setVisibility(View.VISIBLE);
                                        layoutLogined.setVisibility(View.GONE);
                                        usernameText.setText(R.string.data_placeholder);
                                        quotaText.setText(R.string.data_placeholder);
                                        initMenuItems();
                                    }
                                    // Without this call the grid keeps drawing the old list and
                                    // count.
                                    menuAdapter.notifyDataSetChanged();
                                } else {
                                    sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        loadingHelper.hide();
                        showErrorView(ex.getMessage());
                    }
                }
            });
        }
    }

    //发送消息
    private void sendMessage(final int type, final String text) {
        // After onDestroy sets handler to null, messages from late callbacks are dropped here.
        if (handler != null) {
            handler.obtainMessage(type, text).sendToTarget();
        }
    }

    // 登录页面跳转回来
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 判断登录后的返回信息
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConfig.MY_INDEX_TO_LOGIN) {
                loginStatus = "y";
            }
        } else {
            needRefresh = true;
        }
    }

    //退出登录
    private void logout() {
        Map<String, Object> logoutParams = new HashMap<>();
        logoutParams.put("service", "account.logout");
        try {
            // The reply body is not examined. Any successful reply triggers refreshData, and the
            // header then follows whatever status userinfo returns.
            HttpUtils.postJson(getApplication(), logoutParams, new JsonDecryptCallback(hostContext) {
                @Override
                public void onSuccess(Object data, Call call, Response response) {
                    super.onSuccess(data, call, response);
                    refreshData();
                }
            });
        } catch (Exception ex) {
            // A failure while building the request is shown as a toast through the handler.
            sendMessage(MSG_SHOW_TOAST, ex.getMessage());
        }
    }

    //处理点击事件
    private void handleMenuClick(int position) {
        // Positions follow the row order of menuData. The logged-out list built by
        // initMenuItems has only eight rows, so position 8 (logout) can only be clicked after
        // a successful userinfo load.
        switch (position) {
            // Positions 0 to 7 share one pattern: logged in opens the page, and otherwise the
            // login screen opens with the same request code.
            case 0:
                if (loginStatus.equals("y")) {
                    navigateTo(BorrowCreditDataActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 1:
                if (loginStatus.equals("y")) {
                    // The choice depends on the tip text written during refresh. "已绑定" (set when
                    // the server's bank flag is 1) opens the card page, and anything else opens
                    // the binding page.
                    if (menuItems.get(position).get("tip").toString().equals("已绑定")) {
                        navigateTo(MyDataBankActivity.class);
                    } else {
                        navigateTo(MyDataBankBindActivity.class);
                    }
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 2:
                if (loginStatus.equals("y")) {
                    navigateTo(BorrowProgressActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 3:
                if (loginStatus.equals("y")) {
                    navigateTo(BorrowHistoryActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 4:
                if (loginStatus.equals("y")) {
                    navigateTo(MyMessageActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 5:
                if (loginStatus.equals("y")) {
                    navigateTo(MySceneActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 6:
                if (loginStatus.equals("y")) {
                    navigateTo(MyWalletActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 7:
                if (loginStatus.equals("y")) {
                    navigateTo(PropsShopActivity.class);
                } else {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                }
                break;
            case 8:
                // Only sends the message. The handler shows the confirm dialog, and logout runs
                // only on the positive button.
                sendMessage(LOGOUT_DIALOG_WHAT, null);
                break;
            default:
                break;
        }
    }

    // 主菜单数据初始化
    private void initMenuItems() {
        // Used at startup and after a non-"y" status. All tips and colors are empty, and no logout
        // row is added, so the list holds eight entries.
        menuItems = new ArrayList<>();
        Object[][] menuData = {
                {R.drawable.img_icon_menu_mydata, "我的资料", "", "", "borrow_creadit_data"},
                {R.drawable.img_icon_menu_mybankcard, "我的银行卡", "", "", "my_bankcard"},
                {R.drawable.img_icon_menu_progress, "进度查询", "", "", "borrow_progress"},
                {R.drawable.img_icon_menu_borrow, "我的账单", "", "", "borrow_history"},
                {R.drawable.img_icon_menu_message, "系统消息", "", "", "my_message"},
                {R.drawable.img_icon_menu_use, "消费场景", "", "", "my_scene"},
                {R.drawable.img_icon_menu_wallet, "我的钱包", "", "", "my_wallet"},
                {R.drawable.img_icon_menu_shop, "道具商店", "", "", "props_shop"}
        };
        // Uses the same keys as the logged-in list, so MenuAdapter and handleMenuClick work with
        // either list.
        for (int i = 0; i < menuData.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("icon", menuData[i][0]);
            map.put("title", menuData[i][1]);
            map.put("tip", menuData[i][2]);
            map.put("tipColor", menuData[i][3]);
            map.put("page", menuData[i][4]);
            menuItems.add(map);
        }
    }

    // 设置星级
    private void showStars(int stars) {
        // Clears the old views first so that repeated calls don't stack stars. Five icon-font
        // stars are then added: the first `stars` are filled and gold, and the rest are outlined
        // and white. For example, stars=3 gives three filled and two outlined. Zero or less gives
        // all outlined, and more than five gives all filled.
        starContainer.removeAllViews();
        for (int i = 1; i <= 5; i++) {
            TextView star = new TextView(hostContext);
            star.setTypeface(iconTypeface);
            star.setTextSize(12);
            if (i <= stars) {
                star.setText(R.string.icon_star);
                star.setTextColor(Color.parseColor("#f4b400"));
            } else {
                star.setText(R.string.icon_star_o);
                star.setTextColor(Color.parseColor("#FFFFFF"));
            }
            starContainer.addView(star);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued refresh Runnable and pending messages before teardown. handler is then
        // set to null after super, so refreshData and sendMessage skip their work from then on.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    //菜单Adapter
    public class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns 8 when logged out and 9 after a successful userinfo load.
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder;
            // View-holder pattern: child views are looked up once per inflated cell and kept in
            // its tag, so recycled cells skip findViewById.
            if (convertView == null) {
                holder = new MenuViewHolder();
                convertView = inflater.inflate(R.layout.gridview_my_index, null);

                holder.icon = (ImageButton) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.tip = (TextView) convertView.findViewById(R.id.tip);
                holder.redPoint = (TextView) convertView.findViewById(R.id.red_point);
                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
            // A row without an icon keeps whatever a recycled view last showed.
            if (menuItems.get(position).get("icon") != null) {
                holder.icon.setImageResource((int) menuItems.get(position).get("icon"));
                holder.title.setText((String) menuItems.get(position).get("title"));
                holder.tip.setText((String) menuItems.get(position).get("tip"));
                // String.valueOf turns a missing entry into "null", which is not empty, so every
                // row must carry a tipColor key. The builders here always set one.
                String tipColor = String.valueOf(menuItems.get(position).get("tipColor"));
                String page = String.valueOf(menuItems.get(position).get("page"));
                if (!tipColor.equals("")) {
                    holder.tip.setTextColor(Color.parseColor(tipColor));
                }
                if (page == "my_message") {
                    holder.tip.setText("");
                    holder.redPoint.setText((String) menuItems.get(position).get("tip"));
                } else {
                    // The red point is cleared on other rows so that a recycled cell which last
                    // showed the message row does not keep the dot.
                    holder.redPoint.setText("");
                }
            }
            return convertView;
        }
    }

    // 菜单项视图缓存
    public final class MenuViewHolder {
        public ImageButton icon;
        public TextView title;
        public TextView tip;
        public TextView redPoint;
    }
}
