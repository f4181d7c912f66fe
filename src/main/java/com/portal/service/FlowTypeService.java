/*
 * Adds nothing beyond the inherited MyBatis-Plus IService CRUD for FlowType entities.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.FlowType;

public interface FlowTypeService extends IService<FlowType> {
}
