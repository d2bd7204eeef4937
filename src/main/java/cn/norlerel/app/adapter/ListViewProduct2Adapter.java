/*
 * Shows the cart's products for a MarketCartListActivity as list rows with image, name, unit
 * price, count and line total, and lets the user raise, lower or delete a product. Every change is
 * kept in productMap, which is keyed by product uuid and seeded with every product passed in, and
 * getItem prefers the map's entry over the list's. After each change the map is posted as a
 * Message to the activity's cartHandler, and the CartDetail table is updated through DBOperate.
 * The context must be a MarketCartListActivity, because every post casts it to that type.
 */
package cn.norlerel.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.ui.MarketCartListActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewProduct2Adapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater listContainer;
    private int itemViewResource;
    private List<Product> mData;
    /**
     * Replaced wholesale by setProductMap; getItem and the click handlers read whichever map is
     * current when they run.
     */
    private Map<String, Product> productMap;// 购物车中的Product
    private int defaultImg = R.drawable.no_photo;
    private AlertDialog alertDialog;

    public ListViewProduct2Adapter(Context context, List<Product> data,
                                   int resource) {

        mContext = context;
        itemViewResource = resource;
        listContainer = LayoutInflater.from(context);
        mData = data;
        productMap = new HashMap<String, Product>();
        // Every product starts in the map, so the add handler normally takes its increment branch.
        // A later product with the same uuid overwrites the earlier entry.
        for (int i = 0, len = data.size(); i < len; i++) {
            Product product = data.get(i);
            productMap.put(product.getUuid(), product);
        }
    }

    /**
     * Swaps the map without notifying the list, so rows pick it up only on their next getView.
     */
    public void setProductMap(Map<String, Product> productMap) {
        this.productMap = productMap;
    }

    public Map<String, Product> getProductMap() {
        return this.productMap;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        Product product = mData.get(position);
        // Returns the cart's instance when the uuid is present, so the row and its handlers edit
        // the same object that is posted to the activity.
        if (productMap.containsKey(product.getUuid())) {
            product = productMap.get(product.getUuid());
        }
        return product;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = listContainer.inflate(itemViewResource, null);

            holder.productImage = (ImageView) convertView
                    .findViewById(R.id.product_image);

            holder.productName = (TextView) convertView
                    .findViewById(R.id.product_name);

            holder.productPrice = (TextView) convertView
                    .findViewById(R.id.product_price);

            holder.btnProductMinus = (ImageButton) convertView
                    .findViewById(R.id.btn_product_minus);

            holder.tvBuyNum = (TextView) convertView
                    .findViewById(R.id.tv_buy_num);

            holder.btnProductAdd = (ImageButton) convertView
                    .findViewById(R.id.btn_product_add);

            holder.btnDelete = (ImageView) convertView
                    .findViewById(R.id.iv_delete_product);

            holder.tvItemTotalPrice = (TextView) convertView
                    .findViewById(R.id.tv_item_total_price);

            // Posts the map once for each newly inflated row view; recycled views skip this.
            notifyMarketCartListActivity();

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The uuid comes from the list entry, while the product comes from getItem and may be the
        // map's object. The handlers key by the first and change the second.
        final String currentUuid = mData.get(position).getUuid();

        final Product product = (Product) getItem(position);

        String bigImageUrl = URLs.URL_WEBSITE + product.getBigImage();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImg)
                .showImageOnFail(defaultImg)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(bigImageUrl, holder.productImage, options);
        holder.productName.setText(product.getTitle());
        holder.productPrice.setText("￥" + product.getPrice());
        // The line total is price times count; for example, a price of 3 with a count of 4 gives
        // 12, shown after the yuan sign.
        holder.tvItemTotalPrice.setText("￥"
                + (product.getPrice() * product.getBuyNum()));

        // Only rows whose uuid is in the map get their count written here.
        if (productMap.containsKey(currentUuid)) {
            holder.tvBuyNum.setText(productMap.get(currentUuid).getBuyNum()
                    + "");
        }

        // Listeners are attached again on every bind and replace those of the row this view showed
        // before; the final copy lets them reach this holder.
        final ViewHolder finalHolder = holder;

        /**
         * listView 的items相加购物车
         */
        holder.btnProductAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 将购买过的Product存储起来
                if (productMap.containsKey(currentUuid)) {
                    product.setBuyNum(product.getBuyNum() + 1);
                } else {
                    product.setBuyNum(1);
                }
                productMap.put(currentUuid, product);
                finalHolder.tvBuyNum.setText(String.valueOf(product.getBuyNum()));
                finalHolder.tvItemTotalPrice.setText("￥"
                        + product.getPrice() * product.getBuyNum());

                // The activity receives the live map itself, and judgeProductAdd then writes the
                // new count to the table.
                Message msg = new Message();
                msg.obj = productMap;
                ((MarketCartListActivity) mContext).cartHandler.sendMessage(msg);
                judgeProductAdd(product);

            }
        });
        /**
         * listView 的items相减购物车
         */
        holder.btnProductMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A count of 1 is left as it is. In this adapter a product leaves the map only
                // through the delete dialog, never by decrementing.
                if (product.getBuyNum() > 1) {
                    product.setBuyNum(product.getBuyNum() - 1);
                    productMap.put(currentUuid, product);
                    finalHolder.tvBuyNum
                            .setText(product.getBuyNum() + "");
                    finalHolder.tvItemTotalPrice
                            .setText("￥" + (product.getPrice() * product.getBuyNum()));
                }


                // The activity is notified even when the count did not change.
                notifyMarketCartListActivity();
                judgeProductMinus(product);
            }
        });

        /**
         * 删除cartList中的Product
         */
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the uuid is passed, because the dialog removes the product by key.
                delConfirmDialog(currentUuid);
            }
        });

        return convertView;
    }

    /**
     * 数据更新后通知MarketCartListActivity 同步数据
     */
    private void notifyMarketCartListActivity() {
        Message msg = new Message();
        msg.obj = productMap;
        ((MarketCartListActivity) mContext).cartHandler.sendMessage(msg);
    }

    class ViewHolder {
        ImageView productImage;
        TextView productName;
        TextView productPrice;
        TextView tvBuyNum;
        ImageButton btnProductMinus;
        ImageButton btnProductAdd;
        ImageView btnDelete;
        TextView tvItemTotalPrice;
    }

    /**
     * Only one dialog at a time: while alertDialog is non-null further delete clicks do nothing.
     * Both buttons, back and a touch outside reset the field so the next click builds a new dialog.
     */
    private void delConfirmDialog(final String uuid) {

        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                }
            });
            // setContentView runs after show(), so the custom prompt layout replaces the content
            // AlertDialog installs when it is first shown.
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setContentView(R.layout.app_prompt);
            TextView tvTitle = (TextView) window.findViewById(R.id.prompt_content);
            tvTitle.setText(R.string.msg_market_delcart_product);

            Button btnOK = (Button) window.findViewById(R.id.btn_ok);

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The order is: remove from the map and tell the activity, close the dialog
                    // and clear the field, then delete the table row. The adapter's own list is
                    // not changed here.
                    productMap.remove(uuid);
                    notifyMarketCartListActivity();

                    alertDialog.dismiss();
                    alertDialog = null;

                    // 将数据库中该条数据移除
                    DBOperate.delCartDetail(mContext, uuid);
                }
            });

            Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    alertDialog.dismiss();
                    alertDialog = null;

                }

            });
        }
    }

    /**
     * 对CartDetail表数据进行更新操作
     */

    private void judgeProductAdd(Product product) {

        // A product whose table row was removed is inserted again under its shop.
        if (DBOperate.isCartDetailExists(product.getUuid(), mContext)) {
            // Writes the new absolute count rather than an increment.
            DBOperate.updateCartDetailNum(mContext, product.getUuid(),
                    product.getBuyNum());
        } else {
            // Inserts under the product's own shop uuid, whereas ListViewProductAdapter uses its
            // market's uuid.
            DBOperate.addCartItem(product.getShopUuid(), product, mContext);
        }
    }

    /**
     * 对CartDetail表数据进行删除或者更新操作
     */
    private void judgeProductMinus(Product product) {

        // A product that left the map loses its table row; the decrement path keeps it at 1 or
        // more, so its count is written through.
        if (!productMap.containsKey(product.getUuid())) {
            // 将数据库中该条数据移除
            DBOperate.delCartDetail(mContext, product.getUuid());
        } else {
            DBOperate.updateCartDetailNum(mContext, product.getUuid(),
                    product.getBuyNum());
        }
    }


}
