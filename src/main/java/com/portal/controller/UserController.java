/*
 * Personal-centre endpoints under /api/user cover the profile, nickname, avatar, phone or email
 * binding, login and pay passwords, the share link and a reminder quota. Every handler except the
 * avatar one passes its request parameters and the @LoginUser-annotated userId straight to
 * UserService and returns that CommonResult unchanged. The avatar handler first stores the
 * uploaded file through UploadUtils, using the configured upload path and URL, and then gives the
 * resulting URL to the service. Only that upload path catches an exception and logs.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.common.utils.UploadUtils;
import com.core.response.UserResponse;
import com.portal.annotation.LoginUser;
import com.portal.form.ForgetPasswordForm;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.UncheckedIOException;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "个人中心")
@RestController
@RequestMapping("/api/user")
public class UserController {

    /**
     * Used only by the avatar handler when the upload throws.
     */
    private static final Logger log = LoggerFactory.getLogger(UserController.class);
    @Autowired
    private UserService userService;

    /**
     * Injected from the upload.path property. With no default given, a missing property makes
     * Spring fail when creating this bean.
     */
    @Value("${upload.path}")
    private String path;

    /**
     * Injected from upload.url and passed to UploadUtils with path. Both are read once, at
     * injection.
     */
    @Value("${upload.url}")
    private String url;

    /**
     * 获取详情
     */
    @ApiOperation(value = "获取个人信息", response = UserResponse.class)
    @PostMapping("/info")
    public CommonResult info(@LoginUser Long userId) {
        return userService.info(userId);
    }

    /**
     * 修改昵称
     */
    @ApiOperation(value = "修改昵称")
    @PostMapping("/changeUserNickname")
    public CommonResult changeUserNickname(@ApiParam(value = "昵称") @RequestParam("nickName") String nickName, @LoginUser Long userId) {
        return userService.changeUserNickname(nickName, userId);
    }

    /**
     * 修改用户头像
     */
    @ApiOperation(value = "头像")
    @PostMapping("/changeUserHeader")
    public CommonResult changeUserHeader(MultipartFile file, @LoginUser Long userId) {
        try {
            // The file has no @RequestParam, so Spring binds the multipart part whose name matches
            // the parameter, "file".
            String fileUrl = UploadUtils.upload(file, path, url);
            return userService.changeUserHeader(fileUrl, userId);
        } catch (UncheckedIOException e) {
            log.error(e.getMessage());
            return CommonResult.error("系统异常");
        }
    }

    /**
     * 绑定手机号
     */
    @ApiOperation(value = "绑定手机号/邮箱")
    @PostMapping("/bindUserPhone")
    public CommonResult bindUserPhone(@ApiParam(value = "验证码") @RequestParam("checkCode") String checkCode,
                                      @ApiParam(value = "手机号码") @RequestParam("phone") String phone, @LoginUser Long userId) {
        return userService.bindUserPhone(checkCode, phone, userId);
    }

    /**
     * 解绑手机号
     */
    @ApiOperation(value = "解绑手机号/邮箱")
    @PostMapping("/unbindPhoneOrEmail")
    public CommonResult unbindPhoneOrEmail(@ApiParam(value = "验证码") @RequestParam("checkCode") String checkCode,
                                      @LoginUser Long userId,
                                      @ApiParam(value = "手机号码") @RequestParam(name = "phone",required = false) String phone) {
        // phone is optional (required = false) and may be null. The service takes checkCode,
        // phone, userId, which is not the order in which the handler declares them.
        return userService.unbindPhoneOrEmail(checkCode, phone,userId);
    }

    /**
     * 修改密码
     */
    @ApiOperation(value = "修改密码")
    @PostMapping("/changePassword")
    public CommonResult changePassword(@ApiParam(value = "验证码") @RequestParam("checkCode") String checkCode,
                                       @ApiParam(value = "登录密码") @RequestParam("password") String password,@LoginUser Long userId) {
        return userService.changePassword(checkCode, password,userId);
    }

    /**
     * 修改支付密码
     */
    @ApiOperation(value = "修改支付密码")
    @PostMapping("/changePayPassword")
    public CommonResult changePayPassword(@ApiParam(value = "验证码") @RequestParam("checkCode") String checkCode,
                                          @ApiParam(value = "支付密码") @RequestParam("payPassword") String payPassword,
                                          @LoginUser Long userId) {
        return userService.changePayPassword(checkCode, payPassword,userId);
    }

    /**
     * 忘记密码
     */
    @ApiOperation(value = "忘记密码")
    @PostMapping("/forgetPassword")
    public CommonResult forgetPassword(@RequestBody ForgetPasswordForm form, @LoginUser Long userId) {
        // Both the JSON form and the @LoginUser value go to the service.
        return userService.forgetPassword(form,userId);
    }

    /**
     * 分享地址
     */
    @ApiOperation(value = "分享地址")
    @PostMapping("/getShareUrl")
    public CommonResult getShareUrl(@LoginUser Long userId) {
        return userService.getShareUrl(userId);
    }

    /**
     * 设置提醒额度
     */
    @ApiOperation(value = "修改提醒额度")
    @PostMapping("/updateQuota")
    public CommonResult updateQuota(@ApiParam(value = "提醒额度") @RequestParam("quota") BigDecimal quota, @LoginUser Long userId) {
        // quota is parsed from request-parameter text into a BigDecimal, so "100.50" keeps its
        // scale of two, and non-numeric text is rejected by Spring. The service takes userId
        // before quota.
        return userService.updateQuota(userId, quota);
    }


}
