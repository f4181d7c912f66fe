/*
 * Handles sign-up at /userRegister/register. Username, password, nickname and invitation code are
 * bound from request parameters into a UserForm and passed to UserService.register. The service's
 * CommonResult is returned unchanged.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.portal.form.UserForm;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "注册")
@RestController
@RequestMapping("/userRegister")
public class RegisterController {
	
	@Resource
	private UserService userService;

	@ApiOperation("注册")
	@PostMapping("/register")
	@ApiImplicitParams({
	      @ApiImplicitParam(name = "username", value = "用户名",required = true, defaultValue ="0"),
	      @ApiImplicitParam(name = "password", value = "登录密码", required = true),
	      @ApiImplicitParam(name = "nickname", value = "昵称", required = true),
	      @ApiImplicitParam(name = "invitationCode", value = "邀请码", required = true),
	})
	public CommonResult<?> register(UserForm user) {
		return userService.register(user);
	}
}
