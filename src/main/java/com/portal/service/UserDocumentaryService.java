package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.common.result.CommonResult;
import com.core.pojo.UserDocumentary;
import com.portal.query.DocumentaryQuery;
import com.portal.query.PageQuery;

/**
 * <p>
 * 用户跟单数据表 服务类
 * </p>
 *
 */
public interface UserDocumentaryService extends IService<UserDocumentary> {

    /**
     * 查询最大跟单人
     * @param query
     * @return
     */
    CommonResult getDocumentaryer(DocumentaryQuery query);

    /**
     * 查询最近策略
     * @param query
     * @return
     */
    CommonResult getHistoricalPosition(DocumentaryQuery query);

    /**
     * 获取当前用户跟随的交易员总数
     * @param page
     * @return
     */
    CommonResult documentaryList(PageQuery page);

    /**
     * 获取当前登陆用户正在跟随的交易员总数
     * @param userId
     * @return
     */
    Integer getDocumentNum(Long userId);

    /**
     * 获取当前登陆用户正在跟随的交易员详情
     * @param userId
     * @return
     */
    CommonResult getDocumentaryDetail(Long userId);

    /**
     * 查询当前跟单交易员
     * @param name 跟单人名称
     * @return
     */
    CommonResult findDocumentor(String name);

    /**
     * 删除跟随的交易员
     * @param parentId
     * @param childId
     * @param stragyId
     * @return
     */
    CommonResult delDocumentary(Long parentId,Long childId,Long stragyId);

    /**
     * Returns a wildcard-typed CommonResult while the other methods here return the raw type.
     * Either way, callers get no compile-time type for the result data.
     */
    CommonResult<?> stragyList(DocumentaryQuery query);
}
