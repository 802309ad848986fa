/*
 * Spring tests of ReqRespService.getBizData, with only the service and RsaConfig in the context
 * and keys loaded from test PEM files. Requests are signed with SignUtils as Face would sign them
 * and fed in as a mock POST. A good request yields its bizData as JSON, and each broken one must
 * raise ParamException with its own code.
 */
package com.lorroza.cardloan.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.utils.RandomStringUtil;
import com.lorroza.cardloan.utils.SignUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {ReqRespService.class, RsaConfig.class})
@TestPropertySource(properties = {
        "rsa.local.private=classpath:/rsa/local_private.pem", "rsa.local.public=classpath:/rsa/local_public.pem",
        "rsa.face.private=classpath:/rsa/face_private.pem", "rsa.face.public=classpath:/rsa/face_public.pem",
        "face.appid=face"})
public class ReqRespServiceTest {

    @Autowired
    private ReqRespService reqRespService;

    @Autowired
    private RsaConfig rsaConfig;

    private Map<String, String> signedAsFace(String receiverPublicKey, String bizData) {
        // Signs with Face's private key, encrypts for the given receiver key, and uses a fresh
        // random DESede key on each call.
        return SignUtils.buildParams(rsaConfig.getRsaFacePrivateKey(), receiverPublicKey, "face", "1",
                RandomStringUtil.randomString(), bizData);
    }

    private JsonNode getBizData(Map<String, String> args) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/order/init");
        request.addParameters(args);
        return reqRespService.getBizData(true, request, ApiInfoEnum.LocalLoanInit);
    }

    private int errorCode(Map<String, String> args) {
        // The throwable is cast directly, so a call that throws nothing gives null here and the
        // test fails with NullPointerException.
        return ((ParamException) catchThrowable(() -> getBizData(args))).getCode();
    }

    @Test
    public void givesBackTheBizDataOfARequestSignedAsFaceSignsIt() {
        JsonNode bizData = getBizData(signedAsFace(rsaConfig.getRsaLocalPublicKey(), "{\"orderNo\":\"A1\"}"));

        assertThat(bizData.get("orderNo").asText()).isEqualTo("A1");
    }

    @Test
    public void refusesAChangedFieldAMissingKeyAndAnEmptyBizData() {
        Map<String, String> changed = signedAsFace(rsaConfig.getRsaLocalPublicKey(), "{\"orderNo\":\"A1\"}");
        // Changing a field after signing makes the signature check fail, which yields 400001.
        changed.put("appId", "other");
        assertThat(errorCode(changed)).isEqualTo(400001);

        // desKey encrypted for another key does not open with the local private key
        assertThat(errorCode(signedAsFace(rsaConfig.getRsaFacePublicKey(), "{\"orderNo\":\"A1\"}"))).isEqualTo(400003);

        // Encrypting "" still produces a non-empty ciphertext, so the signature and key checks
        // pass. The empty plaintext after decryption is what yields 400002.
        assertThat(errorCode(signedAsFace(rsaConfig.getRsaLocalPublicKey(), ""))).isEqualTo(400002);
    }
}
