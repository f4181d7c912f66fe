/*
 * Exchange entry holding only an id and the exchange's display name.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class Bourse {

    private Long id;

    /**
     * 交易所名称
     */
    private String bourseName;
}
