/*
 * Form data that links a currency id to an API key and secret key pair; serializable, with Lombok
 * accessors.
 */
package com.portal.form;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "币种授权表单数据")
public class CurrencyMandateForm implements Serializable {

    /**
     * A fixed version id keeps serialized forms compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty(value = "币种id")
    private Long currencyId;

    @ApiModelProperty(value = "apikey")
    private String apikey;

    @ApiModelProperty(value = "secretkey")
    private String secretkey;
}
