/*
 * Generic MyBatis-Plus service for Bourse rows with no extra methods.
 */
package com.portal.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Bourse;

public interface BourseService extends IService<Bourse> {
}
