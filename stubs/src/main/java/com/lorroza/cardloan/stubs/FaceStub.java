/*
 * Answers the signed /v1 calls the web program makes: signed() checks the signature and the key
 * with the shared RSA keys, decrypts bizData and hands it to the handler. Identity-card images are
 * read as Base64 from imagesDir/<orderNo>, and pushes to the sink paths are only logged. POST
 * /face/call signs and encrypts its body, posts it to localUrl plus uri, and passes back the
 * reply's status and body. Failures in the signed handlers come back with codes 400 to 404 inside
 * the body.
 */
package com.lorroza.cardloan.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.service.ReqRespService;
import com.lorroza.cardloan.utils.JsonUtil;
import com.lorroza.cardloan.utils.RandomStringUtil;
import com.lorroza.cardloan.utils.RequestParamUtil;
import com.lorroza.cardloan.utils.SignUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for Face, the traffic platform, which cannot be had here. It serves the signed /v1/...
 * paths that the web program calls, and signs requests as Face does for the web program's API
 * (POST /face/call?uri=...). Replies are HTTP 200 with a code and msg of their own.
 */
@RestController
public class FaceStub {
    private static final Logger log = LoggerFactory.getLogger(FaceStub.class);

    @Autowired
    private RsaConfig rsaConfig;

    @Autowired
    private ReqRespService reqRespService;

    @Value("${face.appid}")
    private String faceAppId;

    @Value("${api.local.url}")
    private String localUrl;

    @Value("${face.images.dir}")
    private String imagesDir;

    private final RestTemplate restTemplate = new RestTemplate();

    @PostMapping("/v1/sources/idcard-images")
    public Map<String, Object> idCardImages(HttpServletRequest request) {
        return signed(request, bizData -> {
            Path dir = Paths.get(imagesDir, bizData.path("orderNo").asText(""));
            Map<String, Object> data = new LinkedHashMap<>();
            try {
                data.put("frontImage", base64(dir.resolve("front.jpg")));
                data.put("backImage", base64(dir.resolve("back.jpg")));
                data.put("envImage", base64(dir.resolve("env.jpg")));
            } catch (IOException e) {
                return reply(404, "该订单没有身份证照片", "");
            }
            return reply(200, "成功", data);
        });
    }

    @PostMapping({"/v1/sinks/order-approvals", "/v1/sinks/order-statuses", "/v1/sinks/repayments"})
    public Map<String, Object> sink(HttpServletRequest request) {
        return signed(request, bizData -> {
            if (JsonUtil.isNullOrEmptyNode(bizData.get("orderNo"))) {
                return reply(400, "订单编号不能为空", "");
            }
            log.info("Face收到推送【{}】：{}", request.getRequestURI(), bizData);
            return reply(200, "成功", "");
        });
    }

    /**
     * Signs and encrypts bizData as Face does and posts it to the web program; answers its reply.
     */
    @PostMapping("/face/call")
    public ResponseEntity<String> call(@RequestParam String uri, @RequestBody JsonNode bizData) {
        Map<String, String> args = SignUtils.buildParams(rsaConfig.getRsaFacePrivateKey(), rsaConfig.getRsaLocalPublicKey(),
                faceAppId, "1", RandomStringUtil.randomString(), bizData.toString());
        ResponseEntity<String> reply;
        try {
            reply = restTemplate.postForEntity(localUrl + uri, reqRespService.resolveFaceReqEntity(args), String.class);
        } catch (HttpStatusCodeException e) {
            reply = ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
        }
        return ResponseEntity.status(reply.getStatusCode()).contentType(MediaType.APPLICATION_JSON_UTF8).body(reply.getBody());
    }

    private Map<String, Object> signed(HttpServletRequest request, Function<JsonNode, Map<String, Object>> handler) {
        Map<String, String> args = RequestParamUtil.buildArgs(request.getParameterMap());
        if (!SignUtils.verify(rsaConfig.getRsaLocalPublicKey(), args)) {
            return reply(401, "签名错误", "");
        }
        if (!SignUtils.checkRsaKey(rsaConfig.getRsaFacePrivateKey(), args)) {
            return reply(402, "desKey有误", "");
        }
        JsonNode bizData = JsonUtil.readTree(SignUtils.getBizData(rsaConfig.getRsaFacePrivateKey(), args));
        return null == bizData ? reply(403, "业务数据为空", "") : handler.apply(bizData);
    }

    private static String base64(Path file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }
}
