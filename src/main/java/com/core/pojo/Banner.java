/*
 * Carousel entry pairing an image address with the link it opens.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class Banner {

    private Long id;

    /**
     * 图片地址
     */
    private String image;

    /**
     * 跳转链接
     */
    private String link;
}
