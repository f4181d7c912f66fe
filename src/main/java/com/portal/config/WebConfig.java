/*
 * Wires the MVC layer: it registers four interceptors with their path rules, a resolver for
 * controller parameters, and a static mapping for uploaded files. Interceptors run in the order
 * they are added here, login first and locale last. A preHandle returning false stops the later
 * ones from running for that request.
 */
package com.portal.config;

import com.portal.interceptor.ApiInterceptor;
import com.portal.interceptor.CodeInterceptor;
import com.portal.interceptor.LoginHandleInterceptor;
import com.portal.interceptor.LoginUserHandlerMethodArgumentResolver;
import com.portal.resolver.LocaleResolverIntceptor;

import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Value("${upload.path}")
    private String uploadPath;

    @Bean
    public HandlerInterceptor getLoginInterceptor(){
        return new LoginHandleInterceptor();
    }

    @Bean
    public HandlerInterceptor getApiInterceptor(){
        return new ApiInterceptor();
    }

    @Bean
    public CodeInterceptor getCodeInterceptor() {
        return new CodeInterceptor();
    }

    @Bean
    public LoginUserHandlerMethodArgumentResolver getArgumentResolvers(){
        return new LoginUserHandlerMethodArgumentResolver();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // getLoginInterceptor() and the other bean methods return the container's singletons when
        // called here, since this @Configuration class is proxied.
        InterceptorRegistration registration = registry.addInterceptor(getLoginInterceptor());
        // Every /api path goes through the login interceptor except the listed ones, which are
        // reachable without it. Opening a new endpoint means adding it to this list.
        registration.addPathPatterns("/api/**");
        registration.excludePathPatterns(
                "/api/user-asset/buyCoin",
                "/api/common/sendBack",
                "/api/user/forgetPassword",
                "/api/upload/admin/avatar",
                "/api/common/getAgreement",
                "/api/common/sysVersion",
                "/test/**",
                "/websocket/**",
                "/api/currency/getIndexQuotation"
        );
        InterceptorRegistration apiIntcept = registry.addInterceptor(getApiInterceptor());
        // Only the trading-on and straddle-enable endpoints reach this interceptor, and only after
        // the login interceptor has let them through.
        apiIntcept.addPathPatterns(
                "/api/user-trading-on/**",
                "/api/straddle-strategy/enabled"
        );
        apiIntcept.excludePathPatterns("/api/currency/getIndexQuotation");
        InterceptorRegistration codeIntcept = registry.addInterceptor(getCodeInterceptor());
        codeIntcept.addPathPatterns(
                "/api/user-trading-on/**",
                "/api/currency-mandate/**",
                "/api/user-strategy/**"
        );
        InterceptorRegistration localeIntcept = registry.addInterceptor(getLocaleResolver());
        // This interceptor is added last, so it sees every request the earlier interceptors let
        // pass, except the index quotation endpoint.
        localeIntcept.addPathPatterns("/**");
        localeIntcept.excludePathPatterns("/api/currency/getIndexQuotation");


    }

    /**
     * Uploads stored under upload.path are served at /upload/**, the addresses upload.url hands out.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // With upload.path set to ./files and working directory /app, the location becomes
        // file:/app/files/. The trailing slash makes Spring treat it as a directory.
        registry.addResourceHandler("/upload/**").addResourceLocations("file:" + Paths.get(uploadPath).toAbsolutePath().normalize() + "/");
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Resolvers added here sit after Spring's annotation-based built-in resolvers but before
        // its catch-all ones.
        argumentResolvers.add(getArgumentResolvers());
    }

    /**
     * 获取国际化配置
     */
    @Bean
    public LocaleResolverIntceptor getLocaleResolver() {
        return new LocaleResolverIntceptor();
    }
}
