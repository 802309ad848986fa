/*
 * Turns exceptions from outbound HTTP calls into status and message values on invoke log entities.
 * handleJobException only records text and never throws. The WeiJie and Face handlers mark the
 * local log and the remote-call log, then always throw: a ParamException for HTTP status errors, a
 * WeijieException or FaceException for I/O errors, or the original exception otherwise. The two
 * handlers differ only in the JSON key read for the remote message ("message" versus "msg") and
 * the exception type thrown. Entities are changed in place and nothing here saves them.
 */
package com.lorroza.cardloan.service;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.exceptions.FaceException;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.exceptions.WeijieException;
import com.lorroza.cardloan.utils.JsonUtil;

import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

@Service
public class ExceptionService {
    /**
     * Records the error body and message on the job log but leaves its status unchanged and does
     * not throw, although the signature allows it.
     */
    public void handleJobException(Exception e, InvokeLogEntity jobInvoke) throws Exception {
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException) e;
            String msg = null;
            String errorBody = exception.getResponseBodyAsString();
            // The null check that follows also covers a null result from JsonUtil.toObj, falling
            // back to the exception's own message.
            ObjectNode errorObj = JsonUtil.toObj(ObjectNode.class, errorBody);
            // Example: a body of {"message":"bad id"} gives msg "bad id"; a body without that key
            // gives the HttpStatusCodeException message.
            if (null != errorObj && null != errorObj.get("message")) {
                msg = errorObj.get("message").asText();
            } else {
                msg = exception.getMessage();
            }
            // The raw error body is stored even when it is not JSON.
            jobInvoke.setJsonResponse(errorBody);
            jobInvoke.setMsg(msg);
        } else {
            jobInvoke.setMsg(e.getMessage());
        }
    }

    public void handleWeiJieException(Exception e, ApiInfoEnum apiInfoEnum, InvokeLogEntity localInvoke, InvokeLogEntity otherInvoke) throws Exception {
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException) e;
            String msg = null;
            String errorBody = exception.getResponseBodyAsString();
            ObjectNode errorObj = JsonUtil.toObj(ObjectNode.class, errorBody);
            if (null != errorObj && null != errorObj.get("message")) {
                msg = errorObj.get("message").asText();
            } else {
                msg = exception.getMessage();
            }
            // The local log gets a fixed failure text, while the remote-call log gets the remote
            // body and message.
            localInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            localInvoke.setMsg("失败");
            otherInvoke.setJsonResponse(errorBody);
            otherInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            otherInvoke.setMsg(msg);
            throw new ParamException(apiInfoEnum.name, msg);
        } else if (e instanceof ResourceAccessException) {
            localInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            localInvoke.setMsg(e.getMessage());
            // For APIs flagged needRetry, the remote-call log is left as Processing instead of
            // Fail.
            if (apiInfoEnum.needRetry) {
                otherInvoke.setStatus(InvokeLogStatusEnum.Processing.code);
            } else {
                otherInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            }
            otherInvoke.setMsg(e.getMessage());
            throw new WeijieException("系统异常", apiInfoEnum.name);
        } else {
            handleOtherException(localInvoke, otherInvoke, e);
        }
    }

    public void handleFaceException(Exception e, ApiInfoEnum apiInfoEnum, InvokeLogEntity localInvoke, InvokeLogEntity otherInvoke) throws Exception {
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException) e;
            String msg = null;
            String errorBody = exception.getResponseBodyAsString();
            ObjectNode errorObj = JsonUtil.toObj(ObjectNode.class, errorBody);
            // The Face API carries its error text under "msg", not "message" as in the WeiJie
            // handler.
            if (null != errorObj && null != errorObj.get("msg")) {
                msg = errorObj.get("msg").asText();
            } else {
                msg = exception.getMessage();
            }
            localInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            localInvoke.setMsg("失败");
            otherInvoke.setJsonResponse(errorBody);
            otherInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            otherInvoke.setMsg(msg);
            throw new ParamException(apiInfoEnum.name, msg);
        } else if (e instanceof ResourceAccessException) {
            localInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            localInvoke.setMsg(e.getMessage());
            if (apiInfoEnum.needRetry) {
                otherInvoke.setStatus(InvokeLogStatusEnum.Processing.code);
            } else {
                otherInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
            }
            otherInvoke.setMsg(e.getMessage());
            throw new FaceException("系统异常", apiInfoEnum.name);
        } else {
            handleOtherException(localInvoke, otherInvoke,e);
        }
    }

    /**
     * Marks both logs Fail and rethrows the exception unchanged, so callers see the original type.
     */
    private void handleOtherException(InvokeLogEntity localInvoke, InvokeLogEntity otherInvoke, Exception e) throws Exception{
        localInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
        localInvoke.setMsg("失败");
        otherInvoke.setStatus(InvokeLogStatusEnum.Fail.code);
        otherInvoke.setMsg(e.getMessage());
        //不做匹配，继续向上抛
        throw e;
    }
}
