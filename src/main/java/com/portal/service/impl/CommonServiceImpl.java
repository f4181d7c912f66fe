/*
 * Sends a six-digit verification code and stores it in Redis under each target for five minutes.
 * Type 1 takes the targets from the stored user's phone and email, while any other type uses the
 * phone or email string passed in.
 */
package com.portal.service.impl;

import com.common.result.CommonResult;
import com.common.utils.RedisUtils;
import com.core.pojo.User;
import com.core.sms.SmsSender;
import com.portal.service.CommonService;
import com.portal.service.UserService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送验证码：验证码以手机号或邮箱为key存入redis，5分钟有效
 */
@Service
public class CommonServiceImpl implements CommonService {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    private UserService userService;
    @Autowired
    private RedisUtils redisUtils;

    /**
     * type 1：发送到当前登录用户已绑定的手机和邮箱；type 2：发送到传入的手机号或邮箱
     */
    @Override
    public CommonResult sendSms(Long userId, Integer type, String phone) {
        List<String> targets = new ArrayList<>();
        // Any type other than 1 takes the caller-supplied target, and a null type throws on
        // unboxing.
        if (type == 1) {
            User user = userService.getById(userId);
            if (user == null) return CommonResult.error("用户不存在");
            if (StringUtils.isNotEmpty(user.getPhone())) targets.add(user.getPhone());
            if (StringUtils.isNotEmpty(user.getEmail())) targets.add(user.getEmail());
            if (targets.isEmpty()) return CommonResult.error("未绑定手机或邮箱");
        } else {
            if (StringUtils.isEmpty(phone)) return CommonResult.error("请输入手机号");
            targets.add(phone);
        }
        // nextInt(900000) yields 0 to 899999, so codes run from 100000 to 999999 and always have
        // six digits.
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        for (String target : targets) {
            // All targets share one code, and storing it before sending means a failed send still
            // leaves the code set until it expires.
            redisUtils.set(target, code, 5 * 60);
            SmsSender.send(target, "您的验证码为：" + code + "，5分钟内有效。");
        }
        return CommonResult.success("发送成功");
    }
}
