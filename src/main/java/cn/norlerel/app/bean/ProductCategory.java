/*
 * Category bean and parser for a category list reply. parseList first adds a synthetic entry named
 * 全部 (all). When the reply's status is true, it then adds one entry per dataList element with its
 * name, uuid and productnumber.
 */
package cn.norlerel.app.bean;

import cn.norlerel.app.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory extends Entity {

    private String uuid;
    private String name;
    /**
     * parseList never sets this, so it stays false until setSelected is called.
     */
    private boolean isSelected;
    private int productNumber;

    public ProductCategory() {
    }

    public ProductCategory(JSONObject json) {
        super(json);
    }

    public static List<ProductCategory> parseList(JSONObject jsonCategoryList)
            throws IOException, AppException {
        // A null reply yields an empty list without the synthetic entry.
        List<ProductCategory> productCategoryList = null;
        if (jsonCategoryList == null) {
            productCategoryList = new ArrayList<ProductCategory>();
        } else {
            try {
                productCategoryList = new ArrayList<ProductCategory>();
                // The synthetic entry sits at index 0 with no uuid and a productNumber of 0. With
                // a two-element dataList and status true, the result has three entries.
                ProductCategory allCategory = new ProductCategory();
                allCategory.setName("全部");
                productCategoryList.add(allCategory);
                ProductCategory data = new ProductCategory(jsonCategoryList);
                // Status comes from a separate ProductCategory built from the whole reply. When
                // status is false, only the synthetic entry is returned.
                if (data.status && jsonCategoryList.getJSONArray("dataList") != null) {
                    JSONArray jsonlist = jsonCategoryList
                            .getJSONArray("dataList");
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject categoryJson = jsonlist.getJSONObject(i);
                        ProductCategory productCategory = new ProductCategory();
                        // getString and getInt throw JSONException when a key is missing or can't
                        // be converted, and the catch turns that into an AppException, so one bad
                        // element fails the whole parse.
                        productCategory.setName(categoryJson.getString("name"));
                        productCategory.setUuid(categoryJson.getString("uuid"));
                        productCategory.setProductNumber(categoryJson.getInt("productnumber"));
                        productCategoryList.add(productCategory);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw AppException.parse(e);
            }
        }
        return productCategoryList;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }


}
