package com.portal.service;

import com.common.result.CommonResult;
import com.core.pojo.User;
import com.portal.query.PageQuery;

import java.util.List;

/**
 * <p>
 * 团队 服务类
 * </p>
 *
 */
public interface TeamService {

    /**
     * 获得注册人信息
     * @param userId
     * @return
     */
    CommonResult getReferrer(Long userId);

    /**
     * 获得团队信息
     * @param userId
     * @return
     */
    CommonResult getGroup(Long userId);

    /**
     * 获取团队列表
     * @param userId 用户id
     * @param query 分页数据
     * @return
     */
    CommonResult getUserList(Long userId, PageQuery query);

    /**
     * The first generation of users is passed in by the caller. isActive is a boxed Boolean, so a
     * null argument still compiles.
     */
    List<Long> getGroupList(List<Long> ids, List<User> userList, Boolean isActive);


    /**
     * Returns a boxed Integer, so unboxing a null result would throw NullPointerException.
     */
    Integer referrerNum(Long userId);
}
