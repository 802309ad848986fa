/*
 * Shared set-up for the controller tests. Each test gets a fresh MockRestServiceServer on the
 * program's RestTemplate before it runs, and the invoke-log, order and user tables are emptied
 * after it. Helpers sign bizData as Face, post it as a form through MockMvc and parse the JSON
 * reply. Others queue WeiJie answers in its status/message/body envelope and seed orders with
 * fixed ids that the tests match on.
 */
package com.lorroza.cardloan.controllers;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.repository.InvokeLogRepository;
import com.lorroza.cardloan.repository.UserOrderRepository;
import com.lorroza.cardloan.repository.UserRepository;
import com.lorroza.cardloan.utils.JsonUtil;
import com.lorroza.cardloan.utils.RandomStringUtil;
import com.lorroza.cardloan.utils.SignUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.RequestMatcher;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.client.RestTemplate;

/**
 * The web program's own context on H2; WeiJie and Face answer through MockRestServiceServer, and
 * requests are signed as Face signs them.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
public abstract class WebTestBase {

    @Autowired
    protected MockMvc mockMvc;
    /**
     * This must be the bean the program sends its outside calls through, or the mock server would
     * see none of them.
     */
    @Autowired
    protected RestTemplate restTemplate;
    @Autowired
    protected RsaConfig rsaConfig;
    @Autowired
    protected UserOrderRepository orders;
    @Autowired
    protected UserRepository users;
    @Autowired
    protected InvokeLogRepository invokeLogs;
    @Value("${api.weijie.url}")
    protected String weijieUrl;
    @Value("${api.face.url}")
    protected String faceUrl;

    protected MockRestServiceServer remote;

    @Before
    public void bindRemote() {
        // bindTo replaces the template's request factory. Expectations are ordered and each
        // matches one request by default, so a test that needs a clean list can call this again.
        remote = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @After
    public void clean() {
        // api_info is not cleared here.
        invokeLogs.deleteAll();
        orders.deleteAll();
        users.deleteAll();
    }

    protected Map<String, String> signedAsFace(String bizData) {
        // A new random string goes into each call, so two calls with the same bizData still
        // differ.
        return SignUtils.buildParams(rsaConfig.getRsaFacePrivateKey(), rsaConfig.getRsaLocalPublicKey(), "cardloan", "1",
                RandomStringUtil.randomString(), bizData);
    }

    protected JsonNode call(String uri, String bizData) throws Exception {
        return post(uri, signedAsFace(bizData));
    }

    protected JsonNode post(String uri, Map<String, String> form) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(uri).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Each form entry becomes a request parameter of the url-encoded POST.
        form.forEach((name, value) -> request.param(name, value));
        return reply(request);
    }

    protected JsonNode reply(MockHttpServletRequestBuilder request) throws Exception {
        // The HTTP status is not checked; whatever body comes back is parsed, so error codes are
        // read from the JSON.
        return JsonUtil.readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * WeiJie answers the next call to uri with status 200 and this body.
     */
    protected void weijie(String uri, String body, RequestMatcher... matchers) {
        ResponseActions expect = remote.expect(requestTo(weijieUrl + uri)).andExpect(method(HttpMethod.POST));
        for (RequestMatcher matcher : matchers) {
            expect.andExpect(matcher);
        }
        // body is pasted in as raw JSON text, so it must itself be a valid JSON value.
        expect.andRespond(withSuccess("{\"status\":200,\"message\":\"成功\",\"body\":" + body + "}", MediaType.APPLICATION_JSON));
    }

    protected UserOrderEntity order(String orderNo, LoanEnum status) {
        UserOrderEntity order = new UserOrderEntity();
        order.setOrderNo(orderNo);
        // The fixed applyId A1, user U1 and pay channel P1 are what the tests' request matchers
        // expect.
        order.setOrderId("A1");
        order.setUserId("U1");
        order.setPayChannelId("P1");
        order.setOrderStatus(status.code);
        return orders.save(order);
    }

    protected int statusOf(String orderNo) {
        return orders.findByOrderNo(orderNo).getOrderStatus();
    }
}
