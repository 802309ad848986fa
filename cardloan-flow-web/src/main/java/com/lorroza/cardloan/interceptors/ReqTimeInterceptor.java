/*
 * Times each request and gives it a readable name. preHandle looks up the URI among the Local
 * ApiInfoEnum entries and falls back to the raw URI when no entry matches. It stores that name and
 * the start time as request attributes, and postHandle logs the elapsed milliseconds under the
 * name. The response-body advice in the application class reads the same "reqApiName" attribute.
 */
package com.lorroza.cardloan.interceptors;

import com.lorroza.cardloan.enums.ApiInfoEnum;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class ReqTimeInterceptor implements HandlerInterceptor {
    private static Logger logger = LoggerFactory.getLogger(ReqTimeInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String apiName = request.getRequestURI();
        Optional<ApiInfoEnum> apiInfoEnum = ApiInfoEnum.findByBelongAndUri(ApiInfoEnum.Belong.Local, apiName);
        // The time is stored as a boxed Long, which postHandle casts back to long.
        request.setAttribute("reqStartTime", System.currentTimeMillis());
        request.setAttribute("reqApiName", apiInfoEnum.isPresent() ? apiInfoEnum.get().name : apiName);
        // Returning true lets every request continue to its handler.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        // Spring calls postHandle only when the handler returns without throwing, so requests that
        // fail are not timed here.
        long reqStartTime = (long) request.getAttribute("reqStartTime");
        String reqApiName = request.getAttribute("reqApiName").toString();
        logger.info("请求接口耗时-【{}】：【{}ms】", reqApiName, System.currentTimeMillis() - reqStartTime);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }
}
