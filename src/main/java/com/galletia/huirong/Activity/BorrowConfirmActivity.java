/*
 * Shows the amount and period of a pending loan, passed in as the "data" extra, lists the props
 * the server ties to that loan, and submits the loan. Each onResume reloads the prop list through
 * the borrow.borrowProps service, so buying a prop in PropsShopActivity and coming back refreshes
 * the list. HTTP callbacks send their toasts and dialogs as codes posted to the Handler, which
 * shows them. After a successful borrow.apply, borrowConfirmed makes the next refreshData finish
 * the screen instead of reloading.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BorrowConfirmActivity extends BaseActivity {

  /**
   * Handler code for the success dialog, kept apart from the base codes 800 to 802.
   */
  public static final int MSG_BORROW_SUCCESS = 814;

  ListView propsListView;
  PropsAdapter propsAdapter;

  TextView amountView, periodView;

  Button buyButton, confirmButton;

  /**
   * Holds the amount and period taken from the "data" extra; both are sent with every request.
   */
  HashMap<String, Object> borrowParams;
  /**
   * Rows for the adapter, each with name, image, type and status keys; status is "YES" when the
   * server returned a user_prop_id.
   */
  ArrayList<HashMap<String, Object>> propsList;
  /**
   * Null until borrow.apply succeeds; after that, refreshData finishes the screen.
   */
  Boolean borrowConfirmed;
  /**
   * Kept so the anonymous callbacks, where "this" means the callback, can reach the activity.
   */
  private final Context activityContext = this;

  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      String message;
      switch (msg.what) {
        case MSG_SHOW_TOAST:
          message = (String) msg.obj;
          messageHelper.showToast(message);
          break;
        case MSG_SHOW_LONG_TOAST:
          message = (String) msg.obj;
          messageHelper.showImageToast(message);
          break;
        case MSG_SHOW_ALERT:
          message = (String) msg.obj;
          // The isFinishing check keeps a dialog from opening on a screen that is closing.
          if (!isFinishing()) {
            messageHelper.showWarningDialog(activityContext, message);
          }
          break;
        case MSG_BORROW_SUCCESS:
          message = (String) msg.obj;
          if (!isFinishing()) {
            // Both buttons finish this screen: the positive one opens the progress screen and the
            // negative one returns to the borrow index.
            new MaterialDialog.Builder(activityContext)
                    .title(R.string.dialog_title_borrow_success)
                    .content(message)
                    .positiveText(R.string.dialog_positive_text_view_process)
                    .negativeText(R.string.dialog_negative_text_back)

                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        navigateMaybeFinish(BorrowProgressActivity.class, true);
                      }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        navigateMaybeFinish(BorrowIndexActivity.class, true);
                      }
                    })
                    .show();
          }
          break;
          default: break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initView runs only here; the data loads in onResume through refreshData, which also runs
    // each time the screen comes back.
    initView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshData();
  }

  @Override
  protected void initView() {
    super.initView();
    setContentView(R.layout.activity_borrow_confirm);
    super.setNavTitle(R.string.nav_title_borrow_confirm);
    super.setupBackButton();

    // Points the shared loading overlay at this layout's view, so this must follow setContentView.
    loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

    Intent intent = getIntent();
    // Requires the caller to pass a map with "amount" and "period"; without the extra or either
    // key, the lines below throw.
    borrowParams = (HashMap) intent.getExtras().get("data");

    Typeface numberFont = Typeface.createFromAsset(getAssets(), "fonts/number.ttf");

    amountView = (TextView) findViewById(R.id.borrow_amount);
    periodView = (TextView) findViewById(R.id.borrow_period);

    amountView.setText(borrowParams.get("amount").toString());
    periodView.setText(borrowParams.get("period").toString());

    amountView.setTypeface(numberFont);
    periodView.setTypeface(numberFont);

    buyButton = (Button) findViewById(R.id.btn_buy);
    confirmButton = (Button) findViewById(R.id.btn_confirm);

    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateTo(PropsShopActivity.class);
      }
    });

    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitBorrow();
      }
    });

    // Starts as an empty list so the adapter's getCount works before the first response arrives.
    propsList = new ArrayList<HashMap<String, Object>>();
    propsAdapter = new PropsAdapter(this);

    propsListView = (ListView) findViewById(R.id.props_listview);
    propsListView.setAdapter(propsAdapter);
    propsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping an owned prop only shows a toast; tapping a missing one opens the shop with that
        // prop's type as the "data" extra.
        if (propsList.get(position).get("status").toString().equals("YES")) {
          postMessage(MSG_SHOW_TOAST, "您已经购买了此道具！");
        } else {
          JSONObject data = new JSONObject();
          data.put("type", propsList.get(position).get("type"));
          postMessage(MSG_SHOW_TOAST, "需购买此道具才能借款哦！");
          navigateWithData(PropsShopActivity.class, data);
        }
      }
    });
  }


  @Override
  protected void refreshData() {
    super.refreshData();

    // Once the loan has been applied, a later resume closes the screen instead of reloading the
    // props.
    if (borrowConfirmed != null && borrowConfirmed) {
      finish();
    } else {
      loadingHelper.show();
      // The request is posted to the handler, so it starts later on the main thread; its result
      // arrives through JsonDecryptCallback.
      handler.post(new Runnable() {
        @Override
        public void run() {
          Map<String, Object> data = new HashMap<String, Object>();
          data.put("service", "borrow.borrowProps");
          data.put("amount", borrowParams.get("amount"));
          data.put("period", borrowParams.get("period"));
          try {
            HttpUtils.postJson(getApplication(), data, new JsonDecryptCallback(activityContext) {
              @Override
              public void onSuccess(Object responseObject, Call call, Response response) {
                super.onSuccess(responseObject, call, response);
                loadingHelper.hide();
                JSONObject httpData = (JSONObject) responseObject;
                // A status of "y" means success; any other status shows the server's msg, and a
                // missing status shows a generic retry message.
                String status = httpData.getString("status");
                if (status != null) {
                  if (status.equals("y")) {
                    JSONArray propsArray = httpData.getJSONArray("data");
                    // A new list replaces the old one; the adapter reads propsList from the
                    // activity on every call, so notifyDataSetChanged shows it.
                    propsList = new ArrayList<HashMap<String, Object>>();
                    if (propsArray.size() > 0) {
                      for (int i = 0; i < propsArray.size(); i++) {
                        HashMap<String, Object> thisProp = new HashMap<String, Object>();
                        JSONObject thisPropData = propsArray.getJSONObject(i);
                        thisProp.put("name", thisPropData.getString("name"));
                        thisProp.put("image", thisPropData.getString("image"));
                        thisProp.put("type", thisPropData.getString("type"));
                        // For example, an entry whose user_prop_id is null becomes "NO" with a
                        // grey row, and any non-null id becomes "YES" with the primary color.
                        thisProp.put("status", thisPropData.getString("user_prop_id") == null ? "NO" : "YES");
                        propsList.add(thisProp);
                      }
                    }
                    propsAdapter.notifyDataSetChanged();
                  } else {
                    postMessage(MSG_SHOW_TOAST, httpData.getString("msg"));
                  }

                } else {
                  postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                }

              }
            });

          } catch (Exception e) {
            // If the request cannot be started, the layout is replaced by the error page, whose
            // refresh reruns initView and refreshData.
            loadingHelper.hide();
            showErrorView(e.getMessage());
          }

        }
      });
    }

  }

  /**
   * The null check matters because onDestroy clears the handler, while network callbacks can still
   * arrive after that.
   */
  private void postMessage(int code, String message) {
    if (handler != null) {
      handler.obtainMessage(code, message).sendToTarget();
    }
  }

  /**
   * Sends borrow.apply with confirm "yes" and device details; unlike refreshData, a failure here
   * only shows a toast and keeps the layout.
   */
  private void submitBorrow() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("service", "borrow.apply");
        data.put("confirm", "yes");
        data.put("amount", borrowParams.get("amount"));
        data.put("period", borrowParams.get("period"));
        data.put("device_model", android.os.Build.MODEL + " - " + android.os.Build.VERSION.SDK);
        data.put("os_version", android.os.Build.VERSION.RELEASE);

        loadingHelper.show();
        try {
          HttpUtils.postJson(getApplication(), data, new JsonDecryptCallback(activityContext) {
            @Override
            public void onSuccess(Object responseObject, Call call, Response response) {
              super.onSuccess(responseObject, call, response);
              loadingHelper.hide();
              JSONObject httpData = (JSONObject) responseObject;
              String status = httpData.getString("status");
              if (status != null) {
                if (status.equals("y")) {
                  // Set before the dialog is posted, so any later refreshData finishes the screen.
                  borrowConfirmed = true;
                  postMessage(MSG_BORROW_SUCCESS, httpData.getString("msg"));
                } else {
                  postMessage(MSG_SHOW_TOAST, httpData.getString("msg"));
                }

              } else {
                postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
              }
            }
          });
        } catch (Exception e) {
          loadingHelper.hide();
          postMessage(MSG_SHOW_TOAST, e.getMessage());
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Drops queued runnables and messages so none run after destruction; the handler is nulled
    // last, which makes postMessage do nothing for late callbacks.
    handler.removeCallbacksAndMessages(null);
    loadingHelper.hide();
    super.onDestroy();
    handler = null;
  }

  /**
   * Reads propsList from the enclosing activity on each call. getItem returns null and getItemId
   * returns 0; the click listener reads propsList by position instead.
   */
  public class PropsAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public PropsAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return propsList.size();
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
      ViewHolder holder = null;
      // Rows are reused through convertView; the holder kept in the tag saves repeated
      // findViewById calls.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = this.inflater.inflate(R.layout.listview_borrow_props, null);
        holder.image = (ImageView) convertView.findViewById(R.id.prop_image);
        holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.prop_status);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Finds the drawable by name, so an image value X maps to img_prop_X; a name with no match
      // gives 0.
      int image = getResources().getIdentifier("img_prop_" + propsList.get(position).get("image"), "drawable", getPackageName());
      holder.image.setImageResource(image);

      if (propsList.get(position).get("status").toString().equals("YES")) {
        holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.color_primary));
      } else {
        holder.statusLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));
      }

      return convertView;
    }
  }

  /**
   * Caches a row's image and status views and is stored as the row view's tag.
   */
  public final class ViewHolder {
    public ImageView image;
    public RelativeLayout statusLayout;
  }

}
