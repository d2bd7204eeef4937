/*
 * Lists order states. Each state carries a string code from "0" to "4", and ORDER_STATUS_ALL
 * carries an empty string. getValue returns that code.
 */
package cn.norlerel.app.common;

import java.io.Serializable;

/**
 * 订单状态枚举值
 */
public enum OrderType implements Serializable {
	
	ORDER_STATUS_ALL(""),			//全部
	ORDER_STATUS_PAY("0"),          //待付款
	ORDER_STATUS_SEND("1"),         //待发货
	ORDER_STATUS_GET("2"),          //待领取
	ORDER_STATUS_EVALUATE("3"),     //待评价
	ORDER_STATUS_FINISH("4");       //已完成
	
    private String value = "";

    // 构造器默认也只能是private, 从而保证构造函数只能在内部使用
    OrderType(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
