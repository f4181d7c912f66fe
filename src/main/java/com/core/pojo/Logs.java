/*
 * User activity log with title, numeric type, exchange and time, which Lombok's builder and both
 * constructors let callers create fluently.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Logs {

    private Long id;

    private Long userId;

    private String title;

    private Integer type;

    private Long bourseId;

    private LocalDateTime createTime;
}
