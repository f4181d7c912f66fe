/*
 * Text entry with title, content and creation time.
 */
package com.core.pojo;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Texts {

    private Long id;

    private String title;

    private String content;

    private LocalDateTime createTime;
}
