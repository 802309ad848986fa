/*
 * Handles the signed and encrypted exchange with the face service, using RSA keys from RsaConfig.
 * Inbound, getBizData checks the signature against the face public key, checks the encrypted key
 * with the local private key, then decrypts the business data into a JSON tree. Outbound,
 * resolveFaceReqMap builds signed parameters and resolveFaceReqEntity wraps them as a form-encoded
 * HTTP body. Responses are copied into a WeijieResp by resolveWeiJieResp, and getWeiJieResp
 * unwraps a JSON reply, throwing on any non-200 status.
 */
package com.lorroza.cardloan.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.constants.ErrorCode;
import com.lorroza.cardloan.dtos.WeijieResp;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.utils.JsonUtil;
import com.lorroza.cardloan.utils.RandomStringUtil;
import com.lorroza.cardloan.utils.RequestParamUtil;
import com.lorroza.cardloan.utils.SignUtils;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class ReqRespService {
    private static final Logger log = LoggerFactory.getLogger(ReqRespService.class);

    public static final String REQ_ATTR_API_NAME = "reqApiName";
    public static final String REQ_ATTR_API_TIME_START = "reqStartTime";

    /**
     * Application id taken from the face.appid property and passed to SignUtils.buildParams on
     * every outbound request.
     */
    @Value("${face.appid}")
    private String faceAppId;

    @Autowired
    private RsaConfig rsaConfig;

    /**
     * The signature is checked before any decryption, so a bad signature ends in SIGN_WRONG
     * without touching the private key. With hasBizData false, a null tree is allowed and returned
     * as null.
     */
    public JsonNode getBizData(boolean hasBizData, HttpServletRequest request, ApiInfoEnum apiInfoEnum) {
        //1.验签
        Map<String, String[]> params = request.getParameterMap();
        // Request parameters become one string per key, the form SignUtils expects.
        Map<String, String> args = RequestParamUtil.buildArgs(params);
         boolean result = SignUtils.verify(rsaConfig.getRsaFacePublicKey(), args);
        if (result) {
            //2.resolve desKey
            boolean rsaCheck = SignUtils.checkRsaKey(rsaConfig.getRsaLocalPrivateKey(), args);
            if (!rsaCheck) {
                // Raised with DES_KEY_NULL when SignUtils.checkRsaKey rejects the arguments.
                throw new ParamException(apiInfoEnum.name, ErrorCode.DES_KEY_NULL, "desKey为空");
            }
            //3.get bizData
            String body = SignUtils.getBizData(rsaConfig.getRsaLocalPrivateKey(), args);

            //check bizData empty or not
            JsonNode bizData = JsonUtil.readTree(body);
            // Only callers passing hasBizData true get BIZ_DATA_NULL for a missing tree.
            if (hasBizData && null == bizData) {
                throw new ParamException(apiInfoEnum.name, ErrorCode.BIZ_DATA_NULL, "业务数据为空");
            }

            if (null != bizData) {
                logReq(bizData.toString(), apiInfoEnum);
            } else {
                // A fixed placeholder is logged when there is no business data, so the request is
                // still recorded.
                logReq("空空空！", apiInfoEnum);
            }

            return bizData;
        } else {
            throw new ParamException(apiInfoEnum.name, ErrorCode.SIGN_WRONG, "签名错误");
        }
    }

    public Map<String, String> resolveFaceReqMap(String bizData) {
        // The "1" value is passed to buildParams as the bizEnc argument, and a new random key is
        // made on each call.
        String bizEnc = "1";
        //生成随机加密字符串
        String randomKey = RandomStringUtil.randomString();
        return SignUtils.buildParams(rsaConfig.getRsaLocalPrivateKey(), rsaConfig.getRsaFacePublicKey(), faceAppId, bizEnc, randomKey, bizData);
    }

    public HttpEntity<MultiValueMap<String, String>> resolveFaceReqEntity(Map<String, String> args) {
        //prepare the requestbody
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // setAll stores each map entry as a single-value list in the form.
        form.setAll(args);

        //build the entity, with body and headers
        return new HttpEntity<>(form, headers);
    }

    /**
     * Mutates and returns the given WeijieResp. Only code, msg and data fields that are present
     * and non-empty overwrite its values, and a body that does not parse leaves it unchanged.
     * Example: {"code":200,"msg":"ok","data":{"a":1}} sets status 200, message "ok" and body
     * {"a":1}.
     */
    public WeijieResp resolveWeiJieResp(WeijieResp weijieResp, ResponseEntity<String> faceResp) {
        Optional<ObjectNode> faceRespObj = Optional.ofNullable(JsonUtil.toObj(ObjectNode.class, faceResp.getBody()));
        if (faceRespObj.isPresent()) {
            JsonNode code = faceRespObj.get().get("code");
            JsonNode message = faceRespObj.get().get("msg");
            JsonNode data = faceRespObj.get().get("data");
            if (!JsonUtil.isNullOrEmptyNode(code)) {
                weijieResp.setStatus(code.asInt());
            }
            if (!JsonUtil.isNullOrEmptyNode(message)) {
                weijieResp.setMessage(message.asText());
            }
            if (!JsonUtil.isNullOrEmptyNode(data)) {
                weijieResp.setBody(data);
            }
        }

        return weijieResp;
    }

    /**
     * A status other than 200 throws a ParamException with the response message. A 200 reply with
     * no body, or a string that does not parse, gives an empty Optional. Example: status 500 with
     * message "busy" throws with "busy".
     */
    public Optional<JsonNode> getWeiJieResp(String weijieResp, ApiInfoEnum apiInfoEnum) {
        WeijieResp resp = JsonUtil.toObj(WeijieResp.class, weijieResp);
        if (null != resp) {
            if (200 != resp.getStatus()) {
                throw new ParamException(apiInfoEnum.name, resp.getMessage());
            } else if (null != resp.getBody()) {
                return Optional.ofNullable(resp.getBody());
            }
        }

        return Optional.empty();
    }

    /**
     * Logs at info level with the API name, so every request can be traced to its API.
     */
    public void logReq(String param, ApiInfoEnum apiInfoEnum) {
        log.info("请求接口参数-【{}】：【{}】", apiInfoEnum.name, param);
    }
}
