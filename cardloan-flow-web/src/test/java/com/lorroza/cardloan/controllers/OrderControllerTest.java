/*
 * Covers the order endpoints on top of WebTestBase: loan init with the shared example request,
 * repayment trial and loan confirmation, and the agreement lookup. Init is checked through the
 * rows it leaves, since its WeiJie steps show up as NotReady invoke logs and no WeiJie answer is
 * queued for it.
 */
package com.lorroza.cardloan.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.cardloan.dtos.Contact;
import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.enums.AgreementsEnum;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.utils.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.Test;
import org.springframework.http.MediaType;

public class OrderControllerTest extends WebTestBase {

    /**
     * The README's example order, CL0001.
     */
    private static String initRequest() throws Exception {
        // The path is read relative to the working directory, so the test expects to run from the
        // cardloan-flow-web module, one level below stubs.
        return new String(Files.readAllBytes(Paths.get("../stubs/requests/init.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void initPreparesTheFourWeiJieStepsWithTheFaceImages() throws Exception {
        // Init needs the order with both cards bound. The only outside answer is Face's three
        // id-card images, and the reply must leave the order at order_card_bind_success.
        order("CL0001", LoanEnum.order_deposit_card_binded);
        remote.expect(requestTo(faceUrl + ApiInfoEnum.FaceIdCard.uri)).andRespond(withSuccess(
                "{\"code\":200,\"msg\":\"成功\",\"data\":{\"frontImage\":\"RlJPTlQ=\",\"backImage\":\"QkFDSw==\",\"envImage\":\"RU5W\"}}",
                MediaType.APPLICATION_JSON));

        JsonNode reply = call(ApiInfoEnum.LocalLoanInit.uri, initRequest());

        remote.verify();
        assertThat(reply.get("code").asInt()).isEqualTo(200);
        assertThat(statusOf("CL0001")).isEqualTo(LoanEnum.order_card_bind_success.code);
        List<InvokeLogEntity> logs = StreamSupport.stream(invokeLogs.findAll().spliterator(), false).collect(Collectors.toList());
        // Six invoke logs in all, four of them NotReady: the WeiJie steps prepared but not yet
        // run.
        assertThat(logs).hasSize(6);
        assertThat(logs.stream().filter(log -> log.getStatus() == InvokeLogStatusEnum.NotReady.code).count()).isEqualTo(4);
        // The stored contact request is rebuilt from its NotReady log. The front photo comes from
        // Face's frontImage, the hold photo from envImage, and applyId A1 from the seeded order.
        Contact contact = JsonUtil.toObj(Contact.class, invokeLogs.findByOrderNoAndApiIdAndStatus("CL0001",
                ApiInfoEnum.WeiJieSaveContact.id, InvokeLogStatusEnum.NotReady.code).getJsonRequest());
        assertThat(contact.getFrontalPhotoBase64()).isEqualTo("RlJPTlQ=");
        assertThat(contact.getHoldPhotoIdBase64()).isEqualTo("RU5W");
        assertThat(contact.getApplyId()).isEqualTo("A1");
        assertThat(contact.getContactRelation()).isEqualTo("parent");
    }

    @Test
    public void initRefusesAnOrderNotBoundAndFailsOneWithAMissingField() throws Exception {
        order("CL0001", LoanEnum.order_credit_card_binded);
        // With only the credit card bound, init is refused with 400027.
        assertThat(call(ApiInfoEnum.LocalLoanInit.uri, initRequest()).get("code").asInt()).isEqualTo(400027);

        // The first row is removed so that a second CL0001 row is not saved next to it.
        orders.deleteAll();
        order("CL0001", LoanEnum.order_deposit_card_binded);
        // Renaming userMobile to mobile leaves the request without that field. The reply is not
        // checked; only that the order ends in order_status11.
        call(ApiInfoEnum.LocalLoanInit.uri, initRequest().replace("\"userMobile\"", "\"mobile\""));
        assertThat(statusOf("CL0001")).isEqualTo(LoanEnum.order_status11.code);
    }

    @Test
    public void repaymentTrialAndConfirmLoanSendTheirOwnFieldNames() throws Exception {
        order("F1", LoanEnum.order_status8);
        // Local period and loanAmount must reach WeiJie as term and amount for the trial. For the
        // confirmation they must go as loanTerm and loanAmount, together with applyId A1.
        weijie(ApiInfoEnum.WeiJieRepaymentTrial.uri, "{\"totalInterest\":\"175.00\"}",
                jsonPath("$.term").value("6"), jsonPath("$.amount").value("5000"));
        weijie(ApiInfoEnum.WeiJieConfirmLoan.uri, "{\"totalAmount\":\"5175.00\"}",
                jsonPath("$.loanTerm").value("6"), jsonPath("$.loanAmount").value("5000"), jsonPath("$.applyId").value("A1"));
        String loan = "{\"orderNo\":\"F1\",\"period\":\"6\",\"loanAmount\":\"5000\"}";

        JsonNode trial = call(ApiInfoEnum.LocalRepaymentTrial.uri, loan);
        JsonNode confirmed = call(ApiInfoEnum.LocalConfirmLoan.uri, loan);

        remote.verify();
        assertThat(trial.path("data").path("totalInterest").asText()).isEqualTo("175.00");
        assertThat(confirmed.path("data").path("totalAmount").asText()).isEqualTo("5175.00");
        // No answer is queued, and a confirmation without loanAmount must be refused with 400023.
        assertThat(call(ApiInfoEnum.LocalConfirmLoan.uri, "{\"orderNo\":\"F1\",\"period\":\"6\"}").get("code").asInt()).isEqualTo(400023);
    }

    @Test
    public void findLoanAgreementsGivesTheUrlOfAPageAndPosition() throws Exception {
        String uri = ApiInfoEnum.LocalFindLoanAgreements.uri;

        // Page 2, position 1 maps to the register agreement's url. The unmapped position 9 gives
        // an empty url, and a missing contractPos gives 400029.
        assertThat(call(uri, "{\"contractPage\":\"2\",\"contractPos\":\"1\"}").path("data").path("contractUrl").asText())
                .isEqualTo(AgreementsEnum.REGISTER_AGREEMENTS.getContractReturnUrl());
        assertThat(call(uri, "{\"contractPage\":\"2\",\"contractPos\":\"9\"}").path("data").path("contractUrl").asText()).isEmpty();
        assertThat(call(uri, "{\"contractPage\":\"2\"}").get("code").asInt()).isEqualTo(400029);
    }
}
