/*
 * Looks up the version row for the given device type and returns its properties copied into a
 * VersionResponse.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.VersionMapper;
import com.core.pojo.Version;
import com.core.query.QueryLambda;
import com.core.response.VersionResponse;
import com.portal.service.VersionService;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class VersionServiceImpl extends ServiceImpl<VersionMapper, Version> implements VersionService {


    @Override
    public VersionResponse sysVersion(Integer deviceType) {
        VersionResponse versionResponse= new VersionResponse();

        LambdaQueryWrapper<Version> versionLambdaQueryWrapper = QueryLambda.getLambda();
        versionLambdaQueryWrapper.eq(Version::getDeviceType,deviceType);
        // MyBatis-Plus getOne(wrapper) throws if more than one row matches and returns null if
        // none does.
        Version version = this.getOne(versionLambdaQueryWrapper);

        // Spring copies properties with matching names; a null version makes this throw
        // IllegalArgumentException.
        BeanUtils.copyProperties(version,versionResponse);
        return versionResponse;
    }
}
