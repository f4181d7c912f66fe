/*
 * Runs once at startup, after the Spring context is ready, and clears leftover pending-order keys
 * from Redis so that none survive a restart.
 */
package com.portal.config;

import com.common.utils.RedisUtils;
import com.core.mapper.TradingOnMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 5) //数值越小,越先启动
public class ApplicationRunnerConfig implements ApplicationRunner {

    private TradingOnMapper tradingOnMapper;

    @Autowired
    private RedisUtils redisUtils;

    public ApplicationRunnerConfig(TradingOnMapper tradingOnMapper) {
        this.tradingOnMapper = tradingOnMapper;
    }

    /**
     * Each deleteByPrefix call removes every key that begins with its prefix. The two prefixes
     * cover the plain and the contract pending-order keys.
     */
    @Override
    public void run(ApplicationArguments args) {
        //删除redis 中的挂单key
        redisUtils.deleteByPrefix("place_order_key:");
        redisUtils.deleteByPrefix("contract_place_order_key:");
    }
}
