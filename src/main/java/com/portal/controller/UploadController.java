/*
 * Handles avatar input in two ways, either by saving an image URL on the logged-in user's record
 * or by storing an uploaded file and returning its public URL. The storage directory and URL
 * prefix come from the upload.path and upload.url configuration properties and are used only by
 * the file upload. The two avatar overloads share a name but map to different paths, and only the
 * URL variant touches the user record.
 */
package com.portal.controller;

import com.common.result.CommonResult;
import com.common.utils.UploadUtils;
import com.core.pojo.User;
import com.portal.annotation.LoginUser;
import com.portal.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "上传文件")
@RestController
@RequestMapping("/api/upload")
public class UploadController {

    private final static Logger log= LoggerFactory.getLogger(UploadController.class);

    @Autowired
    private UserService userService;

    @Value("${upload.path}")
    private String path;

    @Value("${upload.url}")
    private String url;

    @ApiOperation("上传头像")
    @PostMapping("/avatar")
    public CommonResult avatar(@ApiParam(value = "头像图片地址",required = true) @RequestParam(value = "imageUrl") String imageUrl,
                                 @LoginUser Long userId){
        // Spring's ObjectUtils.isEmpty is true for both null and an empty string, so either one is
        // rejected before the user is loaded.
        if(ObjectUtils.isEmpty(imageUrl)){
            return CommonResult.error("头像地址为空");
        }
        User user = userService.getById(userId);
        // The whole entity is loaded and only its avatar is changed, so updateById writes the
        // other fields back as they were read.
        user.setAvatar(imageUrl);

        // updateById returns false when no row is changed, and the request then reports the upload
        // as failed.
        if(userService.updateById(user))
            return  CommonResult.success();
        return CommonResult.error("上传失败");
    }

    @ApiOperation("上传头像App")
    @ResponseBody
    @RequestMapping(value = "/avatarApp", method = RequestMethod.POST)
    public CommonResult avatar(@RequestParam MultipartFile image, HttpServletRequest request) {
        // isEmpty is true when no file content was sent, and the request is rejected before
        // anything is written to disk.
        if (image.isEmpty()) {
            return CommonResult.error("文件为空，请重新上传");
        }
        // The upload does not touch the user record. The client gets the URL and can send it to
        // /avatar to save it.
        String imageUrl = UploadUtils.upload(image, path, url);

        Map<String, String> map = new HashMap<>();
        // The URL is returned under the key "url" in a map, not as a bare string.
        map.put("url",imageUrl);
        return CommonResult.success(map);
    }
}
