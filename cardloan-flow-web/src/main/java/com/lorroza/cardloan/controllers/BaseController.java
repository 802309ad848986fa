/*
 * Base class that gives controllers the current request, configured base URLs, a retry limit and
 * the request-logging service. Subclasses build full endpoint URLs by appending an API path to one
 * of three configured bases.
 */
package com.lorroza.cardloan.controllers;

import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.service.ReqRespService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class BaseController {
    private static final Logger log = LoggerFactory.getLogger(BaseController.class);
    /**
     * Spring injects a proxy here, which resolves to the request of the current thread on each
     * call.
     */
    @Autowired
    protected HttpServletRequest request;

    @Value("${api.weijie.url}")
    protected String apiWeiJieUrl;
    @Value("${api.face.url}")
    protected String apiFaceUrl;
    @Value("${api.local.url}")
    protected String localUrl;
    @Value("${api.retry.max}")
    protected int apiRetryMax;

    @Autowired
    protected ReqRespService reqRespService;


    /**
     * This is plain concatenation, so the base and the uri must agree on slashes: a base without a
     * trailing slash needs a uri that starts with one.
     */
    protected String getWeiJieUrl(String uri) {
        return apiWeiJieUrl + uri;
    }

    protected String getLocalUrl(String uri) {
        return localUrl + uri;
    }

    protected String getFaceUrl(String uri) {
        return apiFaceUrl + uri;
    }

    protected String getTimeStamp() {
        String timestamp = request.getParameter("timestamp");
        // The client's "timestamp" parameter is used whenever it is present, even if it is empty;
        // otherwise the current epoch milliseconds are returned as a decimal string.
        return null != timestamp ? timestamp : System.currentTimeMillis() + "";
    }

    protected void logReq(String param, ApiInfoEnum apiInfoEnum) {
        reqRespService.logReq(param, apiInfoEnum);

    }


}
