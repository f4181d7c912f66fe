/*
 * Platform text page such as an agreement, held as a typed title and content.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class Agreement {

    private Long id;

    /**
     * 类型：1.注册协议 2.关于我们 3.联系我们
     */
    private Integer type;

    private String title;

    private String content;
}
