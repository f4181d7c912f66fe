package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.UserAsset;
import com.core.udun.domain.Address;
import com.portal.form.RechargeForm;
import com.portal.form.TransferAccountsForm;
import com.portal.form.UserAssetForm;

import java.math.BigDecimal;

/**
 * <p>
 * 用户资产 服务类
 * </p>
 *
 */
public interface UserAssetService extends IService<UserAsset> {

    CommonResult info(Long userId);

    CommonResult buyCoin(RechargeForm form);

    /**
     * 提币
     * @param userAssetForm 提币参数
     * @param userId
     * @return
     */
    CommonResult extractCoin(UserAssetForm userAssetForm, Long userId);

    /**
     * 转账
     * @param transferAccountsForm
     * @return
     */
    CommonResult transferAccounts(TransferAccountsForm transferAccountsForm);

    /**
     * currencyId and userId are adjacent Long arguments, so the compiler will not catch them being
     * swapped.
     */
    BigDecimal getHuoBiUsdt(Long currencyId, Long userId, String symbol);

    /**
     * Returns a primitive boolean, so the result is never null.
     */
    boolean isFull(BigDecimal transfAmount, Long userId);

    CommonResult backOut(Long id, Long userId);

    /**
     * 创建地址
     * @return
     */
    Address createAddress();

}
