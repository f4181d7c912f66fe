package com.portal.log;

import com.common.utils.JsonUtils;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect // 定义一个切面
public class LogAspect {

    private static Logger log = LoggerFactory.getLogger(LogAspect.class);

    /** A password or code, as a parameter name or as a field of a form's toString. */
    private static final Pattern SECRET = Pattern.compile("(?i)(\\w*(?:password|code)=)[^,)]*");
    
    /**
     * Runs before every method of any class in a com.*.controller package; StringUtils.join prints
     * null arguments as empty text between the ":" separators. Passwords and codes show as "***".
     */
    @Before("within(com.*.controller.*)")
    public void before(JoinPoint point){
        // 获取请求参数
        Object[] args = point.getArgs();
        // 获取方法签名
        MethodSignature signature = (MethodSignature) point.getSignature();
        // 获取方法
        Method method = signature.getMethod();
        Object[] shown = args.clone();
        String[] names = signature.getParameterNames();
        for (int i = 0; names != null && i < shown.length; i++) {
            if (SECRET.matcher(names[i] + "=").matches()) shown[i] = "***";
        }
        //打印日志 方法名和参数
        log.info("{}.{}\n请求参数:{}", method.getDeclaringClass().getName(),
                method.getName(), SECRET.matcher(StringUtils.join(shown,":")).replaceAll("$1***"));
    }

    /**
     * Runs only after a normal return, so a thrown exception is never logged here; the whole
     * return value is serialized to JSON.
     */
    @AfterReturning(value = "within(com.*.controller.*)", returning = "obj")
    public void afterReturning(JoinPoint point, Object obj){
        // 获取方法签名
        MethodSignature signature = (MethodSignature) point.getSignature();
        // 获取执行的方法
        Method method = signature.getMethod();
        log.info("{}.{}\n返回数据:{}", method.getDeclaringClass().getName(),
                method.getName(), JsonUtils.objectToJson(obj));
    }
}
