/*
 * Exercises the web program's flow endpoints through MockMvc. Each test queues WeiJie or Face
 * answers on the mock server, calls a local endpoint with a Face-signed form (call) or a raw JSON
 * body (push), and then checks the reply, the stored rows and what reached the mock server. Queued
 * answers are consumed in the order they were queued. So the weijie and faceSink calls must follow
 * the order of the local calls that use them, and remote.verify() fails if any queued answer went
 * unused.
 */
package com.lorroza.cardloan.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.repository.ApiInfoRepository;
import com.lorroza.cardloan.utils.JsonUtil;
import com.lorroza.cardloan.utils.SignUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

public class FlowControllerTest extends WebTestBase {

    /**
     * Pre-loan bizData with cardType left as %s, to be filled with "1" or "2". The variants below
     * are made by plain string replacement, so F1, CMB and the registPhone pair must stay spelled
     * exactly as here.
     */
    private static final String PRE_LOAN = "{\"orderNo\":\"F1\",\"bankCard\":\"4111111111111111\",\"openBank\":\"CMB\","
            + "\"userName\":\"张三\",\"cardType\":\"%s\",\"mobile\":\"13800138000\",\"registPhone\":\"13800138000\","
            + "\"idNumber\":\"11010119900307123X\",\"clientType\":\"Android\",\"smsCode\":\"123456\"}";

    @Autowired
    private ApiInfoRepository apiInfoRepository;

    @Test
    public void startsWithOneApiRowPerEnumConstant() throws Exception {
        // One api_info row per ApiInfoEnum constant is expected; the base's clean() does not empty
        // that table.
        assertThat(apiInfoRepository.count()).isEqualTo(ApiInfoEnum.values().length);
        assertThat(apiInfoRepository.findByBelongAndUri((byte) 2, ApiInfoEnum.FaceIdCard.uri).getId()).isEqualTo(ApiInfoEnum.FaceIdCard.id);
        mockMvc.perform(get("/")).andExpect(content().string("hello world"));
    }

    @Test
    public void admittanceGivesWeiJiesBodyAndRefusesOnAReason() throws Exception {
        String bizData = "{\"phone\":\"13800138000\",\"idCardNumber\":\"11010119900307123X\",\"imei\":\"860\",\"clientType\":\"IOS\"}";
        // Two answers for the same uri, used in turn by the two calls below. The first also
        // requires clientType IOS to go out lower-cased as ios; the second returns a reason, which
        // the local call must turn into code 400.
        weijie(ApiInfoEnum.WeiJieCheckUser.uri, "{\"level\":\"A\"}", jsonPath("$.clientType").value("ios"));
        weijie(ApiInfoEnum.WeiJieCheckUser.uri, "{\"reason\":\"黑名单\"}");

        JsonNode admitted = call(ApiInfoEnum.LocalCheckUser.uri, bizData);
        JsonNode refused = call(ApiInfoEnum.LocalCheckUser.uri, bizData);

        assertThat(admitted.get("code").asInt()).isEqualTo(200);
        assertThat(admitted.path("data").path("level").asText()).isEqualTo("A");
        assertThat(refused.get("code").asInt()).isEqualTo(400);
        assertThat(refused.get("msg").asText()).isEqualTo("准入失败");
        remote.verify();
    }

    @Test
    public void findPlatformBankGivesWeiJiesBankList() throws Exception {
        weijie(ApiInfoEnum.WeiJieFindPlatformBank.uri, "{\"bankList\":[{\"bankCode\":\"01020000\"}]}");

        JsonNode reply = call(ApiInfoEnum.LocalFindPlatformBank.uri, "{}");

        assertThat(reply.path("data").path("bankList").get(0).path("bankCode").asText()).isEqualTo("01020000");
    }

    @Test
    public void preLoanSavesTheUserAndOrderOfWeiJiesApplyAndChecksTheCard() throws Exception {
        // cardType "1" must reach WeiJie as CREDIT, and openBank CMB as bankCode 03080000.
        // WeiJie's applyId A9 then becomes the order's orderId, and its userId U9 keys the saved
        // user.
        weijie(ApiInfoEnum.WeiJiePreLoan.uri, "{\"userId\":\"U9\",\"applyId\":\"A9\",\"payChannelId\":\"P9\",\"remainTime\":60,\"bindStatus\":2}",
                jsonPath("$.cardType").value("CREDIT"), jsonPath("$.bankCode").value("03080000"));

        JsonNode reply = call(ApiInfoEnum.LocalPreLoan.uri, String.format(PRE_LOAN, "1"));

        assertThat(reply.path("data").path("bindStatus").asInt()).isEqualTo(2);
        assertThat(orders.findByOrderNo("F1").getOrderId()).isEqualTo("A9");
        assertThat(orders.findByOrderNo("F1").getOrderStatus()).isEqualTo(LoanEnum.order_init.code);
        assertThat(users.findByUserId("U9").getIdCard()).isEqualTo("11010119900307123X");

        // No WeiJie answer is queued for these three, and each must be refused with its own code:
        // a deposit card (type 2) on the new order F2, an unknown openBank, and a missing
        // registPhone.
        String depositFirst = String.format(PRE_LOAN, "2").replace("F1", "F2");
        assertThat(call(ApiInfoEnum.LocalPreLoan.uri, depositFirst).get("code").asInt()).isEqualTo(400030);
        String unknownBank = String.format(PRE_LOAN, "1").replace("CMB", "XYZ");
        assertThat(call(ApiInfoEnum.LocalPreLoan.uri, unknownBank).get("code").asInt()).isEqualTo(400026);
        String noRegistPhone = String.format(PRE_LOAN, "1").replace("\"registPhone\":\"13800138000\",", "");
        assertThat(call(ApiInfoEnum.LocalPreLoan.uri, noRegistPhone).get("code").asInt()).isEqualTo(400028);
        remote.verify();
    }

    @Test
    public void addBoundCardMovesTheOrderThroughBothCards() throws Exception {
        order("F1", LoanEnum.order_init);
        // The seeded order carries orderId A1, so the request must send applyId A1, and smsCode
        // 123456 comes from PRE_LOAN. The second answer requires cardType 2 to go out as DEBIT.
        weijie(ApiInfoEnum.WeiJieAddBoundCard.uri, "{\"bindStatus\":5}", jsonPath("$.applyId").value("A1"), jsonPath("$.smsCode").value("123456"));
        weijie(ApiInfoEnum.WeiJieAddBoundCard.uri, "{\"bindStatus\":5}", jsonPath("$.cardType").value("DEBIT"));

        // The credit card moves F1 from order_init to order_credit_card_binded, and the deposit
        // card then moves it to order_deposit_card_binded.
        call(ApiInfoEnum.LocalAddBoundCard.uri, String.format(PRE_LOAN, "1"));
        assertThat(statusOf("F1")).isEqualTo(LoanEnum.order_credit_card_binded.code);
        JsonNode reply = call(ApiInfoEnum.LocalAddBoundCard.uri, String.format(PRE_LOAN, "2"));
        assertThat(reply.path("data").path("bindStatus").asInt()).isEqualTo(5);
        assertThat(statusOf("F1")).isEqualTo(LoanEnum.order_deposit_card_binded.code);
        remote.verify();
        // All answers are used up by here. Binding the credit card again must still reply
        // bindStatus 5 and must not move the status back.
        reply = call(ApiInfoEnum.LocalAddBoundCard.uri, String.format(PRE_LOAN, "1"));
        assertThat(reply.path("data").path("bindStatus").asInt()).isEqualTo(5);
        assertThat(statusOf("F1")).isEqualTo(LoanEnum.order_deposit_card_binded.code);

        order("F3", LoanEnum.order_init);
        // A fresh mock server on the same RestTemplate starts a new ordered list. A WeiJie body
        // with errorMsg and no bindStatus must then give code 411 for F3.
        bindRemote();
        weijie(ApiInfoEnum.WeiJieAddBoundCard.uri, "{\"errorMsg\":\"?\"}");
        assertThat(call(ApiInfoEnum.LocalAddBoundCard.uri, String.format(PRE_LOAN, "1").replace("F1", "F3")).get("code").asInt()).isEqualTo(411);
    }

    @Test
    public void findLoanResultHidesTheUserIdAndAnswersARefusedOrderItself() throws Exception {
        // Only F1 (order_status8) gets a WeiJie answer. F2 (order_status11) must be answered
        // without one, with conclusion 2 and its own orderNo, and WeiJie's userId must not reach
        // the reply.
        order("F1", LoanEnum.order_status8);
        order("F2", LoanEnum.order_status11);
        weijie(ApiInfoEnum.WeiJieFindLoanResult.uri, "{\"userId\":\"U1\",\"orderNo\":\"F1\",\"conclusion\":\"1\"}");

        JsonNode result = call(ApiInfoEnum.LocalFindLoanResult.uri, "{\"orderNo\":\"F1\"}");
        JsonNode refused = call(ApiInfoEnum.LocalFindLoanResult.uri, "{\"orderNo\":\"F2\"}");

        assertThat(result.path("data").path("conclusion").asText()).isEqualTo("1");
        assertThat(result.path("data").has("userId")).isFalse();
        assertThat(refused.path("data").path("conclusion").asText()).isEqualTo("2");
        assertThat(refused.path("data").path("orderNo").asText()).isEqualTo("F2");
        remote.verify();
    }

    @Test
    public void orderStatusAndOrderRecordsGiveWeiJiesAnswer() throws Exception {
        order("F1", LoanEnum.order_status8);
        // Both WeiJie requests are filled from the seeded order: applyId A1 for the status and
        // userId U1 for the records. WeiJie's status comes back renamed orderStatus.
        weijie(ApiInfoEnum.WeiJieFindOrderStatus.uri, "{\"status\":\"loaned\",\"updateTime\":\"t1\"}", jsonPath("$.applyId").value("A1"));
        weijie(ApiInfoEnum.WeiJieFindOrderRecords.uri, "{\"records\":[{\"period\":1}]}", jsonPath("$.userId").value("U1"));

        JsonNode status = call(ApiInfoEnum.LocalFindOrderStatus.uri, "{\"orderNo\":\"F1\"}");
        JsonNode records = call(ApiInfoEnum.LocalFindOrderRecords.uri, "{\"orderNo\":\"F1\"}");

        assertThat(status.path("data").path("orderStatus").asText()).isEqualTo("loaned");
        assertThat(status.path("data").path("updateTime").asText()).isEqualTo("t1");
        assertThat(records.path("data").path("records").get(0).path("period").asInt()).isEqualTo(1);
        remote.verify();
    }

    @Test
    public void pushesReachFaceSignedAndEncrypted() throws Exception {
        order("F1", LoanEnum.order_status8);
        // The maps stay empty until the matching push reaches Face, so they are read only after
        // the pushes. The pushes run in the order the sinks were queued.
        Map<String, String> approval = faceSink(ApiInfoEnum.FacePushLoanResult.uri, "{\"code\":200,\"msg\":\"成功\"}");
        Map<String, String> status = faceSink(ApiInfoEnum.FacePushOrderStatus.uri, "{\"code\":201,\"msg\":\"重复推送\"}");
        Map<String, String> records = faceSink(ApiInfoEnum.FacePushOrderRecords.uri, "{\"code\":200,\"msg\":\"成功\"}");

        JsonNode approvalReply = push(ApiInfoEnum.LocalPushLoanResult.uri, "{\"userId\":\"U1\",\"orderNo\":\"F1\",\"conclusion\":\"1\"}");
        JsonNode statusReply = push(ApiInfoEnum.LocalPushOrderStatus.uri, "{\"orderNo\":\"F1\",\"status\":\"loaned\",\"updateTime\":\"t1\"}");
        push(ApiInfoEnum.LocalPushOrderRecords.uri, "{\"orderNo\":\"F1\",\"records\":[{\"period\":1}]}");

        remote.verify();
        assertThat(approvalReply.get("status").asInt()).isEqualTo(200);
        assertThat(statusReply.get("status").asInt()).isEqualTo(201);
        assertThat(statusReply.get("message").asText()).isEqualTo("重复推送");
        // Face must be able to check the signature and decrypt the biz data. The approval it got
        // has no userId, and the status push arrives with orderStatus instead of status.
        JsonNode approvalData = faceBizData(approval);
        assertThat(approvalData.path("conclusion").asText()).isEqualTo("1");
        assertThat(approvalData.has("userId")).isFalse();
        assertThat(faceBizData(status).path("orderStatus").asText()).isEqualTo("loaned");
        assertThat(faceBizData(records).path("records").get(0).path("period").asInt()).isEqualTo(1);
        // No sink is queued for this push: an order number without a row must be refused with
        // 400022.
        assertThat(push(ApiInfoEnum.LocalPushOrderStatus.uri, "{\"orderNo\":\"X\",\"status\":\"1\",\"updateTime\":\"t\"}").get("code").asInt()).isEqualTo(400022);
    }

    @Test
    public void sharedErrorPaths() throws Exception {
        // Altering timestamp after signing must make the request fail with 400001.
        Map<String, String> changed = signedAsFace("{}");
        changed.put("timestamp", "1");
        assertThat(post(ApiInfoEnum.LocalFindPlatformBank.uri, changed).get("code").asInt()).isEqualTo(400001);

        // A WeiJie envelope with status 500 must pass its message back as msg. The next answer
        // throws IOException, as a refused connection would. That must give code 410 and a Fail
        // invoke log for the bank-list api that holds the exception text.
        remote.expect(requestTo(weijieUrl + ApiInfoEnum.WeiJieFindPlatformBank.uri))
                .andRespond(withSuccess("{\"status\":500,\"message\":\"渠道关闭\"}", MediaType.APPLICATION_JSON));
        remote.expect(requestTo(weijieUrl + ApiInfoEnum.WeiJieFindPlatformBank.uri)).andRespond(request -> {
            throw new IOException("Connection refused");
        });

        JsonNode closed = call(ApiInfoEnum.LocalFindPlatformBank.uri, "{}");
        assertThat(closed.get("msg").asText()).isEqualTo("渠道关闭");
        JsonNode unreachable = call(ApiInfoEnum.LocalFindPlatformBank.uri, "{}");
        assertThat(unreachable.get("code").asInt()).isEqualTo(410);
        assertThat(StreamSupport.stream(invokeLogs.findAll().spliterator(), false)
                .filter(log -> log.getApiId() == ApiInfoEnum.WeiJieFindPlatformBank.id && log.getStatus() == InvokeLogStatusEnum.Fail.code)
                .anyMatch(log -> log.getMsg().contains("Connection refused"))).isTrue();
    }

    /**
     * Face's sink answers with reply; the form it receives is put in the map returned.
     */
    private Map<String, String> faceSink(String uri, String reply) {
        // The map is filled inside the request matcher, so it is empty until the program posts to
        // this uri. Callers keep the reference and read it afterwards.
        Map<String, String> form = new HashMap<>();
        remote.expect(requestTo(faceUrl + uri)).andExpect(request -> {
            // The mock server hands matchers MockClientHttpRequest objects. The body is split into
            // name=value pairs on &, using limit 2 so values that contain = (such as base64) stay
            // whole, and each value is then URL-decoded as UTF-8.
            for (String pair : ((MockClientHttpRequest) request).getBodyAsString().split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }).andRespond(withSuccess(reply, MediaType.APPLICATION_JSON));
        return form;
    }

    private JsonNode faceBizData(Map<String, String> form) {
        // Checks the web program's signature with its public key and decrypts the biz data with
        // Face's private key, as Face would.
        assertThat(SignUtils.verify(rsaConfig.getRsaLocalPublicKey(), form)).isTrue();
        return JsonUtil.readTree(SignUtils.getBizData(rsaConfig.getRsaFacePrivateKey(), form));
    }

    private JsonNode push(String uri, String body) throws Exception {
        // The push endpoints take a JSON body, not the signed form that call sends.
        return reply(MockMvcRequestBuilders.post(uri).contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
