/*
 * Shows an order's details. Its number, prices, time, payment method, contact and address come
 * from the Order extra, and one row per Product from the productList extra is inflated into a
 * linear layout. Once the view is built, the locally stored cart for the order's market is
 * deleted. Both the return action and the back key start FragmentMainActivity and finish this
 * screen instead of going back to the previous one.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.ui.fragment.FragmentMainActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderSuccessActivity extends BaseActivity {
    private Order order;
    /**
     * onCreate replaces this with the intent's parcelable list, so the empty list matters only
     * before then.
     */
    private List<Product> productList = new ArrayList<Product>();

    private AppContext appContext;

    private TextView tvOrderNum;
    private TextView tvOrderExpressPrice;
    private TextView tvOrderTotalMoney;
    private TextView tvOrderTime;
    private TextView tvOrderPaymethod;
    private TextView tvOrderPhone;
    private TextView tvOrderUser;
    private TextView tvOrderGoodsAddress;
    private TextView tvOrderLeaveword;
    private LinearLayout llProductList;

    private AlertDialog dlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);
        appContext = (AppContext) getApplication();

        Intent intent = getIntent();
        order = (Order) intent.getSerializableExtra("order");
        // Both extras are required, because initView dereferences the order and iterates
        // productList.
        productList = intent.getExtras().getParcelableArrayList("productList");
        initView();

        // The products on screen come from the intent, not the cart, so deleting the cart rows for
        // this market uuid after initView does not affect them.
        DBOperate.delCart(this, order.getMarketUuid());
    }

    private void initView() {
        ((TextView) findViewById(R.id.acitivity_name)).setText(R.string.order_detail);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        llProductList = (LinearLayout) findViewById(R.id.ll_product);
        tvOrderNum = (TextView) findViewById(R.id.tv_order_num);
        tvOrderExpressPrice = (TextView) findViewById(R.id.tv_order_expressprice);
        tvOrderTotalMoney = (TextView) findViewById(R.id.tv_order_totalmoney);
        tvOrderTime = (TextView) findViewById(R.id.tv_order_time);
        tvOrderPaymethod = (TextView) findViewById(R.id.tv_order_paymethod);
        tvOrderPhone = (TextView) findViewById(R.id.tv_order_phone);
        tvOrderUser = (TextView) findViewById(R.id.tv_order_user);
        tvOrderGoodsAddress = (TextView) findViewById(R.id.tv_order_goodsaddress);
        tvOrderLeaveword = (TextView) findViewById(R.id.tv_order_leaveword);

        // Each label is a resource format string filled with one order field through
        // String.format.
        tvOrderNum.setText(String.format(getResources().getString(R.string.order_num),
                order.getNum()));
        tvOrderExpressPrice.setText(String.format(getResources().getString(R.string.order_expressprice),
                order.getExpressPrice()));
        tvOrderTotalMoney.setText(String.format(getResources().getString(R.string.order_totalmoney),
                order.getTotalMoney()));
        tvOrderTime.setText(String.format(getResources().getString(R.string.order_time),
                order.getCreateTime()));
        tvOrderPaymethod.setText(String.format(getResources().getString(R.string.order_paymethod),
                order.getPayMethod() == 0 ? "货到付款" : "在线支付"));
        tvOrderPhone.setText(String.format(getResources().getString(R.string.order_phone),
                order.getPhone()));
        tvOrderUser.setText(String.format(getResources().getString(R.string.order_user),
                order.getName()));
        tvOrderGoodsAddress.setText(String.format(getResources().getString(R.string.order_goodsaddress),
                order.getAddress()));
        tvOrderLeaveword.setText(String.format(getResources().getString(R.string.order_leaveword),
                order.getLeaveword()));

        View vw = null;
        TextView tvProductName = null;
        TextView tvProductPrice = null;
        TextView tvBuyNum = null;
        TextView tvItemTotalPrice = null;
        int size = productList.size();
        for (int i = 0; i < size; i++) {
            final Product product = productList.get(i);
            // A new row is inflated with no parent for each product and then appended, so rows
            // appear in list order. The view variables declared above are reused across
            // iterations.
            vw = View.inflate(this, R.layout.order_list_item, null);

            tvProductName = (TextView) vw.findViewById(R.id.product_name);
            tvProductPrice = (TextView) vw.findViewById(R.id.product_price);
            tvBuyNum = (TextView) vw.findViewById(R.id.tv_buy_num);
            tvItemTotalPrice = (TextView) vw.findViewById(R.id.tv_item_total_price);
            tvProductName.setText(product.getTitle());
            tvProductPrice.setText("￥" + product.getPrice());
            // Line total is unit price times quantity, to the cent; a price of 12.5 bought 3 times
            // shows as ￥37.5.
            tvItemTotalPrice.setText("￥" + Math.round(product.getPrice() * product.getBuyNum() * 100) / 100.0);
            tvBuyNum.setText("x" + product.getBuyNum());

            llProductList.addView(vw);
        }
    }

    /**
     * Overrides BaseActivity's return handler so it leads to the main screen, the same as the back
     * key.
     */
    @Override
    public void btnReturn(View v) {
        back2Activity();
    }

    /**
     * Back starts the main screen and finishes this one. Every key, back included, returns false,
     * and super is never called.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back2Activity();
        }
        return false;
    }

    private void back2Activity() {
        // A plain intent with no flags starts a new FragmentMainActivity, and then this screen is
        // finished.
        startActivity(new Intent(this, FragmentMainActivity.class));
        finish();
    }
}
