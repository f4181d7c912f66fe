/*
 * Error text recorded against a user, with Lombok builder and constructors.
 */
package com.core.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserErrors {

    private Long id;

    private Long userId;

    private String text;
}
