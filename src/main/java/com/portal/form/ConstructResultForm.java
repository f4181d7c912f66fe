/*
 * Bundles untyped buy and sell order lists, the latest price and a symbol list into one result.
 */
package com.portal.form;

import lombok.Data;

import java.util.List;

@Data
public class ConstructResultForm {
    //买入委托列表
    private List<Object> buyList;
    //卖出委托列表
    private List<Object> sellList;
    //最新价格
    private String price;

    private List<Object> symbolsList;
}
