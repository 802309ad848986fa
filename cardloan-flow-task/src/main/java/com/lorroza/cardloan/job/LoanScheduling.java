/*
 * Drives each loan order through four remote calls in a fixed order, one scheduled job per step,
 * all on the same three-minute cron. Each job loads up to 50 orders in one status, finds that
 * order's NotReady invoke log for its API, deserializes the JSON request stored in the log and
 * posts it to the external API. A reply whose status field reads "200" marks the log Success and
 * moves the order to the status the next job reads: card-bound to 5, 5 to 6, 6 to 7, 7 to 8. Other
 * replies and exceptions add one to the log's retry count, and at three the log is set to Fail and
 * the order to status 11. The order status is the only handoff between jobs, and the log and order
 * are saved together after every attempt.
 */
package com.lorroza.cardloan.job;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.dtos.ConfirmApply;
import com.lorroza.cardloan.dtos.Contact;
import com.lorroza.cardloan.dtos.DetailedCall;
import com.lorroza.cardloan.dtos.FaceInfo;
import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.repository.InvokeLogRepository;
import com.lorroza.cardloan.service.ExceptionService;
import com.lorroza.cardloan.service.OrderService;
import com.lorroza.cardloan.utils.JsonUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.client.RestTemplate;

import static com.lorroza.cardloan.enums.LoanEnum.*;

@Configuration
@EnableScheduling
public class LoanScheduling {
    private static final Logger log = LoggerFactory.getLogger(LoanScheduling.class);
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private OrderService orderService;

    @Autowired
    private ExceptionService exceptionService;

    @Autowired
    private InvokeLogRepository invokeLogRepository;

    /**
     * Base URL of the external API; getWeiJieUrl appends each endpoint's uri to it by plain
     * concatenation, so any separating slash must come from one of the two values.
     */
    @Value("${api.weijie.url}")
    protected String apiWeiJieUrl;

    /**
     * cron 表达式 每三分钟执行一次
     */
    private static final String cron = "0 0/3 * * * ?";

    /**
     * 任务1：调微捷保存联系人
     * @throws Exception
     */
    @Scheduled(cron = cron)
    public void SaveContact() throws Exception {
        // First step of the chain: only orders in order_card_bind_success are picked, and success
        // moves them to order_status5, the status SaveFaceInfo reads.
        log.info("保存联系人Job");
        // Only the first page of 50 orders is read per run; the rest wait for later runs, three
        // minutes apart.
        List<UserOrderEntity> userOrderEntities = orderService.findByOrderStatus(order_card_bind_success.code, new PageRequest(0, 50));
        for (UserOrderEntity userOrderEntity : userOrderEntities) {
            log.info("订单状态:" + userOrderEntity.toString());
            // Only a log still in NotReady is returned, so once an order's contact log is marked
            // Success or Fail it is no longer picked up here.
            InvokeLogEntity invokeLogEntity = orderService.findByOrderNoAndApiIdAndStatus(userOrderEntity.getOrderNo(), ApiInfoEnum.WeiJieSaveContact.id, InvokeLogStatusEnum.NotReady.code);
            /**
             * 为null不管 大于3次失败不管
             */
            if (invokeLogEntity == null || !(invokeLogEntity.getRetry() < 4)){
                // Orders without a NotReady contact log, or whose log has a retry count of 4 or
                // more, keep their status and are checked again on every run.
                continue;
            }
            // Parsing happens before the try block, so an exception thrown here is not counted as
            // a retry and leaves the loop, ending this run for the remaining orders.
            Contact contact = JsonUtil.toObj(Contact.class, invokeLogEntity.getJsonRequest());
            log.info("联系人姓名：" + contact.getContactName());
            log.info("联系人实体转换成功");
            try {
                log.info("request kadai save contact");
                // Posts the contact as the request body and reads the reply body as a plain
                // String, so it is parsed into a JSON tree by hand below.
                String weiJieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieSaveContact.uri), contact, String.class);
                log.info("响应：" + weiJieResp);
                ObjectNode objectNode = JsonUtil.toObj(ObjectNode.class, weiJieResp);
                log.info("response:" + objectNode.toString());
                // The response is stored whatever it reports, so the log always holds the latest
                // reply.
                invokeLogEntity.setJsonResponse(objectNode.toString());
                // Success is decided by the reply's own status field, compared as text with "200",
                // not by the HTTP status; if the field is missing, get returns null, and the
                // resulting exception is handled by the catch below as a failed attempt.
                if (objectNode.get("status").asText().equals("200")) {
                    log.info("保存联系人成功=======");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Success.code);
                    invokeLogEntity.setMsg(InvokeLogStatusEnum.Success.desc);
                    // Advancing the order is what hands it to SaveFaceInfo on its next run.
                    userOrderEntity.setOrderStatus(order_status5.code);
                } else {
                    log.info("失败+1");
                    // A non-200 reply leaves both statuses unchanged, so the same log is picked up
                    // again on the next run.
                    invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                }
            } catch (Exception e) {
                log.info("异常+1");
                // Transport errors and unparsable replies are counted the same way as a non-200
                // reply.
                invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                exceptionService.handleJobException(e, invokeLogEntity);
            } finally {
                // Example: for a log that starts at retry 0, the third failed attempt brings it to
                // 3; the log becomes Fail and the order moves to order_status11, so neither is
                // selected again. Success never raises the count, so this check cannot undo a
                // success.
                if (invokeLogEntity.getRetry() == 3) {
                    log.info("保存联系人失败三次 不再重试");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Fail.code);
                    userOrderEntity.setOrderStatus(order_status11.code);
                }
                // Runs on every path, success or failure, persisting the log and the order in a
                // single call.
                orderService.saveLoanFlowInvokeLog(invokeLogEntity, userOrderEntity);
            }
        }
    }


    /**
     * 任务二: 保存Face信息
     * @throws Exception
     */
    @Scheduled(cron = cron)
    public void SaveFaceInfo() throws Exception {
        // Second step, with the same attempt, retry and cutoff handling as SaveContact, for orders
        // at order_status5; success moves them to order_status6.
        log.info("保存face信息Job");
        List<UserOrderEntity> userOrderEntities = orderService.findByOrderStatus(
                order_status5.code, new PageRequest(0, 50));
        for (UserOrderEntity userOrderEntity : userOrderEntities) {
            log.info("订单状态:" + userOrderEntity.toString());
            // The log is looked up by ApiInfoEnum's face-info id, so each step has its own log and
            // retry count per order.
            InvokeLogEntity invokeLogEntity = orderService.findByOrderNoAndApiIdAndStatus(userOrderEntity.getOrderNo(), ApiInfoEnum.WeiJieSaveFaceInfo.id, InvokeLogStatusEnum.NotReady.code);
            /**
             * 为null不管
             */
            if (invokeLogEntity == null || !(invokeLogEntity.getRetry() < 4)) {
                continue;
            }
            log.info(invokeLogEntity.getJsonRequest());
            // Like the contact step, this parse is outside the try block, so an exception here is
            // not counted as a retry.
            FaceInfo faceInfo = JsonUtil.toObj(FaceInfo.class, invokeLogEntity.getJsonRequest());
            try {
                String weiJieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieSaveFaceInfo.uri), faceInfo, String.class);
                ObjectNode objectNode = JsonUtil.toObj(ObjectNode.class, weiJieResp);
                invokeLogEntity.setJsonResponse(objectNode.toString());
                if (objectNode.get("status").asText().equals("200")) {
                    log.info("保存face信息成功=======");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Success.code);
                    invokeLogEntity.setMsg(InvokeLogStatusEnum.Success.desc);
                    // order_status6 is the status upDetailedCallList selects on its next run.
                    userOrderEntity.setOrderStatus(order_status6.code);
                } else {
                    log.info("失败+1");
                    invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                }
            } catch (Exception e) {
                log.info("异常+1");
                invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                exceptionService.handleJobException(e, invokeLogEntity);
            } finally {
                // The cutoff of three failures and the failure status order_status11 are the same
                // as in the other steps.
                if (invokeLogEntity.getRetry() == 3) {
                    log.info("保存Face结果失败三次 不再重试");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Fail.code);
                    userOrderEntity.setOrderStatus(order_status11.code);
                }
                orderService.saveLoanFlowInvokeLog(invokeLogEntity, userOrderEntity);
            }
        }
    }

    /**
     * 任务三: 上传通话详单
     * @throws Exception
     */
    @Scheduled(cron = cron)
    public void upDetailedCallList() throws Exception {
        // Third step: orders at order_status6 are processed, and success moves them to
        // order_status7 for confirmApply.
        log.info("上传通话详单Job");
        List<UserOrderEntity> userOrderEntities = orderService.findByOrderStatus(order_status6.code, new PageRequest(0, 50));
        for (UserOrderEntity userOrderEntity : userOrderEntities) {
            log.info("订单状态:" + userOrderEntity.toString());
            InvokeLogEntity invokeLogEntity = orderService.findByOrderNoAndApiIdAndStatus(userOrderEntity.getOrderNo(), ApiInfoEnum.WeiJieDetailedCallList.id, InvokeLogStatusEnum.NotReady.code);
            /**
             * 为null不管
             */
            if (invokeLogEntity == null || !(invokeLogEntity.getRetry() < 4)) {
                continue;
            }
            log.info(invokeLogEntity.getJsonRequest());
            DetailedCall detailedCall = JsonUtil.toObj(DetailedCall.class, invokeLogEntity.getJsonRequest());
            // This logs the parsed request entity, which runs before any remote call is made.
            log.info("通话详单实体：" + detailedCall.toString());

            try {
                String weiJieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieDetailedCallList.uri), detailedCall, String.class);
                // The raw reply is logged before it is parsed, so it is recorded even if parsing
                // fails.
                log.info("响应：" + weiJieResp);
                ObjectNode objectNode = JsonUtil.toObj(ObjectNode.class, weiJieResp);
                invokeLogEntity.setJsonResponse(objectNode.toString());
                if (objectNode.get("status").asText().equals("200")) {
                    log.info("上传通话详单成功=======");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Success.code);
                    invokeLogEntity.setMsg(InvokeLogStatusEnum.Success.desc);
                    // order_status7 is the status confirmApply selects.
                    userOrderEntity.setOrderStatus(order_status7.code);
                } else {
                    log.info("失败+1");
                    invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                }
            } catch (Exception e) {
                log.info("异常+1");
                invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                exceptionService.handleJobException(e, invokeLogEntity);
            } finally {
                if (invokeLogEntity.getRetry() == 3) {
                    log.info("上传通话详单失败三次 不再重试");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Fail.code);
                    userOrderEntity.setOrderStatus(order_status11.code);
                }
                orderService.saveLoanFlowInvokeLog(invokeLogEntity, userOrderEntity);
            }
        }
    }

    /**
     *任务四：下单确认
     * @throws Exception
     */
    @Scheduled(cron = cron)
    public void confirmApply() throws Exception{
        // Last step of the chain: orders at order_status7 whose confirm-apply log succeeds reach
        // order_status8, which none of these jobs select.
        log.info("下单确认Job");
        List<UserOrderEntity> userOrderEntities = orderService.findByOrderStatus(order_status7.code, new PageRequest(0, 50));
        for (UserOrderEntity userOrderEntity : userOrderEntities) {
            log.info("订单状态:" + userOrderEntity.toString());
            InvokeLogEntity invokeLogEntity = orderService.findByOrderNoAndApiIdAndStatus(userOrderEntity.getOrderNo(), ApiInfoEnum.WeiJieConfirmApply.id, InvokeLogStatusEnum.NotReady.code);
            /**
             * 为null不管
             */
            if (invokeLogEntity == null || !(invokeLogEntity.getRetry() < 4)){
                continue;
            }
            log.info(invokeLogEntity.getJsonRequest());
            // As in the other steps, this parse is outside the try block.
            ConfirmApply confirmApply = JsonUtil.toObj(ConfirmApply.class, invokeLogEntity.getJsonRequest());
            try{
                String weiJieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieConfirmApply.uri), confirmApply, String.class);
                ObjectNode objectNode = JsonUtil.toObj(ObjectNode.class, weiJieResp);
                invokeLogEntity.setJsonResponse(objectNode.toString());
                if (objectNode.get("status").asText().equals("200")){
                    log.info("下单确认成功=");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Success.code);
                    invokeLogEntity.setMsg(InvokeLogStatusEnum.Success.desc);
                    userOrderEntity.setOrderStatus(order_status8.code);
                } else {
                    // This branch handles a non-200 reply, not an exception; it only raises the
                    // retry count.
                    log.info("下单确认异常+1");
                    invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                }
            } catch (Exception e){
                log.info("异常+1");
                invokeLogEntity.setRetry(invokeLogEntity.getRetry() + 1);
                exceptionService.handleJobException(e, invokeLogEntity);
            } finally {
                // After three failed confirmations the order moves to order_status11, the same
                // failure status every step uses.
                if (invokeLogEntity.getRetry() == 3) {
                    log.info("下单失败三次 不再重试");
                    invokeLogEntity.setStatus(InvokeLogStatusEnum.Fail.code);
                    userOrderEntity.setOrderStatus(order_status11.code);
                }
                // Saved on every path, so a retry count raised in this attempt is kept for the
                // next run.
                orderService.saveLoanFlowInvokeLog(invokeLogEntity, userOrderEntity);
            }
        }
    }

    /**
     * Joins the configured base URL with an endpoint uri from ApiInfoEnum; all four jobs build
     * their request URL this way.
     */
    protected String getWeiJieUrl(String uri) {
            return apiWeiJieUrl + uri;
        }

    void retry(){
        List<InvokeLogEntity> toBeRetry = invokeLogRepository.findByStatus(InvokeLogStatusEnum.Processing.code).stream().filter(invokeLogEntity -> {
            if (ApiInfoEnum.valueOf(invokeLogEntity.getApiId()).get().needRetry){
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());

    }

}
