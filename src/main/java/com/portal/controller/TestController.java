/*
 * Offers test-only endpoints under /test that register a batch of accounts and deactivate users
 * whose expiry time has passed, plus a standalone main that prints two concurrent collections.
 * createUser stores a random code in Redis under each username before calling UserService.register
 * with a form holding that same code. testActiveCode loads every user's id and expiry time and
 * writes isActive = 0 for each user whose expiry lies before the current time.
 */
package com.portal.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.RedisUtils;
import com.core.pojo.User;
import com.portal.form.UserForm;
import com.portal.service.TradingOnService;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "测试类")
@RestController
@RequestMapping("/test")
public class TestController {

    private final static Logger log= LoggerFactory.getLogger(TestController.class);

    @Autowired
    private UserService userService;

    @Autowired
    private TradingOnService tradingOnService;

    @Autowired
    private RedisUtils redisUtils;

    @ApiOperation("创建账号")
    @PostMapping("/createUser")
    public CommonResult createUser(Integer num, @RequestParam("password") String password){

        // The loop runs from 1 to num inclusive and builds usernames as "test1" followed by i. For
        // num = 3 it registers test11, test12 and test13.
        for (int i = 1; i <= num; i++) {

            UserForm form = new UserForm();
            // Every generated account gets the same fixed invitation code.
            form.setInvitationCode("V1uGshUN");
            form.setNickname(GenerateUtils.randomGen(6));
            form.setPassword(password);
            form.setUsername("test1" + i);
            form.setCode(GenerateUtils.randomGen(6));
            // The random code is stored with the username as the Redis key and a 5 * 60 = 300
            // second expiry, and this happens before register is called with the form that holds
            // the same code.
            redisUtils.set(form.getUsername(), form.getCode(), 5 * 60);

            userService.register(form);
        }
        return CommonResult.success();
    }

    @ApiOperation("测试激活码失效")
    @PostMapping("/testActiveCode")
    public CommonResult testActiveCode(Integer num){

        log.info("执行平台收益扣除开始"+ DateUtils.formatDateTime(new Date(System.currentTimeMillis())));

        LambdaQueryWrapper<User> lambd = new LambdaQueryWrapper<>();
        // Only id and expireTime are selected, so the entities passed to updateById carry just
        // these columns plus the isActive value set below.
        lambd.select(User::getId, User::getExpireTime);
        List<User> usList = userService.list(lambd);
        usList.forEach(v->{
            // Users with no expiry time are skipped and keep their current active state.
            if(!ObjectUtils.isEmpty(v.getExpireTime())){
                Date expireTime = v.getExpireTime();
                try {
                    // Both dates go through the same DateUtils.dateTimeToDate conversion before
                    // their millisecond values are compared, so they are compared at the same
                    // granularity.
                    long timeExec = DateUtils.dateTimeToDate(expireTime).getTime();
                    long nowExec = DateUtils.dateTimeToDate(new Date(System.currentTimeMillis())).getTime();

                    // An expiry strictly before now counts as expired. An expiry equal to the
                    // converted current time leaves the user active.
                    if (timeExec < nowExec) {
                        v.setIsActive(0);
                        userService.updateById(v);
                    }

                } catch (ParseException e) {
                    // A parse failure is printed and only that user is skipped, and the forEach
                    // goes on with the rest.
                    e.printStackTrace();
                }
            }
        });

        return CommonResult.success();
    }


    public static void main(String[] args) {
        CopyOnWriteArrayList<Integer> copyOnWriteList = new CopyOnWriteArrayList<>();
        copyOnWriteList.add(1);
        copyOnWriteList.add(3);
        copyOnWriteList.add(4);
        copyOnWriteList.add(5);
        copyOnWriteList.add(0);

        // CopyOnWriteArrayList keeps insertion order, so this prints 1, 3, 4, 5, 0.
        copyOnWriteList.forEach(System.out::println);

        ConcurrentSkipListSet<String> concurrentSkipListSet = new ConcurrentSkipListSet<>();
        concurrentSkipListSet.add("ab");
        concurrentSkipListSet.add("abc");
        concurrentSkipListSet.add("abd");

        // ConcurrentSkipListSet keeps its strings in natural order, so this prints ab, abc, abd.
        concurrentSkipListSet.forEach(System.out::println);
    }

}
