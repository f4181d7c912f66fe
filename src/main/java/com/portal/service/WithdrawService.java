package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Withdraw;

import java.math.BigDecimal;

/**
 * <p>
 * 提币记录表 服务类
 * </p>
 *
 */
public interface WithdrawService extends IService<Withdraw> {

    /**
     * extract and amount are both BigDecimal, so keep them in this order.
     */
    void insertWithdraw(Long userId, String txid, String from, String to, BigDecimal extract, BigDecimal amount);

}
