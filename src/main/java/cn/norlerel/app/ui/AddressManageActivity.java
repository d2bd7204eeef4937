/*
 * Shows the signed-in user's delivery addresses in a swipe-menu list and lets the user open, add
 * or delete them. Loading and deleting run on background threads and report back by message codes
 * to two Handlers. Those Handlers close the shared progress dialog `dlg` and update the list on
 * the UI thread. A successful load swaps in a new `addressList` and builds a fresh adapter around
 * it. A successful delete, or a RESULT_OK from the add or detail screen, clears the list and runs
 * the same load again.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewAddressAdapter;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.bean.UserAddress;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenu;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuCreator;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuItem;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 收货地址管理界面
 */
public class AddressManageActivity extends BaseActivity {

    /**
     * Shared by the load thread and the UI thread: each successful load replaces this reference
     * rather than filling it, and it is cleared before every reload.
     */
    private List<UserAddress> addressList = new ArrayList<UserAddress>();
    private AppContext appContext;
    public static final int LOADING_FAILURE = 0;
    public static final int LOADING_SUCCESS = 1;
    /**
     * Equal to LOADING_SUCCESS, but the two never meet: this one is a request code, the other a
     * message `what` value.
     */
    public static final int ADDRESS_ADD_CODE = 1;
    private ListViewAddressAdapter adapter;
    private Button btnAdd;
    private SwipeMenuListView listView = null;
    private AlertDialog dlg = null;
    /**
     * Written by the swipe-menu click on the UI thread and read later by delRunnable on a worker
     * thread, so it holds whichever row was swiped last.
     */
    private String addressUuid;// 收货地址uuid

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_manage);
        appContext = (AppContext) getApplication();
        initView();
        // Started after initView so that `dlg` already exists when the handler dismisses it,
        // whatever the outcome.
        new Thread(loadRunnable).start();
    }

    /**
     * 初始化控件
     */
    private void initView() {

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.acitivity_name)).setText(R.string.mine_addressmanage);
        btnAdd = (Button) findViewById(R.id.btn_add);
        btnAdd.setVisibility(View.VISIBLE);
        btnAdd.setOnClickListener(listener);

        listView = (SwipeMenuListView) findViewById(R.id.address_list);

        // 初始化
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The uuid is kept in a field because the confirmation dialog and the delete
                // thread no longer know the row position.
                addressUuid = addressList.get(position).getUuid();
                // Index 0 is the only item the creator adds, the delete button.
                switch (index) {
                    case 0:
                        addressDelDialog();
                        break;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserAddress userAddress = (UserAddress) parent.getAdapter().getItem(position);
                // 长度为0时，点击空白区域也会启动这个方法
                if (userAddress != null) {
                    Intent intent = new Intent(AddressManageActivity.this, AddressDetailActivity.class);
                    intent.putExtra("userAddress", userAddress);
                    // Uses the same request code as the add screen, and onActivityResult only
                    // checks the result code, so a RESULT_OK from either screen reloads the list.
                    startActivityForResult(intent, ADDRESS_ADD_CODE);
                }
            }
        });

        // One dialog covers the first load and is reused for reloads and deletes; each handler
        // path that finishes work dismisses it.
        dlg = new android.app.AlertDialog.Builder(this).create();
        dlg.show();
        UIHelper.showLoadingDialog(dlg, this, R.string.app_loading);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        adapter = new ListViewAddressAdapter(this, addressList, R.layout.address_list_item);
        listView.setAdapter(adapter);
    }

    // 创建菜单
    SwipeMenuCreator creator = new SwipeMenuCreator() {
        // Called per menu; it adds a single red delete item, 90 dp wide.
        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
            // set item width
            deleteItem.setWidth(dp2px(90));
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * dp转px
     */
    private int dp2px(int dp) {
        // For example, 90 dp at a density of 2.0 gives 180.0, and the int cast drops any fraction,
        // so it returns 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK://刷新数据
                // Emptying the list first means the old rows vanish while the reload runs.
                addressList.clear();
                // adapter is only assigned after the first successful load; before that there is
                // no list on screen to refresh.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                dlg.show();
                new Thread(loadRunnable).start();
                break;
            default:
                break;
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add:
                    if (!appContext.isNetworkConnected()) {
                        UIHelper.ToastMessage(AddressManageActivity.this, R.string.network_not_connected);
                        return;
                    }
                    Intent intent = new Intent(AddressManageActivity.this, AddressAddActivity.class);
                    startActivityForResult(intent, ADDRESS_ADD_CODE);
                    break;
            }
        }
    };

    /**
     * 加载收货地址
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Without a signed-in user no request is made, and the load is reported as a
                // failure.
                User user = AppContext.user;
                if (user != null) {
                    addressList = ApiClient.getAddressList(appContext, user.uuid);
                    if (addressList != null) {
                        // A null list from the API counts as failure, but an empty list counts as
                        // success and shows no rows.
                        handler.sendEmptyMessage(LOADING_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(LOADING_FAILURE);
                    }
                } else {
                    handler.sendEmptyMessage(LOADING_FAILURE);
                }
            } catch (AppException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(LOADING_FAILURE);
            }
        }
    };

    /**
     * 获取Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dlg.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_FAILURE:
                    UIHelper.ToastMessage(AddressManageActivity.this, getResources().getText(R.string.app_loading_fail).toString());
                    break;
                case LOADING_SUCCESS:
                    // Each success builds a new adapter around the newly returned list instead of
                    // notifying the old one.
                    initData();
                    break;
            }
        }
    };

    /**
     * 删除收货地址接口
     */
    private Runnable delRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Operation result = ApiClient.delAddress(addressUuid);
                // A null response and a status of false are both reported as a failed delete.
                if (result != null && result.status) {
                    delHandler.sendEmptyMessage(LOADING_SUCCESS);
                } else {
                    delHandler.sendEmptyMessage(LOADING_FAILURE);
                }
            } catch (AppException e) {
                e.printStackTrace();
                delHandler.sendEmptyMessage(LOADING_FAILURE);
            }
        }
    };

    /**
     * 获取Handler
     */
    private Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_FAILURE:
                    dlg.dismiss();
                    UIHelper.ToastMessage(AddressManageActivity.this, getResources().getText(R.string.address_del_failure).toString());
                    break;
                case LOADING_SUCCESS:
                    // 删除成功重新获取收货地址信息
                    addressList.clear();
                    // This adapter was set when the list was first shown, since a row must be on
                    // screen to be swiped for deletion.
                    adapter.notifyDataSetChanged();
                    new Thread(loadRunnable).start();
                    UIHelper.ToastMessage(AddressManageActivity.this, getResources().getText(R.string.address_del_success).toString());

                    break;
            }
        }
    };

    /**
     * 删除操作提示
     */
    private void addressDelDialog() {
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        // The custom layout is set only after show(), on the dialog's own window, replacing its
        // default content.
        window.setContentView(R.layout.prompt_dialog);
        TextView promptText = (TextView) window.findViewById(R.id.prompt_content);
        promptText.setText(R.string.address_del_prompt);
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The shared dialog is shown again with its text switched to the deleting message
                // until delHandler or the reload closes it.
                dlg.show();
                UIHelper.showLoadingDialog(dlg, AddressManageActivity.this, R.string.app_deleting);
                new Thread(delRunnable).start();
            }
        });
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
}
