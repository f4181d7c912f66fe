/*
 * Records one coin withdrawal by filling a new Withdraw entity from the arguments and saving it
 * through the inherited service.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.utils.GenerateUtils;
import com.core.mapper.WithdrawMapper;
import com.core.pojo.Withdraw;
import com.portal.service.WithdrawService;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 提币 服务实现类
 * </p>
 *
 */
@Service
public class WithdrawServiceImpl extends ServiceImpl<WithdrawMapper, Withdraw> implements WithdrawService {



    @Override
    public void insertWithdraw(Long userId, String txid, String from, String to, BigDecimal extract, BigDecimal amount) {
        Withdraw withdraw =new Withdraw();
        // The id comes from GenerateUtils.getId instead of the database, so the row's key is fixed
        // before save.
        withdraw.setId(GenerateUtils.getId());
        withdraw.setUserId(userId);
        withdraw.setTxid(txid);
        withdraw.setFrom(from);
        withdraw.setTo(to);
        withdraw.setExtract(extract);
        withdraw.setAmount(amount);
        // save is the inherited MyBatis-Plus insert, and its boolean result is ignored.
        this.save(withdraw);

    }
}
