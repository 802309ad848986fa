/*
 * Integration tests of LoanScheduling's jobs in the task module's Spring Boot context, with WeiJie
 * mocked on the shared RestTemplate. Each test seeds order T1 at one status with a NotReady log
 * for one API, runs the job directly, and checks the request sent, the log's final status and the
 * order's new status. The last test shows that a step WeiJie keeps refusing is tried three times
 * and then fails both the log and the order. Rows are deleted after each test, so tests do not see
 * each other's data.
 */
package com.lorroza.cardloan.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.repository.InvokeLogRepository;
import com.lorroza.cardloan.repository.UserOrderRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * The task program's own context on H2, with WeiJie answering through MockRestServiceServer. The
 * tests run the jobs themselves, so the schedule is stopped first.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureTestDatabase
public class LoanSchedulingTest {

    @Autowired
    private LoanScheduling loanScheduling;
    /**
     * Injected only so that the scheduled tasks can be stopped before each test.
     */
    @Autowired
    private ScheduledAnnotationBeanPostProcessor schedule;
    /**
     * The same RestTemplate the jobs use. Binding the mock server to it routes their calls to the
     * expectations.
     */
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private UserOrderRepository orders;
    @Autowired
    private InvokeLogRepository invokeLogs;
    /**
     * The base URL to which each API's uri is appended in the expected requests.
     */
    @Value("${api.weijie.url}")
    private String weijieUrl;

    private MockRestServiceServer weijie;

    /**
     * Lets a test pass job methods that declare checked exceptions, which Runnable would not
     * allow.
     */
    private interface Job {
        void run() throws Exception;
    }

    @Before
    public void stopScheduleAndBindWeiJie() {
        // destroy() cancels the registered scheduled tasks, so a timed run cannot act on the
        // seeded rows during a test.
        schedule.destroy();
        // A new mock server per test replaces the previous test's expectations on the
        // RestTemplate.
        weijie = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @After
    public void clean() {
        // Both tables are emptied so the next test can reuse orderNo T1 without finding old rows.
        invokeLogs.deleteAll();
        orders.deleteAll();
    }

    private InvokeLogEntity prepared(LoanEnum status, ApiInfoEnum api) {
        UserOrderEntity order = new UserOrderEntity();
        order.setOrderNo("T1");
        order.setOrderStatus(status.code);
        orders.save(order);
        InvokeLogEntity log = new InvokeLogEntity();
        log.setOrderNo("T1");
        log.setApiId(api.id);
        // The order's orderId stays "0", so the applyId A1 that the mock checks can only come from
        // this saved request body.
        log.setJsonRequest("{\"userId\":\"U1\",\"applyId\":\"A1\",\"sourceOrderId\":\"T1\"}");
        // NotReady marks the log as waiting for its job. The tests expect the job to move it to
        // Success or Fail.
        log.setStatus(InvokeLogStatusEnum.NotReady.code);
        return invokeLogs.save(log);
    }

    private void movesOneStatusOn(LoanEnum from, ApiInfoEnum api, Job job, LoanEnum to) throws Exception {
        InvokeLogEntity log = prepared(from, api);
        // Exactly one call is expected, to this API's uri and carrying applyId A1. It is answered
        // with status 200 in the body.
        weijie.expect(requestTo(weijieUrl + api.uri)).andExpect(jsonPath("$.applyId").value("A1"))
                .andRespond(withSuccess("{\"status\":200,\"message\":\"成功\"}", MediaType.APPLICATION_JSON));

        job.run();

        // verify fails the test if the expected call was never made.
        weijie.verify();
        // findOne reloads the row from the database, so the status the job wrote is checked, not
        // the test's own copy.
        assertThat(invokeLogs.findOne(log.getId()).getStatus()).isEqualTo(InvokeLogStatusEnum.Success.code);
        assertThat(orders.findByOrderNo("T1").getOrderStatus()).isEqualTo(to.code);
    }

    @Test
    public void saveContactSendsTheContacts() throws Exception {
        // A bound card moves to order_status5 once contacts are saved. The next three tests follow
        // the chain from status 5 to 6, 6 to 7 and 7 to 8.
        movesOneStatusOn(LoanEnum.order_card_bind_success, ApiInfoEnum.WeiJieSaveContact, loanScheduling::SaveContact, LoanEnum.order_status5);
    }

    @Test
    public void saveFaceInfoSendsTheFaceInformation() throws Exception {
        movesOneStatusOn(LoanEnum.order_status5, ApiInfoEnum.WeiJieSaveFaceInfo, loanScheduling::SaveFaceInfo, LoanEnum.order_status6);
    }

    @Test
    public void upDetailedCallListSendsTheCallList() throws Exception {
        movesOneStatusOn(LoanEnum.order_status6, ApiInfoEnum.WeiJieDetailedCallList, loanScheduling::upDetailedCallList, LoanEnum.order_status7);
    }

    @Test
    public void confirmApplyConfirmsTheApply() throws Exception {
        movesOneStatusOn(LoanEnum.order_status7, ApiInfoEnum.WeiJieConfirmApply, loanScheduling::confirmApply, LoanEnum.order_status8);
    }

    @Test
    public void aStepThatFailsThreeRunsFailsTheOrder() throws Exception {
        InvokeLogEntity log = prepared(LoanEnum.order_card_bind_success, ApiInfoEnum.WeiJieSaveContact);
        // WeiJie answers with HTTP 200 but status 400 in the body, so this is a refusal rather
        // than a network error. Exactly three calls are allowed.
        weijie.expect(ExpectedCount.times(3), requestTo(weijieUrl + ApiInfoEnum.WeiJieSaveContact.uri))
                .andRespond(withSuccess("{\"status\":400,\"message\":\"申请不存在\"}", MediaType.APPLICATION_JSON));

        // Four runs against three allowed calls: the fourth must not reach WeiJie, since the log
        // is already Fail after the third attempt.
        for (int run = 0; run < 4; run++) {
            loanScheduling.SaveContact();
        }

        weijie.verify();
        InvokeLogEntity failed = invokeLogs.findOne(log.getId());
        assertThat(failed.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);
        // retry counts each refused attempt and reaches 3 when the step gives up.
        assertThat(failed.getRetry()).isEqualTo(3);
        // A failed step moves the order to order_status11.
        assertThat(orders.findByOrderNo("T1").getOrderStatus()).isEqualTo(LoanEnum.order_status11.code);
    }
}
