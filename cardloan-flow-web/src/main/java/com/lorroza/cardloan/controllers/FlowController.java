/*
 * Bridges two remote services for a card-loan flow: endpoints under /api/xdjl read a request body,
 * check it, call the service behind getWeiJieUrl and wrap its answer in a FaceResp, while
 * endpoints under /flow/user take pushes from that service and forward them to the service behind
 * getFaceUrl, replying with a WeijieResp. Each call builds two InvokeLogEntity records, one for
 * the inbound call and one for the outbound call, fills in their responses and statuses inside a
 * try block, and passes any exception to ExceptionService. A finally block then saves both records
 * through FlowService, so every call that reaches the remote step leaves a log entry, whether it
 * succeeds or fails. Card binding is a two-step sequence: preLoan stores the upstream userId,
 * applyId and payChannelId on the order, and addBoundCard and the later query endpoints read them
 * back from the order.
 */
package com.lorroza.cardloan.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.constants.ErrorCode;
import com.lorroza.cardloan.dtos.FaceResp;
import com.lorroza.cardloan.dtos.WeijieResp;
import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.BankCodeEnum;
import com.lorroza.cardloan.enums.BindStatusEnum;
import com.lorroza.cardloan.enums.CardEnumType;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.exceptions.WeijieException;
import com.lorroza.cardloan.service.ExceptionService;
import com.lorroza.cardloan.service.FlowService;
import com.lorroza.cardloan.utils.JsonUtil;
import com.lorroza.cardloan.utils.TimeUtil;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 流程接口
 */
@RestController
public class FlowController extends BaseController {

    /**
     * SLF4J logger for this controller; it is used only to note repeated bindings and the state
     * branch in findLoanResult.
     */
    private static final Logger log = LoggerFactory.getLogger(FlowController.class);
    /**
     * Looks up orders by orderNo and saves users, orders and the paired invoke logs.
     */
    @Autowired
    private FlowService flowService;
    /**
     * One client carries the outbound HTTP calls in both directions: postForObject to the
     * getWeiJieUrl service and postForEntity to the getFaceUrl service.
     */
    @Autowired
    private RestTemplate restTemplate;
    /**
     * Receives every exception from a remote step together with both log records. This lets it
     * fill the records in before the finally block saves them.
     */
    @Autowired
    private ExceptionService exceptionService;

    /**
     * Admission check. It sends identity number, phone, device id and client type upstream and
     * returns the upstream data as it comes back. The FaceResp code is set to 400 only when that
     * data holds a non-empty "reason".
     */
    @PostMapping("/api/xdjl/user/v1.0/admittance")
    ResponseEntity<?> checkUser() throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalCheckUser;

        // reqRespService and request are not declared in this class and come from the superclass.
        // Reading a field with get returns Java null when the field is absent, and
        // JsonUtil.isNullOrEmptyNode treats that case as missing.
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);
        // 校验参数
        final JsonNode phone = bizData.get("phone");
        final JsonNode idCardNumber = bizData.get("idCardNumber");
        final JsonNode imei = bizData.get("imei");
        final JsonNode clientType = bizData.get("clientType");

        // The checks run in this order: id card, then phone, then imei. The first missing field
        // decides the error code. clientType is never required here.
        if (JsonUtil.isNullOrEmptyNode(idCardNumber)) {
            throw new ParamException(thisApi.name, ErrorCode.ID_CARD_NULL, "身份证号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(phone)) {
            throw new ParamException(thisApi.name, ErrorCode.MOBILE_NULL, "手机号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(imei)) {
            throw new ParamException(thisApi.name, ErrorCode.IMEI_NULL, "设备号不能为空");
        }
        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        // The upstream uses different keys from the inbound body: idCardNumber is sent as
        // identityNo.
        weijieReq.put("identityNo", idCardNumber.asText());
        weijieReq.put("phone", phone.asText());
        // An absent clientType is sent as an empty string; any other value is lowercased, so
        // "ANDROID" becomes "android". The null test covers only an absent field, not a JSON null,
        // whose asText is the text "null".
        weijieReq.put("clientType", null != clientType ? clientType.asText().toLowerCase() : "");
        weijieReq.put("imei", imei.asText());
        weijieReq.put("timestamp", getTimeStamp());

        // faceInvoke logs the inbound call with the raw bizData. weijieInvoke logs the outbound
        // call with the serialized map that is actually posted.
        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setJsonRequest(bizData.toString());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieCheckUser.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));

        // faceResp starts out in its success state. Only the try block below changes it, adding
        // data and, on an admission failure, the 400 code.
        final FaceResp faceResp = FaceResp.buildSuccess();

        try {
            // The upstream body comes back as a String. If getWeiJieResp yields an empty Optional,
            // the raw string is passed through as data instead of parsed JSON.
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieCheckUser.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieCheckUser);
            // 返回结果
            faceResp.setData(optional.isPresent() ? optional.get() : weijieResp);

            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);

            // A non-empty "reason" in the parsed upstream data marks a rejection. The upstream
            // data stays in the response, and only the code and message change.
            if(optional.isPresent()){
                final JsonNode reason = optional.get().get("reason");
                if (!JsonUtil.isNullOrEmptyNode(reason)) {
                    faceResp.setCode(400);
                    faceResp.setMsg("准入失败");
                }
            }

        } catch (Exception e) {
            // Exceptions from the call or from parsing go to handleWeiJieException along with both
            // log records. The finally block then saves faceInvoke as the main record and
            // weijieInvoke as its single child, whether or not an exception occurred.
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieCheckUser, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }

        // The HTTP status is 200 whenever this line is reached; the outcome travels in the
        // FaceResp code and data.
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Fetches the bank list upstream and returns its data unchanged. Nothing is read from the
     * inbound body.
     */
    @PostMapping("/api/xdjl/intoPiece/v1.0/findPlatformBank")
    ResponseEntity<?> findPlatformBank() throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalFindPlatformBank;
        // The parsed body is discarded, and faceInvoke gets no jsonRequest. Only a timestamp goes
        // upstream.
        reqRespService.getBizData(false, request, thisApi);

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieFindPlatformBank.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));

        final FaceResp faceResp = FaceResp.buildSuccess();

        try {
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieFindPlatformBank.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieFindPlatformBank);
            // 返回结果
            faceResp.setData(optional.isPresent() ? optional.get() : weijieResp);

            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieFindPlatformBank, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }

        return ResponseEntity.ok(faceResp);
    }

    /**
     * First card-binding step. It validates the card details, skips the upstream call when the
     * order already shows this card as bound, and otherwise sends the card upstream. From the
     * reply it stores the user and order, including the upstream ids that addBoundCard and the
     * query endpoints send back later.
     */
    @PostMapping("/api/xdjl/intoPiece/v1.0/preLoan")
    ResponseEntity<?> preLoan() throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalPreLoan;
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);
        // 校验参数
        final JsonNode orderNo = bizData.get("orderNo");
        final JsonNode bankCard = bizData.get("bankCard");
        final JsonNode openBank = bizData.get("openBank");
        final JsonNode userName = bizData.get("userName");
        final JsonNode cardType = bizData.get("cardType");
        final JsonNode mobile = bizData.get("mobile");
        final JsonNode registPhone = bizData.get("registPhone");
        final JsonNode idNumber = bizData.get("idNumber");
        final JsonNode clientType = bizData.get("clientType");

        // Eight fields are required and checked in this order; clientType is optional, as in
        // checkUser.
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(bankCard)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_NULL, "银行卡不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(openBank)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_NAME_NULL, "开户行不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(userName)) {
            throw new ParamException(thisApi.name, ErrorCode.USER_NAME_NULL, "用户姓名不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(cardType)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_TYPE_NULL, "卡片类型不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(mobile)) {
            throw new ParamException(thisApi.name, ErrorCode.MOBILE_NULL, "手机号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(registPhone)) {
            throw new ParamException(thisApi.name, ErrorCode.REGISTER_MOBILE_NULL, "注册手机号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(idNumber)) {
            throw new ParamException(thisApi.name, ErrorCode.ID_CARD_NULL, "身份证号不能为空");
        }

        // openBank must match a face code in BankCodeEnum. The upstream receives that entry's
        // weijieCode, not the inbound text.
        final Optional<BankCodeEnum> bankCodeEnum = BankCodeEnum.ofFaceCode(openBank.asText());
        if (!bankCodeEnum.isPresent()) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_NAME_NOT_SUPPORT, "本平台暂不支持此卡种");
        }

        // cardType must match a CardEnumType code. The upstream gets the value from getValue(),
        // while checkCardBind compares against the code.
        final Optional<CardEnumType> cardEnumType = CardEnumType.ofCode(cardType.asText());
        if (!cardEnumType.isPresent()) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_TYPE_ERROR, "卡片类型有误");
        }

        final FaceResp faceResp = FaceResp.buildSuccess();

        // 检查 是否已绑定信用卡、储蓄卡
        final HashMap<String, Object> resMap = new HashMap<>();
        // dbOrder is null on the first binding for an order. checkCardBind only accepts that for a
        // credit card.
        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        // An order that already counts as bound gets a success reply built from resMap, with no
        // upstream call and no invoke log saved.
        final boolean alreadyBinded = checkCardBind(thisApi, dbOrder, cardType);
        if (alreadyBinded) {
            resMap.put("orderNo", orderNo.asText());
            resMap.put("remainTime", "");
            resMap.put("bindStatus", BindStatusEnum.CardBindedSuccess.code);
            resMap.put("msg", BindStatusEnum.CardBindedSuccess.name);
            faceResp.setData(resMap);
            return ResponseEntity.ok(faceResp);
        }

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        // The upstream keys are sourceOrderId for the order number, bankCode for the mapped code
        // and cardOwer for the user name. Both mobile and registPhone are forwarded.
        weijieReq.put("sourceOrderId", orderNo.asText());
        weijieReq.put("bankCardNo", bankCard.asText());
        weijieReq.put("bankCode", bankCodeEnum.get().weijieCode);
        weijieReq.put("cardOwer", userName.asText());
        weijieReq.put("identityNo", idNumber.asText());
        weijieReq.put("cardType", cardEnumType.get().getValue());
        weijieReq.put("phone", mobile.asText());
        weijieReq.put("registPhone", registPhone.asText());
        weijieReq.put("clientType", null != clientType ? clientType.asText().toLowerCase() : "");
        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setJsonRequest(bizData.toString());
        faceInvoke.setOrderNo(orderNo.asText());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJiePreLoan.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));
        weijieInvoke.setOrderNo(orderNo.asText());

        // The user record takes its phone from registPhone, not mobile, and its id card from
        // idNumber. The userId is added only after a valid upstream reply.
        final UserEntity userEntity = new UserEntity();
        userEntity.setMobilePhone(registPhone.asText());
        userEntity.setIdCard(idNumber.asText());
        final UserOrderEntity userOrderEntity;
        // An existing order is reused, so fields already on it, such as its status, are kept
        // unless a success below overwrites them.
        if (null != dbOrder) {
            userOrderEntity = dbOrder;
        } else {
            userOrderEntity = new UserOrderEntity();
        }
        userOrderEntity.setOrderNo(orderNo.asText());

        try {
            // Whatever the parsed reply, the bindStatus code decides the outcome.
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJiePreLoan.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJiePreLoan);
            if (optional.isPresent()) {
                final JsonNode resNode = optional.get();
                final JsonNode userId = resNode.get("userId");
                final JsonNode applyId = resNode.get("applyId");
                final JsonNode payChannelId = resNode.get("payChannelId");
                final JsonNode remainTime = resNode.get("remainTime");
                final JsonNode bindStatus = resNode.get("bindStatus");
                final JsonNode errorMsg = resNode.get("errorMsg");

                // errorResp is set when bindStatus is missing or unknown, or when needSendMsg
                // arrives without userId, bindStatus, applyId or remainTime. Any other known
                // status goes on without those checks.
                boolean errorResp = false;
                Optional<BindStatusEnum> bindStatusEnum = Optional.empty();
                if (!JsonUtil.isNullOrEmptyNode(bindStatus)) {
                    bindStatusEnum = BindStatusEnum.ofCode(bindStatus.asInt());
                }

                if (bindStatusEnum.isPresent()) {
                    // On a failed binding the upstream errorMsg is returned, or the enum name when
                    // errorMsg is empty. The return inside try still runs the finally block, so
                    // both records are saved without the Success status.
                    if (bindStatusEnum.get() == BindStatusEnum.CardBindedFail) {
                        final String errorMsgStr = JsonUtil.isNullOrEmptyNode(errorMsg) ? BindStatusEnum.CardBindedFail.name : errorMsg.asText();
                        resMap.put("orderNo", orderNo.asText());
                        resMap.put("remainTime", "");
                        resMap.put("bindStatus", BindStatusEnum.CardBindedFail.code);
                        resMap.put("msg", errorMsgStr);
                        faceResp.setData(resMap);

                        weijieInvoke.setJsonResponse(weijieResp);
                        faceInvoke.setJsonResponse(faceResp.toString());
                        return ResponseEntity.ok(faceResp);
                    }
                    // needSendMsg means an SMS code was sent. The ids and remainTime it carries
                    // are what addBoundCard needs to finish the binding.
                    if (bindStatusEnum.get() == BindStatusEnum.needSendMsg) {// 发短信验证码
                        if (JsonUtil.isNullOrEmptyNode(userId) || JsonUtil.isNullOrEmptyNode(bindStatus)
                                || JsonUtil.isNullOrEmptyNode(applyId) || JsonUtil.isNullOrEmptyNode(remainTime)) {
                            errorResp = true;
                        }
                    }
                } else {
                    errorResp = true;
                }
                if (errorResp) {
                    weijieInvoke.setJsonResponse(weijieResp);
                    faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
                    // The throw is caught by this method's own catch, so a malformed reply ends up
                    // in handleWeiJieException like a failed call.
                    throw new WeijieException("蔚捷响应数据格式有误", ApiInfoEnum.WeiJiePreLoan.name);
                }

                // Storing userId, applyId and payChannelId on the order lets later calls read them
                // back from dbOrder. A missing payChannelId is stored as an empty string.
                userEntity.setUserId(userId.asText());
                userOrderEntity.setUserId(userEntity.getUserId());
                userOrderEntity.setOrderId(applyId.asText());
                userOrderEntity.setPayChannelId(null != payChannelId ? payChannelId.asText() : "");

                // The order status moves forward only on an immediate success: CREDIT sets
                // credit-card-bound and any other type sets deposit-card-bound. After needSendMsg
                // the status is left for addBoundCard to update.
                if (bindStatusEnum.get() == BindStatusEnum.CardBindedSuccess) {
                    if (CardEnumType.CREDIT == cardEnumType.get()) {
                        userOrderEntity.setOrderStatus(LoanEnum.order_credit_card_binded.code);
                    } else {// SECURITY
                        userOrderEntity.setOrderStatus(LoanEnum.order_deposit_card_binded.code);
                    }
                }
                // 保存重要信息
                flowService.saveUserAndOrder(userEntity, userOrderEntity);

                resMap.put("orderNo", orderNo.asText());
                resMap.put("remainTime", null != remainTime? remainTime.asText() :"");
                resMap.put("bindStatus", bindStatusEnum.get().code);
                resMap.put("msg", bindStatusEnum.get().name);
            }
            // resMap stays empty only when getWeiJieResp returned nothing. In that case the raw
            // upstream string becomes the data.
            faceResp.setData(resMap.isEmpty() ? weijieResp : resMap);
            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJiePreLoan, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Decides from the stored order status and requested card type whether binding is already
     * done, and throws when a savings card comes before a credit card. Examples: no order with a
     * credit card gives false and the upstream call goes ahead; no order with a savings card
     * throws "bind credit card first"; any card on an order whose status equals
     * order_card_bind_success gives true.
     */
    private boolean checkCardBind(ApiInfoEnum apiInfoEnum, UserOrderEntity dbOrder, JsonNode cardType) {
        if (null != dbOrder) {
            if (dbOrder.getOrderStatus() == LoanEnum.order_card_bind_success.code) {
                return true;
            }

            // A credit card counts as already bound only while the order sits exactly at the
            // credit-card-bound status.
            if (dbOrder.getOrderStatus() == LoanEnum.order_credit_card_binded.code
                    && cardType.asText().equals(CardEnumType.CREDIT.getCode())) {
                return true;
            }
            // For a savings card, an order still at order_init is rejected because its credit card
            // was never bound, and an order already at deposit-card-bound counts as done.
            if (cardType.asText().equals(CardEnumType.SECURITY.getCode())) {
                if (dbOrder.getOrderStatus() == LoanEnum.order_init.code) {
                    throw new ParamException(apiInfoEnum.name, ErrorCode.CREDIT_CARD_NOT_ALREADY_BINDED_WRONG, "请先绑定信用卡");
                } else if (dbOrder.getOrderStatus() == LoanEnum.order_deposit_card_binded.code) {
                    return true;
                }
            }
            // The final test compares status codes numerically, so any status whose code is at
            // least that of order_deposit_card_binded counts as bound, whatever the card type.
            if (dbOrder.getOrderStatus() >= LoanEnum.order_deposit_card_binded.code) {
                return true;
            }
        } else {
            // With no stored order only a credit card may go ahead; a savings card always throws.
            if (cardType.asText().equals(CardEnumType.SECURITY.getCode())) {
                throw new ParamException(apiInfoEnum.name, ErrorCode.CREDIT_CARD_NOT_ALREADY_BINDED_WRONG, "请先绑定信用卡");
            }
        }
        return false;
    }


    /**
     * Second card-binding step. It sends the SMS code together with the ids that preLoan stored on
     * the order, and moves the order status forward when the upstream reports success.
     */
    @PostMapping("/api/xdjl/intoPiece/v1.0/addBoundCard")
    ResponseEntity<?> addBoundCard() throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalAddBoundCard;
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);
        // 校验参数
        final JsonNode orderNo = bizData.get("orderNo");
        final JsonNode bankCard = bizData.get("bankCard");
        final JsonNode openBank = bizData.get("openBank");
        final JsonNode userName = bizData.get("userName");
        final JsonNode cardType = bizData.get("cardType");
        final JsonNode mobile = bizData.get("mobile");
        final JsonNode idNumber = bizData.get("idNumber");
        final JsonNode clientType = bizData.get("clientType");
        final JsonNode smsCode = bizData.get("smsCode");

        // Here clientType and smsCode are required as well, unlike in preLoan.
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(bankCard)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_NULL, "银行卡不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(openBank)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_NAME_NULL, "开户行不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(userName)) {
            throw new ParamException(thisApi.name, ErrorCode.USER_NAME_NULL, "用户姓名不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(cardType)) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_TYPE_NULL, "卡片类型不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(mobile)) {
            throw new ParamException(thisApi.name, ErrorCode.MOBILE_NULL, "手机号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(idNumber)) {
            throw new ParamException(thisApi.name, ErrorCode.ID_CARD_NULL, "身份证号不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(clientType)) {
            throw new ParamException(thisApi.name, ErrorCode.CLIENT_TYPE_NULL, "客户端类型不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(smsCode)) {
            throw new ParamException(thisApi.name, ErrorCode.SMS_VERIFY_CODE_NULL, "短信验证码不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(idNumber)) {
            throw new ParamException(thisApi.name, ErrorCode.ID_CARD_NULL, "身份证号不能为空");
        }

        // The order must already exist, since preLoan created it and stored the upstream ids sent
        // below.
        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_WRONG, "订单编号有误");
        }

        final Optional<BankCodeEnum> bankCodeEnum = BankCodeEnum.ofFaceCode(openBank.asText());
        if (!bankCodeEnum.isPresent()) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_NAME_NOT_SUPPORT, "本平台暂不支持此卡种");
        }

        final Optional<CardEnumType> cardEnumType = CardEnumType.ofCode(cardType.asText());
        if (!cardEnumType.isPresent()) {
            throw new ParamException(thisApi.name, ErrorCode.BANK_CARD_TYPE_ERROR, "卡片类型有误");
        }

        final FaceResp faceResp = FaceResp.buildSuccess();

        // 检查 是否已绑定信用卡、储蓄卡
        final HashMap<String, Object> resMap = new HashMap<>();
        // The same repeat check as in preLoan. A known binding returns success without calling
        // upstream and without saving an invoke log.
        final boolean alreadyBinded = checkCardBind(thisApi, dbOrder, cardType);
        if (alreadyBinded) {
            log.info("订单-【{}】已绑({})卡成功, 避免重复调用", orderNo.asText(), cardEnumType.get().getValue());
            resMap.put("remainTime", "");
            resMap.put("orderNo", orderNo.asText());
            resMap.put("bindStatus", BindStatusEnum.CardBindedSuccess.code);
            resMap.put("msg", BindStatusEnum.CardBindedSuccess.name);
            faceResp.setData(resMap);
            return ResponseEntity.ok(faceResp);
        }

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        // userId, applyId, sourceOrderId and payChannelId come from the stored order, not from the
        // inbound body.
        weijieReq.put("bankCardNo", bankCard.asText());
        weijieReq.put("bankCode", bankCodeEnum.get().weijieCode);
        weijieReq.put("cardOwer", userName.asText());
        weijieReq.put("cardType", cardEnumType.get().getValue());
        weijieReq.put("phone", mobile.asText());
        weijieReq.put("identityNo", idNumber.asText());
        // clientType is required above, so no null guard is needed here.
        weijieReq.put("clientType", clientType.asText().toLowerCase());
        weijieReq.put("smsCode", smsCode.asText());
        weijieReq.put("userId", dbOrder.getUserId());
        weijieReq.put("applyId", dbOrder.getOrderId());
        weijieReq.put("sourceOrderId", dbOrder.getOrderNo());
        weijieReq.put("payChannelId", dbOrder.getPayChannelId());

        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setOrderNo(dbOrder.getOrderNo());
        faceInvoke.setJsonRequest(bizData.toString());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieAddBoundCard.id);
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));

        try {
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieAddBoundCard.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieAddBoundCard);
            if (optional.isPresent()) {
                final JsonNode resNode = optional.get();
                final JsonNode bindStatus = resNode.get("bindStatus");
                final JsonNode errorMsg = resNode.get("errorMsg");
                Optional<BindStatusEnum> bindStatusEnum = Optional.empty();
                boolean errorResp = false;
                // A missing bindStatus and an unrecognized code both count as a malformed reply.
                // The WeijieException is caught by this method's own catch.
                if (JsonUtil.isNullOrEmptyNode(bindStatus)) {
                    errorResp = true;
                } else {
                    bindStatusEnum = BindStatusEnum.ofCode(bindStatus.asInt());
                }

                if (errorResp || !bindStatusEnum.isPresent()) {
                    weijieInvoke.setJsonResponse(weijieResp);
                    faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
                    throw new WeijieException("蔚捷响应数据格式有误", ApiInfoEnum.WeiJieAddBoundCard.name);
                }

                // Only a success changes the order. SECURITY sets deposit-card-bound and any other
                // type sets credit-card-bound, after which saveOrder persists the order.
                if (bindStatusEnum.get() == BindStatusEnum.CardBindedSuccess) {//绑卡成功
                    if (cardType.asText().equals(CardEnumType.SECURITY.getCode())) {
                        dbOrder.setOrderStatus(LoanEnum.order_deposit_card_binded.code);
                    } else {
                        dbOrder.setOrderStatus(LoanEnum.order_credit_card_binded.code);
                    }
                    flowService.saveOrder(dbOrder);
                }
                resMap.put("orderNo", dbOrder.getOrderNo());
                resMap.put("bindStatus", bindStatusEnum.get().code);
                // Unlike preLoan, remainTime is left out of resMap here. The message prefers the
                // upstream errorMsg and falls back to the status name.
                resMap.put("msg", JsonUtil.isNullOrEmptyNode(errorMsg) ? bindStatusEnum.get().name : errorMsg.asText());
            }
            faceResp.setData(resMap.isEmpty() ? weijieResp : resMap);
            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieAddBoundCard, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Loan result query. It refuses orders that are missing or not yet submitted, returns a fixed
     * reply for one order state, and otherwise relays the upstream result with userId taken out.
     */
    @PostMapping("/api/xdjl/intoPiece/v1.0/findLoanResult")
    ResponseEntity<?> findLoanResult() throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalFindLoanResult;
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);
        // 校验参数

        final JsonNode orderNo = bizData.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }


        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_WRONG, "订单编号有误");
        }

        // An orderId of "0" is rejected as not yet submitted. The comparison assumes orderId is
        // non-null.
        if (dbOrder.getOrderId().equals("0")) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NOT_IN_WRONG, "该订单尚未进件");
        }

        //进件失败
        if(dbOrder.getOrderStatus() == LoanEnum.order_status11.code){
            log.info("=================================进件失败");
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

            // A hand-written JSON body is sent with an explicit JSON content type. Only orderNo
            // and refuseTime vary, refuseTime being TimeUtil.format of the current time; every
            // other field is a fixed literal.
            return new ResponseEntity("{\"code\":200,\"msg\":\"成功\",\"data\":{\"amountType\":\"1\",\"approvalAmount\":\"\",\"conclusion\":\"2\",\"decimal\":\"\",\"loanPeriodUnit\":\"MONTH\",\"loanRate\":\"0\",\"loanTerm\":\"3,6,9,12\",\"maxAmount\":\"50000\",\"minAmount\":\"1000\",\"orderNo\":\""+dbOrder.getOrderNo()+"\",\"rangeAmount\":\"100\",\"refuseTime\":\""+ TimeUtil.format(LocalDateTime.now())+"\",\"remark\":\"进件信息有误\",\"termType\":\"1\",\"termUnit\":\"2\"}}", headers, HttpStatus.OK);
        }else {
            log.info("=================================进件中");
        }

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("userId", dbOrder.getUserId());
        weijieReq.put("applyId", dbOrder.getOrderId());
        weijieReq.put("sourceOrderId", dbOrder.getOrderNo());
        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setJsonRequest(bizData.toString());
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieFindLoanResult.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        final FaceResp faceResp = FaceResp.buildSuccess();

        try {
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieFindLoanResult.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieFindLoanResult);
            if (optional.isPresent()) {
                // The cast assumes the parsed data is a JSON object. Any other node makes it
                // throw, and the catch passes that to handleWeiJieException. The upstream userId
                // is removed before the data is returned.
                final ObjectNode objectNode = (ObjectNode) optional.get();
                objectNode.remove("userId");
                faceResp.setData(objectNode);
            } else {
                faceResp.setData(weijieResp);
            }

            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieFindLoanResult, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Receives a loan-result push from the getWeiJieUrl service and forwards the body to the
     * getFaceUrl service. Here weijieInvoke is the inbound record and faceInvoke the outbound one,
     * the reverse of the query endpoints.
     */
    @PostMapping("/flow/user/pushLoanResult")
    ResponseEntity<?> pushLoanResult(@RequestBody ObjectNode weijieBody) throws Exception {
        ApiInfoEnum thisApi = ApiInfoEnum.LocalPushLoanResult;
        // The body is logged first, before any check, so even rejected pushes are recorded by
        // logReq.
        logReq(weijieBody.toString(), thisApi);
        final JsonNode orderNo = weijieBody.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }

        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NOT_EXISTS, "订单不存在");
        }

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        // userId is removed before the body is logged and forwarded, so neither the saved request
        // nor the forwarded request carries it.
        weijieBody.remove("userId");
        weijieInvoke.setApiId(thisApi.id);
        weijieInvoke.setJsonRequest(weijieBody.toString());
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        faceInvoke.setApiId(ApiInfoEnum.FacePushLoanResult.id);
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        // resolveFaceReqMap turns the JSON text into the string map that is logged, and
        // resolveFaceReqEntity wraps that map into the entity that is posted.
        final Map<String, String> reqMap = reqRespService.resolveFaceReqMap(weijieBody.toString());
        faceInvoke.setJsonRequest(JsonUtil.toJson(reqMap));
        // The reply to the push starts as success. resolveWeiJieResp then fills it from the
        // forwarded call's response.
        final WeijieResp weijieResp = WeijieResp.buildSuccess();

        try {
            ResponseEntity<String> faceResp = restTemplate.postForEntity(getFaceUrl(ApiInfoEnum.FacePushLoanResult.uri), reqRespService.resolveFaceReqEntity(reqMap), String.class);
            faceInvoke.setJsonResponse(faceResp.getBody());
            reqRespService.resolveWeiJieResp(weijieResp, faceResp);
            weijieInvoke.setJsonResponse(JsonUtil.toJson(weijieResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            // Unlike in the query endpoints, handleFaceException receives the inbound weijieInvoke
            // before the outbound faceInvoke, and the finally block saves weijieInvoke as the main
            // record.
            exceptionService.handleFaceException(e, ApiInfoEnum.FacePushLoanResult, weijieInvoke, faceInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(weijieInvoke, Collections.singletonList(faceInvoke));
        }
        return ResponseEntity.ok(weijieResp);
    }

    /**
     * Order status query. It checks the stored order as findLoanResult does, asks upstream for the
     * status, and renames fields in the reply.
     */
    @PostMapping("/api/xdjl/intoPiece/v1.0/orderStatus")
    ResponseEntity<?> findOrderStatus() throws Exception {
        final ApiInfoEnum thisApi = ApiInfoEnum.LocalFindOrderStatus;
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);
        // 校验参数

        final JsonNode orderNo = bizData.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }


        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_WRONG, "订单编号有误");
        }

        if (dbOrder.getOrderId().equals("0")) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NOT_IN_WRONG, "该订单尚未进件");
        }

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("userId", dbOrder.getUserId());
        weijieReq.put("applyId", dbOrder.getOrderId());
        weijieReq.put("sourceOrderId", dbOrder.getOrderNo());
        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setJsonRequest(bizData.toString());
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieFindOrderStatus.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        final FaceResp faceResp = FaceResp.buildSuccess();

        try {
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieFindOrderStatus.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieFindOrderStatus);
            // resData always holds the requested orderNo. The upstream status is renamed to
            // orderStatus, and updateTime is copied only when the field exists.
            final Map<String, String> resData = new HashMap<>();
            resData.put("orderNo", orderNo.asText());

            if (optional.isPresent()) {
                final JsonNode weijieObj = optional.get();
                final JsonNode status = weijieObj.get("status");
                final JsonNode updateTime = weijieObj.get("updateTime");
                // These tests catch only absent fields; a JSON null would be copied as the text
                // "null".
                if (null != status) {
                    resData.put("orderStatus", status.asText());
                }

                if (null != updateTime) {
                    resData.put("updateTime", updateTime.asText());
                }
            }

            faceResp.setData(resData);

            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);

        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieFindOrderStatus, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Receives an order status push and forwards only orderNo, status (renamed orderStatus) and
     * updateTime. All three are required and checked before any logging of the exchange.
     */
    @PostMapping("/flow/user/pushOrderStatus")
    ResponseEntity<?> pushOrderStatus(@RequestBody ObjectNode weijieBody) throws Exception {
        logReq(weijieBody.toString(), ApiInfoEnum.LocalPushOrderStatus);

        final JsonNode orderNo = weijieBody.get("orderNo");
        final JsonNode status = weijieBody.get("status");
        final JsonNode updateTime = weijieBody.get("updateTime");

        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(ApiInfoEnum.LocalPushOrderStatus.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }

        if (JsonUtil.isNullOrEmptyNode(status)) {
            throw new ParamException(ApiInfoEnum.LocalPushOrderStatus.name, ErrorCode.ORDER_STATUS_NULL, "订单状态不能为空");
        }

        if (JsonUtil.isNullOrEmptyNode(updateTime)) {
            throw new ParamException(ApiInfoEnum.LocalPushOrderStatus.name, ErrorCode.ORDER_STATUS_UPDATE_TIME_NULL, "订单状态-更新时间不能为空");
        }

        // An unknown orderNo is rejected before either log record is built, so such pushes leave
        // only the logReq entry.
        UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());

        if (null == dbOrder) {
            throw new ParamException(ApiInfoEnum.LocalPushOrderStatus.name, ErrorCode.ORDER_NOT_EXISTS, "订单不存在");
        }
        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.LocalPushOrderStatus.id);
        weijieInvoke.setJsonRequest(weijieBody.toString());
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        faceInvoke.setApiId(ApiInfoEnum.FacePushOrderStatus.id);
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        // Every other field in the pushed body is dropped. This is the only push endpoint that
        // rebuilds its payload instead of forwarding the body.
        final Map<String, String> bizData = new HashMap<>();
        bizData.put("orderNo", orderNo.asText());
        bizData.put("orderStatus", status.asText());
        bizData.put("updateTime", updateTime.asText());


        final Map<String, String> reqMap = reqRespService.resolveFaceReqMap(JsonUtil.toJson(bizData));

        faceInvoke.setJsonRequest(JsonUtil.toJson(reqMap));
        final WeijieResp weijieResp = WeijieResp.buildSuccess();

        try {
            ResponseEntity<String> faceResp = restTemplate.postForEntity(getFaceUrl(ApiInfoEnum.FacePushOrderStatus.uri), reqRespService.resolveFaceReqEntity(reqMap), String.class);
            faceInvoke.setJsonResponse(faceResp.getBody());
            reqRespService.resolveWeiJieResp(weijieResp, faceResp);
            weijieInvoke.setJsonResponse(JsonUtil.toJson(weijieResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);

        } catch (Exception e) {
            exceptionService.handleFaceException(e, ApiInfoEnum.FacePushOrderStatus, weijieInvoke, faceInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(weijieInvoke, Collections.singletonList(faceInvoke));
        }

        return ResponseEntity.ok(weijieResp);
    }

    /**
     * Order records query. It applies the same order checks as findOrderStatus and returns the
     * parsed upstream data unchanged, or the raw string when parsing yields nothing.
     */
    @PostMapping("/api/xdjl/order/v1.0/orderRecords")
    ResponseEntity<?> findOrderRecords() throws Exception {
        final ApiInfoEnum thisApi = ApiInfoEnum.LocalFindOrderRecords;
        final JsonNode bizData = reqRespService.getBizData(true, request, thisApi);

        // 校验参数
        final JsonNode orderNo = bizData.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }


        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_WRONG, "订单编号有误");
        }

        if (dbOrder.getOrderId().equals("0")) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NOT_IN_WRONG, "该订单尚未进件");
        }

        // 调用外部接口
        final Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("userId", dbOrder.getUserId());
        weijieReq.put("applyId", dbOrder.getOrderId());
        weijieReq.put("sourceOrderId", dbOrder.getOrderNo());
        weijieReq.put("timestamp", getTimeStamp());

        final InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(thisApi.id);
        faceInvoke.setJsonRequest(bizData.toString());
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        weijieInvoke.setApiId(ApiInfoEnum.WeiJieFindOrderRecords.id);
        weijieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        final FaceResp faceResp = FaceResp.buildSuccess();

        try {
            final String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieFindOrderRecords.uri), weijieReq, String.class);
            final Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieFindOrderRecords);
            faceResp.setData(optional.isPresent() ? optional.get() : weijieResp);
            weijieInvoke.setJsonResponse(weijieResp);
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieFindOrderRecords, faceInvoke, weijieInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(faceInvoke, Collections.singletonList(weijieInvoke));
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * Receives an order records push and forwards the whole body, userId included, unlike
     * pushLoanResult.
     */
    @PostMapping("/flow/user/pushOrderRecords")
    ResponseEntity<?> pushOrderRecords(@RequestBody ObjectNode weijieBody) throws Exception {
        final ApiInfoEnum thisApi = ApiInfoEnum.LocalPushOrderRecords;
        logReq(weijieBody.toString(), thisApi);
        final JsonNode orderNo = weijieBody.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }

        final UserOrderEntity dbOrder = flowService.findOrderByOrderNo(orderNo.asText());
        if (null == dbOrder) {
            throw new ParamException(thisApi.name, ErrorCode.ORDER_NOT_EXISTS, "订单不存在");
        }

        final InvokeLogEntity weijieInvoke = new InvokeLogEntity();
        final InvokeLogEntity faceInvoke = new InvokeLogEntity();

        weijieInvoke.setApiId(thisApi.id);
        weijieInvoke.setJsonRequest(weijieBody.toString());
        weijieInvoke.setOrderNo(dbOrder.getOrderNo());

        faceInvoke.setApiId(ApiInfoEnum.FacePushOrderRecords.id);
        faceInvoke.setOrderNo(dbOrder.getOrderNo());

        // The full body text goes through resolveFaceReqMap without being filtered.
        final Map<String, String> reqMap = reqRespService.resolveFaceReqMap(weijieBody.toString());
        faceInvoke.setJsonRequest(JsonUtil.toJson(reqMap));
        final WeijieResp weijieResp = WeijieResp.buildSuccess();

        try {
            ResponseEntity<String> faceResp = restTemplate.postForEntity(getFaceUrl(ApiInfoEnum.FacePushOrderRecords.uri), reqRespService.resolveFaceReqEntity(reqMap), String.class);
            faceInvoke.setJsonResponse(faceResp.getBody());
            reqRespService.resolveWeiJieResp(weijieResp, faceResp);
            weijieInvoke.setJsonResponse(JsonUtil.toJson(weijieResp));
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            weijieInvoke.setStatus(InvokeLogStatusEnum.Success.code);
        } catch (Exception e) {
            exceptionService.handleFaceException(e, ApiInfoEnum.FacePushOrderRecords, weijieInvoke, faceInvoke);
        } finally {
            // 记录请求
            flowService.saveInvokes(weijieInvoke, Collections.singletonList(faceInvoke));
        }
        return ResponseEntity.ok(weijieResp);
    }


    /**
     * Answers GET on the root path with fixed plain text, with no logging and no remote call.
     */
    @GetMapping("/")
    String home() {
        return "hello world";
    }


}
