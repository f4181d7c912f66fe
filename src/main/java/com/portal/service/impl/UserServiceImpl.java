/*
 * Implements the portal's user account service on top of MyBatis-Plus, with Redis holding
 * verification codes and login sessions. Registration checks an invitation code, the username and
 * nickname, and a Redis code keyed by the username; it then saves the user and creates a
 * zero-balance asset row. Login stores the user as JSON in Redis under an AES-encrypted random
 * token; logout deletes that key. Binding, unbinding and password changes first compare a
 * submitted code with the Redis value keyed by the phone or email, then delete that key. A daily
 * settlement passes positive profits to the level service.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.common.utils.AesEncryptUtil;
import com.common.utils.GeneralUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.IpUtils;
import com.common.utils.JsonUtils;
import com.common.utils.MD5Encrypt;
import com.common.utils.RedisUtils;
import com.core.mapper.UserMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.page.CommonPage;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserAsset;
import com.core.pojo.UserLeadLevel;
import com.core.pojo.UserLoginLogs;
import com.core.response.RecordsResponse;
import com.core.response.UserResponse;
import com.core.udun.domain.Address;
import com.portal.form.ForgetPasswordForm;
import com.portal.form.UserForm;
import com.portal.query.PageQuery;
import com.portal.service.GoogleCodeService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetService;
import com.portal.service.UserLevelLeadService;
import com.portal.service.UserLevelService;
import com.portal.service.UserLoginLogsService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Service
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Resource
    private RedisUtils redisUtils;


    @Resource
    private UserAssetService userAssetService;


    /**
     * Base link for sharing; login, info and getShareUrl append the user's invitation code to it.
     */
    @Value("${spring.shareUrl}")
    private String shareUrl;

    @Autowired
    private UserLevelService levelService;

    @Autowired
    private UserLoginLogsService logsService;
    @Autowired
    private SysConfigService configService;
    @Autowired
    private UserTransactionRecordsMapper recordsMapper;
    @Autowired
    private GoogleCodeService googleCodeService;
    @Autowired
    private UserLevelLeadService leadService;

    @Override
    public CommonPage findUserByIds(List<Long> ids, PageQuery query) {
        // The page numbers come from the query even on the empty path, so callers always get
        // paging metadata back.
        Page<User> page = new Page<>(query.getPageNum().intValue(), query.getPageSize().intValue());
        // An empty id list returns an empty page without querying, so no IN clause is built from
        // an empty list.
        if (ids.isEmpty()) {
            return CommonPage.page(page);
        }
        LambdaQueryWrapper<User> lambda = new LambdaQueryWrapper<>();
        // Newest accounts come first within each page.
        lambda.in(User::getId, ids).orderByDesc(User::getCreateTime);
        Page<User> userPage = this.page(page, lambda);
        return CommonPage.page(userPage);
    }

    /**
     * Checks run in a fixed order: missing input, unknown user, frozen account, and only then the
     * password hash. Any exception collapses into a generic system error.
     */
    @Override
    public CommonResult login(String username, String password, HttpServletRequest request) {
        try {

            if (ObjectUtils.isEmpty(username)) {
                return CommonResult.error("请输入用户名");
            }

            if (ObjectUtils.isEmpty(password)) {
                return CommonResult.error("请输入密码");
            }
            QueryWrapper<User> loginQuery = new QueryWrapper<>();
            loginQuery.lambda().eq(User::getUsername, username);
            User user = this.getOne(loginQuery);
            // The hash is MD5 over the password plus a fixed salt suffix; register, changePassword
            // and forgetPassword must use the same suffix, or stored hashes stop matching.
            String md5Password = MD5Encrypt.MD5Encode(password + "password-salt-placeholder");
            if (ObjectUtils.isEmpty(user)) {
                return CommonResult.error("用户不存在");
            } else if (user.getStatus() == 0) {
                return CommonResult.error("账户已冻结，无法登录");
            } else if (md5Password.equals(user.getPassword())) {
                // The session key is a fresh random UUID encrypted with AES; the returned token is
                // that Redis key.
                UUID uuid = UUID.randomUUID();
                String aesToken = AesEncryptUtil.AESencrypt(uuid.toString());
                boolean hasKey = redisUtils.hasKey(aesToken);
                if (!hasKey) {
                    // The Redis value is the whole user serialized as JSON, with an expiry of
                    // 60*60*24*30 = 2,592,000, which is thirty days if the unit is seconds.
                    redisUtils.set(aesToken, JsonUtils.objectToJson(user), 60 * 60 * 24 * 30);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("token", aesToken);
                map.put("message", "登录成功");
                map.put("shareUrl", shareUrl+user.getInvitationCode());
                map.put("bourseId",user.getBourseId());
                String ip = IpUtils.getIpAddr(request);
                // Each successful login writes a log row with the client IP and the city looked up
                // for that IP.
                logsService.save(UserLoginLogs.builder().userId(user.getId()).ip(ip).addr(IpUtils.getCity(ip)).build());
                return CommonResult.success(map);

            } else {
                return CommonResult.error("密码错误");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    /**
     * A failure inside the try is rethrown as a RuntimeException, so the transaction rolls back
     * and no user is left without an asset row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult register(UserForm form) {
        try {

            String language = redisUtils.get("language");
            QueryWrapper<User> qw1 = new QueryWrapper<>();
            qw1.lambda().eq(User::getUsername, form.getUsername());
            User existing = this.getOne(qw1);
            // All three language branches return the same message.
            if (!ObjectUtils.isEmpty(existing)) {
                if ("zh_CN".equals(language)) {
                    return CommonResult.error("该账号已注册");
                }
                if ("en_US".equals(language)) {
                    return CommonResult.error("该账号已注册");
                }
                return CommonResult.error("该账号已注册");
            }
            qw1 = new QueryWrapper<>();
            qw1.lambda().eq(User::getInvitationCode, form.getInvitationCode());
            // The submitted invitation code must belong to an existing user, who becomes the new
            // user's referrer.
            User inviter = this.getOne(qw1);
            if (ObjectUtils.isEmpty(inviter)) {
                return CommonResult.error("邀请码无效");
            }
            qw1 = new QueryWrapper<>();
            qw1.lambda().eq(User::getNickname, form.getNickname());
            List<User> userList = this.list(qw1);
            if (!ObjectUtils.isEmpty(userList) && userList.size() > 0) {
                return CommonResult.error("昵称已被使用，请重新填写");
            }
            // The verification code is stored in Redis under the username itself, so the username
            // is the phone number or email the code was sent to.
            String verifyCode = redisUtils.get(form.getUsername());
            if (StringUtils.isEmpty(verifyCode) || !verifyCode.equals(form.getCode())) {
                return CommonResult.error("您输入的验证码有误");
            }
            String md5Password = MD5Encrypt.MD5Encode(form.getPassword() + "password-salt-placeholder");


            String code = GenerateUtils.randomGen(8);
            // qw1 still filters on the invitation code from the form, so each pass compares the
            // candidate with users holding that code; after at most ten attempts the loop stops,
            // and if every candidate matched, the form keeps the code it came with.
            qw1 = new QueryWrapper<>();
            qw1.lambda().eq(User::getInvitationCode, form.getInvitationCode());
            for (int i = 0; i < 10; i++) {
                List<User> list = this.list(qw1);
                String finalCode = code;
                boolean taken = list.stream().anyMatch(v -> v.getInvitationCode().equals(finalCode));
                if (!taken) {
                    form.setInvitationCode(code);
                    break;
                } else {//TODO 暂定10次
                    code = GenerateUtils.randomGen(8);
                }
            }

            User saveUser = new User();
            // The username is also stored as the phone, which is what later code checks key on.
            saveUser.setPhone(form.getUsername());
            saveUser.setPassword(md5Password);
            saveUser.setNickname(form.getNickname());
            saveUser.setInvitationCode(form.getInvitationCode());
            saveUser.setUsername(form.getUsername());
            saveUser.setReferrer(inviter.getId());
            // New accounts start at level id 2.
            saveUser.setLevelId(2);
            this.save(saveUser);

            UserAsset userAsset=new UserAsset();
            // A failure to create a deposit address is only logged, so registration still succeeds
            // and the asset row is saved with a null USDT address.
            try{
            Address address = userAssetService.createAddress();
                userAsset.setUsdtAddr(address!=null ? address.getAddress() : null);
            }catch (Exception e){
                e.printStackTrace();
                log.error("U盾创建地址失败{}",e.getMessage());
            }
            // saveUser has its generated id only after save, which is why the asset row is built
            // afterwards.
            userAsset.setUserId(saveUser.getId());
            userAsset.setUsdt(new BigDecimal(0));
            userAssetService.save(userAsset);
            return CommonResult.success("注册成功");
        } catch (Exception e) {
            log.error("注册异常{}",e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("注册异常");
        }

    }

    /**
     * Returns the next proxy level, capped at 5; a user without one starts at 1. For example, 3
     * gives 4, 5 stays 5, and 7 stays 7 because only values below 5 are incremented.
     */
    private Integer findProxLevel(User user) {
        if (!ObjectUtils.isEmpty(user.getProxLevelId())) {
            if (user.getProxLevelId() < 5) {
                return user.getProxLevelId() + 1;
            }
            return user.getProxLevelId();

        }
        return 1;

    }

    @Override
    public CommonResult info(Long userId) {
        User user = this.getById(userId);
        if (user != null) {
            // If the user's lead level exists, its name is shown; otherwise the name comes from
            // the ordinary level at levelId.
            UserLeadLevel leadLevel = leadService.getById(user.getLeadId());

            UserResponse response = new UserResponse();
            BeanUtils.copyProperties(user, response);
            response.setShareUrl(shareUrl + user.getInvitationCode());
            // The id is sent as a string, overwriting the value copied by copyProperties.
            response.setId(user.getId().toString());
            response.setLevelName(leadLevel!=null ? leadLevel.getName() : levelService.getById(user.getLevelId()).getName());
            return CommonResult.success(response);
        }
        // An unknown id is answered as an expired login, not as a not-found error.
        return CommonResult.loginLose();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult changeUserNickname(String nickname, Long id) {
        try {
            if (ObjectUtils.isEmpty(nickname)) {
                return CommonResult.error("请输入昵称");
            }
            UpdateWrapper<User> wrapper = new UpdateWrapper<>();
            wrapper.lambda().set(User::getNickname, nickname);
            wrapper.lambda().eq(User::getId, id);
            // The update touches only the nickname column of the matching row; unlike
            // registration, this does not check whether the nickname is already used.
            this.update(wrapper);
            return CommonResult.success("昵称修改成功");
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    @Override
    public CommonResult changeUserHeader(String avatar, Long id) {
        UpdateWrapper<User> wrapper = new UpdateWrapper<>();
        wrapper.lambda().set(User::getAvatar, avatar);
        wrapper.lambda().eq(User::getId, id);
        this.update(wrapper);
        return CommonResult.success();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult bindUserPhone(String checkCode, String phoneOrEmail, Long userid) {
        try {
            if (ObjectUtils.isEmpty(phoneOrEmail)) {
                return CommonResult.error("请输入手机号");
            }
            String code = redisUtils.get(phoneOrEmail);
            if (code == null || !code.equals(checkCode)) {
                return CommonResult.error("您输入的验证码有误");
            }
            User user = new User();
            user.setId(userid);
            // Any value containing "@" is treated as an email; everything else is stored as a
            // phone.
            if (phoneOrEmail.contains("@")) {
                user.setEmail(phoneOrEmail);
            } else {
                user.setPhone(phoneOrEmail);
            }

            // The entity carries only the id and one contact field, so updateById writes just that
            // field.
            this.updateById(user);

            redisUtils.del(phoneOrEmail);
            return CommonResult.success("绑定成功");
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult changePassword(String checkCode, String password, Long userid) {
        try {
            if (ObjectUtils.isEmpty(password)) {
                return CommonResult.error("请输入密码");
            }

            // A missing user makes getPhone throw inside the try, which surfaces as the generic
            // system error.
            User user = this.getById(userid);

            if (StringUtils.isEmpty(user.getPhone())) {
                return CommonResult.error("未绑定手机");
            }
            // Password changes are verified only through the code sent to the bound phone.
            String code = redisUtils.get(user.getPhone());

            if (code == null || !code.equals(checkCode)) {
                return CommonResult.error("验证码有误");
            }

            password = MD5Encrypt.MD5Encode(password + "password-salt-placeholder");
            UpdateWrapper<User> wrapper = new UpdateWrapper<>();
            wrapper.lambda().set(User::getPassword, password);
            wrapper.lambda().eq(User::getId, userid);
            this.update(wrapper);


            // After the change, any pending codes under both the phone and the email are cleared,
            // so none can be used again.
            if (!ObjectUtils.isEmpty(redisUtils.get(user.getPhone()))) {
                redisUtils.del(user.getPhone());
            }
            if (!ObjectUtils.isEmpty(redisUtils.get(user.getEmail()))) {
                redisUtils.del(user.getEmail());
            }
            return CommonResult.success("修改成功");
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult changePayPassword(String checkCode, String payPassword, Long userid) {
        try {
            if (ObjectUtils.isEmpty(payPassword)) {
                return CommonResult.error("请输入支付密码");
            }

            User user = this.getById(userid);

            if (StringUtils.isEmpty(user.getPhone())) {
                return CommonResult.error("未绑定手机");
            }
            String code = redisUtils.get(user.getPhone());

            if (code == null || !code.equals(checkCode)) {
                return CommonResult.error("验证码有误");
            }

            UpdateWrapper<User> wrapper = new UpdateWrapper<>();
            // The payment password is hashed with its own salt suffix, different from the login
            // password's, so the two hashes are not interchangeable.
            payPassword = MD5Encrypt.MD5Encode(payPassword + "PAYMENT_SALT_PLACEHOLDER");
            wrapper.lambda().set(User::getPaymentPassword, payPassword);
            wrapper.lambda().eq(User::getId, userid);
            this.update(wrapper);
            redisUtils.del(user.getPhone());
            return CommonResult.success("操作成功");
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    @Override
    public CommonResult logingOut(HttpServletRequest request) {
        // Deleting the Redis key that holds the session JSON ends the session immediately,
        // whatever expiry remained.
        String token = GeneralUtils.getAuthToken(request);
        redisUtils.del(token);
        return CommonResult.success();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult forgetPassword(ForgetPasswordForm form, Long userId) {

        try {
            LambdaQueryWrapper<User> lambda = new QueryWrapper<User>().lambda();
            lambda.eq(User::getUsername, form.getUsername());
            User one = this.getOne(lambda);
            if (ObjectUtils.isEmpty(one)) {
                return CommonResult.error("用户名不存在");
            }
            // An empty code becomes null, so the comparison below rejects it.
            String checkCode = StringUtils.isEmpty(form.getCode()) ? null : form.getCode();
            if (!StringUtils.isEmpty(form.getUsername()) && !StringUtils.equals(form.getUsername(), one.getUsername())) {
                return CommonResult.error("您输入的账户有误");
            }

            // The reset requires a bound phone, since the code is read from Redis under that
            // phone.
            if (StringUtils.isEmpty(one.getPhone())) {
                return CommonResult.error("未绑定手机");
            }
            String code = redisUtils.get(one.getPhone());

            if (checkCode == null || !checkCode.equals(code)) {
                return CommonResult.error("验证码有误");
            }
            UpdateWrapper<User> wrapper = new UpdateWrapper<>();
            wrapper.lambda().set(User::getPassword, MD5Encrypt.MD5Encode(form.getPassword() + "password-salt-placeholder"));
            // The row is matched by username rather than id, so no login session is needed.
            wrapper.lambda().eq(User::getUsername, form.getUsername());
            this.update(wrapper);
            // The code is consumed after a successful reset.
            redisUtils.del(one.getPhone());
            return CommonResult.success();
        } catch (Exception e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    @Override
    public CommonResult getShareUrl(Long userId) {
        User user = this.getById(userId);
        // A missing user makes getInvitationCode throw here, since there is no null check.
        return CommonResult.success(shareUrl + user.getInvitationCode());
    }

    @Override
    public CommonResult unbindPhoneOrEmail(String checkCode, String phone, Long userId) {
        // The value passed as phone may also be an email; in either case it is the Redis key for
        // the code.
        String code = redisUtils.get(phone);

        if (code == null || !code.equals(checkCode)) {
            return CommonResult.error("验证码有误");
        }
        User user = new User();
        user.setId(userId);
        if (GenerateUtils.checkEmail(phone)) {
            // An empty string is written instead of null because MyBatis-Plus updateById skips
            // null fields by default, so null would leave the column unchanged.
            user.setEmail("");
        } else {
            user.setPhone("");
        }
        this.updateById(user);
        redisUtils.del(phone);
        return CommonResult.success();
    }

    @Override
    public CommonResult updateQuota(Long userId, BigDecimal quota) {
        User user = new User();
        user.setId(userId);
        // Only the quota column is written; the value is stored as given, with no range check.
        user.setQuota(quota);
        this.updateById(user);
        return CommonResult.success();
    }

    /**
     * Pays out a share of yesterday's profits: each record with profit above zero is multiplied by
     * the configured allotment and passed to the level service with type 1. For example, a profit
     * of 100 with an allotment of 0.1 passes 10.0. Zero and negative profits are skipped.
     */
    @Override
    public void closeAccount() {
        //obtain profit allocation
        SysConfig config = configService.getOne(null);


        //obtain yesterday's trading data
        List<RecordsResponse> responsesList = recordsMapper.getYesterdayRecords();
        // getOne(null) takes the single system config row; it is read once for all records.
        if (responsesList != null && responsesList.size() > 0) {
            responsesList.forEach(v -> {
                // compareTo returning 1 means strictly greater than zero.
                if (v.getProfit().compareTo(BigDecimal.ZERO) == 1) {
                    BigDecimal profit = v.getProfit().multiply(config.getProfitAllot());
                    // Each record reloads its user by id before the earnings calculation.
                    levelService.calculateEarnings(this.getById(v.getUserId()), 1, profit);
                }
            });

        }

    }

    /**
     * Type 1 asks whether an email is bound and type 2 whether a Google authenticator secret is
     * set; any other type, or an unknown user, gives false.
     */
    @Override
    public Boolean isBindEmailOrGoogle(Integer type, Long userId) {
        User user = getById(userId);
        if (user != null) {
            return type == 1 ? (StringUtils.isNoneEmpty(user.getEmail()) ? true : false) : (type == 2 ? (StringUtils.isNoneEmpty(user.getSecretKey())) ? true : false : false);
        }
        return false;
    }
}
