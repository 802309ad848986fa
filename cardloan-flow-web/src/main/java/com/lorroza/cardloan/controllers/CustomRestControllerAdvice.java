/*
 * Turns exceptions thrown by controllers into a FaceResp body sent with HTTP 200, so callers must
 * read the error from the body's code rather than from the HTTP status. The three custom exception
 * types supply their own code, message and name. Spring picks the most specific matching handler,
 * so the Exception handler applies only when none of the three matches.
 */
package com.lorroza.cardloan.controllers;

import com.lorroza.cardloan.dtos.FaceResp;
import com.lorroza.cardloan.exceptions.FaceException;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.exceptions.WeijieException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 自定义异常适配
 */
@RestControllerAdvice
public class CustomRestControllerAdvice {
    private static final Logger log = LoggerFactory.getLogger(CustomRestControllerAdvice.class);
    @ExceptionHandler(ParamException.class)
    @ResponseStatus(HttpStatus.OK)
    FaceResp paramException(ParamException e){
        // This handler logs no stack trace, while the Weijie and Face handlers pass the exception
        // so that its trace is logged.
        log.error("请求接口异常-【{}】：【{}】", e.getName(), e.getMessage());
        // The third argument is an empty string in place of data.
        return new FaceResp(e.getCode(),e.getMessage(),"");
    }

    @ExceptionHandler(WeijieException.class)
    @ResponseStatus(HttpStatus.OK)
    FaceResp weijieException(WeijieException e){
        log.error("请求接口异常-【{}】：【{}】",e.getName(), e.getMessage(), e);
        return new FaceResp(e.getCode(),e.getMessage(),"");
    }

    @ExceptionHandler(FaceException.class)
    @ResponseStatus(HttpStatus.OK)
    FaceResp faceException(FaceException e){
        log.error("请求接口异常-【{}】：【{}】", e.getName(), e.getMessage(), e);
        return new FaceResp(e.getCode(), e.getMessage(), "");
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.OK)
    FaceResp exception(Exception e){
        log.error("服务器异常", e);
        // The client gets code 500 and a fixed message, so the cause appears only in the log.
        return new FaceResp(500, "服务器异常", "");
    }
}
