package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.page.CommonPage;
import com.core.pojo.User;
import com.portal.form.ForgetPasswordForm;
import com.portal.form.UserForm;
import com.portal.query.PageQuery;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 用户表 服务类
 * </p>
 *
 */
public interface UserService extends IService<User> {

    CommonPage findUserByIds(List<Long> userIds, PageQuery query);

    CommonResult login(String username, String password, HttpServletRequest request);

    CommonResult register(UserForm registerForm);

    CommonResult info(Long userId);

    CommonResult changeUserNickname(String nickname, Long userId);

    /**
     * The String avatar comes first and the Long id second; their types differ, so a swap is a
     * compile error.
     */
    CommonResult changeUserHeader(String avatar, Long id);

    CommonResult bindUserPhone(String checkCode, String phoneOrEmail, Long userId);

    /**
     * checkCode precedes password. Both are String, so reversed arguments compile without
     * warning.
     */
    CommonResult changePassword(String checkCode, String password, Long userId);

    /**
     * Same order as changePassword: checkCode before payPassword, both String.
     */
    CommonResult changePayPassword(String checkCode, String payPassword, Long userId);


    CommonResult logingOut(HttpServletRequest request);

    CommonResult forgetPassword(ForgetPasswordForm forgetPasswordForm, Long userId);

    CommonResult getShareUrl(Long userId);

    CommonResult unbindPhoneOrEmail(String checkCode, String phoneOrEmail, Long userId);

    CommonResult updateQuota(Long userId, BigDecimal quota);

    void closeAccount();

    /**
     * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
     */
    Boolean isBindEmailOrGoogle(Integer type, Long userId);
}
