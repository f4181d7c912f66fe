/*
 * Navigation entry with a name, a url and a sort value.
 */
package com.core.pojo;

import lombok.Data;

@Data
public class Navigate {

    private Long id;

    private String name;

    private String url;

    private Integer sort;
}
