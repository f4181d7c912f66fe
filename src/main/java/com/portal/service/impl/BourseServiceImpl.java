/*
 * Bourse service exposing only the generic MyBatis-Plus CRUD methods inherited through
 * ServiceImpl.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.BourseMapper;
import com.core.pojo.Bourse;
import com.portal.service.BourseService;

import org.springframework.stereotype.Service;

@Service
public class BourseServiceImpl extends ServiceImpl<BourseMapper, Bourse> implements BourseService {

}
