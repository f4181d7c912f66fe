/*
 * MyBatis-Plus service for CodeType rows, plus a pageList method returning a list.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.CodeType;

import java.util.List;

public interface CodeTypeService extends IService<CodeType> {

    List<CodeType> pageList();
}
