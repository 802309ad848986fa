/*
 * Handles loan-flow requests posted under "order". Each handler reads the business payload through
 * ReqRespService and records every inbound and outbound exchange as an InvokeLogEntity saved
 * through OrderService. The init handler does several things in turn: it takes an order that is in
 * the deposit-card-bound state, pulls ID card images from the face side, and builds four request
 * bodies for the service reached through getWeiJieUrl. It then stores those bodies as NotReady
 * logs together with the order moved to card-bind-success, and on any failure it marks the order
 * failed. The agreement lookup maps a page and position pair to a contract URL. Confirm-loan and
 * repayment-trial both resolve the order with checkBizDataOrderNo, check amount and period, post
 * to the downstream service, and save both logs in a finally block.
 */
package com.lorroza.cardloan.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.constants.ErrorCode;
import com.lorroza.cardloan.dtos.ConfirmApply;
import com.lorroza.cardloan.dtos.Contact;
import com.lorroza.cardloan.dtos.DetailedCall;
import com.lorroza.cardloan.dtos.FaceInfo;
import com.lorroza.cardloan.dtos.FaceResp;
import com.lorroza.cardloan.dtos.PhoneList;
import com.lorroza.cardloan.dtos.call.BasicInfo;
import com.lorroza.cardloan.dtos.call.CallDetail;
import com.lorroza.cardloan.dtos.call.DetailInfo;
import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.AgreementsEnum;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.ContactEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.enums.LoanEnum;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.service.ExceptionService;
import com.lorroza.cardloan.service.OrderService;
import com.lorroza.cardloan.service.ReqRespService;
import com.lorroza.cardloan.utils.EmojiDealUtil;
import com.lorroza.cardloan.utils.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The request object passed to getBizData, and the helpers getFaceUrl, getWeiJieUrl, getLocalUrl
 * and getTimeStamp, are inherited from BaseController rather than declared in this class.
 */
@RestController
@RequestMapping("order")
public class OrderController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(OrderController.class);

    @Autowired
    private OrderService orderService;

    @Autowired
    private RsaConfig rsaConfig;

    /**
     * Carries every outbound HTTP call here: the face ID card lookup in initOrder, and the
     * downstream posts in confirmLoan and repaymentTrial.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Supplies the parsed business payload for each handler, builds the face request map and
     * entity, and unwraps downstream responses into an Optional.
     */
    @Autowired
    private ReqRespService reqRespService;

    /**
     * Is handed each outbound-call exception together with both log entities of that exchange, so
     * failure details are recorded on the same objects that are later saved.
     */
    @Autowired
    private ExceptionService exceptionService;

    /**
     * 初始化订单
     */
    @PostMapping("init")
    Object initOrder() throws Exception {
        // 构造请求参数，解析业务参数
        JsonNode bizData = reqRespService.getBizData(true, request, ApiInfoEnum.LocalLoanInit);
        // 获取订单号
        JsonNode orderNo = bizData.get("orderData").get("orderNo");
        // Only an order whose status is order_deposit_card_binded is returned; any other status
        // gives null and the ParamException below. This lookup sits before the try, so a missing
        // orderData or orderNo node throws here and the failure-marking catch never runs.
        UserOrderEntity userOrderEntity = orderService.findByOrderNoAndOrderStatus(bizData.get("orderData").get("orderNo").asText(), LoanEnum.order_deposit_card_binded.code);
        // Everything from here on is covered by one catch. Any exception, such as
        // NoSuchElementException from ContactEnum.ofCode(...).get() on an unknown relation code or
        // NullPointerException from an absent node, sets the order to order_status11 before being
        // rethrown.
        try {
            if (userOrderEntity == null) {
                // userOrderEntity is null on this path, so the catch below skips the status update
                // and only rethrows.
                throw new ParamException(ApiInfoEnum.LocalLoanInit.name, ErrorCode.ORDER_INIT_ERR, "请先绑卡，当前状态不允许推送订单");
            }
            // This mobile number is later copied into the cell phone field of every call detail
            // entry, while basic info takes its phone from addInfo.mobile.mobileInfo.phoneNo
            // instead.
            String userMobile = bizData.get("userData").get("userMobile").asText();

            // 记录本系统请求日志
            InvokeLogEntity faceInvoke = new InvokeLogEntity();
            // Logs the inbound init request itself; it is marked Success up front, and its
            // response is filled in only after the success reply is built near the end.
            faceInvoke.setOrderNo(userOrderEntity.getOrderNo());
            faceInvoke.setApiId(ApiInfoEnum.LocalLoanInit.id);
            faceInvoke.setJsonRequest(bizData.toString());
            faceInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            faceInvoke.setMsg(InvokeLogStatusEnum.Success.desc);

            // 通过FACE拉取补充信息
            Map<String, String> json = new HashMap<>();
            json.put("orderNo", orderNo.asText());
            // The face lookup body holds only the order number under the key orderNo.
            String idCardReqJson = JsonUtil.toJson(json);

            // 请求face补充信息日志
            Map<String, String> reqMap = reqRespService.resolveFaceReqMap(idCardReqJson);
            // These buffers start empty and are appended to only if the face reply parses to a
            // non-null object; otherwise the Base64 image fields sent downstream are empty
            // strings.
            StringBuffer frontImage = new StringBuffer();
            StringBuffer backImage = new StringBuffer();
            StringBuffer holdPhotoIdImage = new StringBuffer();
            InvokeLogEntity faceIdCardInvoke = new InvokeLogEntity();
            faceIdCardInvoke.setOrderNo(userOrderEntity.getOrderNo());
            faceIdCardInvoke.setApiId(ApiInfoEnum.FaceIdCard.id);
            faceIdCardInvoke.setJsonRequest(idCardReqJson);
            faceIdCardInvoke.setStatus(InvokeLogStatusEnum.Success.code);
            faceIdCardInvoke.setMsg(InvokeLogStatusEnum.Success.desc);

            // face 补充信息获取异常时交由异常服务处理，不中断进件
            try {
                // Any exception here, including the error RestTemplate raises by default for 4xx
                // or 5xx replies, is caught below so that intake goes on without images.
                ResponseEntity<String> faceResp = restTemplate.postForEntity(getFaceUrl(ApiInfoEnum.FaceIdCard.uri),
                        reqRespService.resolveFaceReqEntity(reqMap),
                        String.class);
                // A null parse result skips the block, leaving faceIdCardInvoke without a response
                // and the images empty.
                Optional<ObjectNode> faceRespObj = Optional.ofNullable(JsonUtil.toObj(ObjectNode.class, faceResp.getBody()));
                if (faceRespObj.isPresent()) {
                    ObjectNode objectNode = faceRespObj.get();
                    // path never yields null: a missing code gives an empty string, which takes
                    // the failure branch.
                    String code = objectNode.path("code").asText();
                    // The code only chooses which message is logged; the image fields are copied
                    // on both branches.
                    if (code.equals("200")) {
                        log.info("拉取补充信息成功。");
                    } else {
                        log.info("拉取补充信息失败");
                    }
                    // data 下的身份证正反面及手持照片
                    frontImage.append(objectNode.path("data").path("frontImage").asText());
                    // path on a missing data or image key returns a missing node whose asText is
                    // an empty string, so a reply lacking data appends nothing rather than
                    // throwing.
                    backImage.append(objectNode.path("data").path("backImage").asText());
                    // The hand-held ID photo comes from the envImage field, not from a field named
                    // after the hand-held photo.
                    holdPhotoIdImage.append(objectNode.path("data").path("envImage").asText());
                    faceIdCardInvoke.setJsonResponse(faceRespObj.get().toString());
                }
            } catch (Exception e) {
                log.error("订单号：【" + orderNo + "】获取订单补充信息失败「身份证正反照」");
                // Both the inbound log and the face lookup log are passed in. faceIdCardInvoke was
                // already marked Success above, and any change to that status is left to the
                // handler.
                exceptionService.handleFaceException(e, ApiInfoEnum.FaceIdCard, faceInvoke, faceIdCardInvoke);
            }

            // 构造请求维捷基础用户信息参数对象
            Contact contact = new Contact();
            // Contact, FaceInfo, DetailedCall and ConfirmApply all carry the same three
            // identifiers: the order's userId, its orderId as applyId, and its orderNo as
            // sourceOrderId.
            contact.setUserId(userOrderEntity.getUserId());
            contact.setApplyId(userOrderEntity.getOrderId());
            contact.setSourceOrderId(userOrderEntity.getOrderNo());
            // 姓名
            contact.setUserName(bizData.get("userData").get("userName").asText());
            // 身份证号
            contact.setIdentityNo(bizData.get("addInfo").get("idAuthData").get("number").asText());
            // 手机号
            contact.setPhone(userMobile);
            // 居住地 code
            contact.setCityCode(bizData.get("addInfo").get("supplementaryData").get("address").get("code").asText());
            // 居住地详细地址
            StringBuffer addressBuffer = new StringBuffer();
            // All four address parts come from addInfo.supplementaryData.address; any absent key
            // makes get return null, the asText call throws, and the order is marked failed.
            String detail = bizData.get("addInfo").get("supplementaryData").get("address").get("detail").asText();
            String province = bizData.get("addInfo").get("supplementaryData").get("address").get("province").asText();
            String city = bizData.get("addInfo").get("supplementaryData").get("address").get("city").asText();
            String district = bizData.get("addInfo").get("supplementaryData").get("address").get("district").asText();
            // Parts are joined with no separator, e.g. province "P", city "C", district "D" and
            // detail "12 Road" give "PCD12 Road".
            addressBuffer.append(province)
                    .append(city)
                    .append(district)
                    .append(detail);
            contact.setResidentialAddress(addressBuffer.toString());
            // 紧急联系人姓名
            contact.setContactName(bizData.get("addInfo").get("infoAuthData").get("emergencyContactName").asText());
            // 紧急联系人关系
            contact.setContactRelation(ContactEnum.ofCode(bizData.get("addInfo").get("infoAuthData").get("emergencyContactRelation").asText()).get().getValue());
            // 紧急联系人电话
            contact.setContactPhone(bizData.get("addInfo").get("infoAuthData").get("emergencyContactPhone").asText());
            // 经常联系人姓名
            contact.setUsuallyContactName(bizData.get("addInfo").get("infoAuthData").get("commonContactName").asText());
            // 经常联系人关系
            contact.setUsuallyContactRelation(ContactEnum.ofCode(bizData.get("addInfo").get("infoAuthData").get("commonContactRelation").asText()).get().getValue());
            // 经常联系人电话
            contact.setUsuallyContactPhone(bizData.get("addInfo").get("infoAuthData").get("commonContactPhone").asText());
            // 身份证正面转码后的照片（Base64）
            contact.setFrontalPhotoBase64(frontImage.toString());
            // 身份证反照转码后的照片（Base64）
            contact.setReversePhotoIdBase64(backImage.toString());
            // 手持身份证照片（Base64）
            contact.setHoldPhotoIdBase64(holdPhotoIdImage.toString());
            // 经度
            contact.setLng(bizData.get("addInfo").get("priData").get("longitude").asText());
            // 纬度
            contact.setLat(bizData.get("addInfo").get("priData").get("latitude").asText());
            // 请求者IP
            contact.setIp(bizData.get("addInfo").get("priData").get("clientIp").asText());
            // 手机串号
            contact.setImei(bizData.get("userData").get("imei").asText());
            // 平台
            contact.setClientType(bizData.get("userData").get("clientType").asText().toLowerCase());
            // 时间戳
            contact.setTimestamp(System.currentTimeMillis() + "");
            // 工作单位名称
            log.info("保存联系人【工作单位】"+bizData.get("addInfo").get("infoAuthData").get("companyName").asText());
            // companyName is read twice, once for the log line above and once here.
            contact.setWorkOrganization(bizData.get("addInfo").get("infoAuthData").get("companyName").asText());
            // 工作单位电话
            contact.setOrganizationPhone(bizData.get("addInfo").get("infoAuthData").get("companyPhone").asText());
            // 工作单位详细地址
            contact.setOrganizationAddress(bizData.get("addInfo").get("infoAuthData").get("companyAddress").asText());
            // 初始化接口调用日志
            InvokeLogEntity contactInvoke = new InvokeLogEntity();
            // This log and the three that follow are stored as NotReady: they hold prepared
            // request bodies, and this method makes no downstream call with them.
            contactInvoke.setOrderNo(userOrderEntity.getOrderNo());
            contactInvoke.setApiId(ApiInfoEnum.WeiJieSaveContact.id);
            // The body is serialized to a string at this point, so later changes to contact would
            // not appear in the stored JSON.
            contactInvoke.setJsonRequest(JsonUtil.toJson(contact));
            contactInvoke.setStatus(InvokeLogStatusEnum.NotReady.code);
            contactInvoke.setMsg(InvokeLogStatusEnum.NotReady.desc);


            // 构造请求维捷面部信息参数对象
            FaceInfo faceInfo = new FaceInfo();
            // The faceAuthData values below use asInt and asDouble, which coerce: a textual "0.8"
            // becomes 0.8 and non-numeric text becomes 0, while a missing leaf makes get return
            // null and the call throw.
            faceInfo.setUserId(userOrderEntity.getUserId());
            faceInfo.setApplyId(userOrderEntity.getOrderId());
            faceInfo.setSourceOrderId(userOrderEntity.getOrderNo());
            //采集请求Id
            faceInfo.setRequestId(bizData.get("addInfo").get("faceAuthData").get("requestId").asText());
            // 采集耗时
            faceInfo.setTimeUsed(bizData.get("addInfo").get("faceAuthData").get("timeUsed").asInt());
            // 是否是换脸照片
            faceInfo.setFaceReplaced(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("faceReplaced").asInt());
            // 面具存在预测得分
            faceInfo.setMaskConfidence(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("maskConfidence").asDouble());
            // 面具存在判定参考阈值
            faceInfo.setMaskThreshold(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("maskThreshold").asDouble());
            // 翻拍攻击预测得分
            faceInfo.setScreenReplayConfidence(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("screenReplayConfidence").asDouble());
            // 翻拍攻击判定参考阈值
            faceInfo.setScreenReplayThreshold(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("screenReplayThreshold").asDouble());
            // 虚拟脸攻击预测得分
            faceInfo.setSyntheticFaceConfidence(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("syntheticFaceConfidence").asDouble());
            // 虚拟脸攻击判定参考阈值
            faceInfo.setSyntheticFaceThreshold(bizData.get("addInfo").get("faceAuthData").get("faceGenuineness").get("syntheticFaceThreshold").asDouble());
            // 身份证是否被篡改
            faceInfo.setIdAttacked(bizData.get("addInfo").get("faceAuthData").get("idExceptions").get("idAttacked").asInt());
            // 身份证是否被黑白复印
            faceInfo.setIdPhotoMonochrome(bizData.get("addInfo").get("faceAuthData").get("idExceptions").get("idPhotoMonochrome").asInt());
            // 比对结果置信度
            faceInfo.setConfidence(bizData.get("addInfo").get("faceAuthData").get("resultFaceid").get("confidence").asDouble());
            // 比对参考阈值 e3
            faceInfo.setE3(bizData.get("addInfo").get("faceAuthData").get("resultFaceid").get("thresholds").get("e3").asDouble());
            // 比对参考阈值 e4
            faceInfo.setE4(bizData.get("addInfo").get("faceAuthData").get("resultFaceid").get("thresholds").get("e4").asDouble());
            // 比对参考阈值 e5
            faceInfo.setE5(bizData.get("addInfo").get("faceAuthData").get("resultFaceid").get("thresholds").get("e5").asDouble());
            // 比对参考阈值 e6
            faceInfo.setE6(bizData.get("addInfo").get("faceAuthData").get("resultFaceid").get("thresholds").get("e6").asDouble());


            // 初始化接口调用日志
            InvokeLogEntity faceInfoInvoke = new InvokeLogEntity();
            faceInfoInvoke.setOrderNo(userOrderEntity.getOrderNo());
            faceInfoInvoke.setApiId(ApiInfoEnum.WeiJieSaveFaceInfo.id);
            // As with contact, the FaceInfo request is frozen into JSON here and the log starts as
            // NotReady.
            faceInfoInvoke.setJsonRequest(JsonUtil.toJson(faceInfo));
            faceInfoInvoke.setStatus(InvokeLogStatusEnum.NotReady.code);
            faceInfoInvoke.setMsg(InvokeLogStatusEnum.NotReady.desc);

            // 构造维捷推送详细通话记录参数对象
            DetailedCall detailedCall = new DetailedCall();
            // clientType is lowercased here, as in contact and confirmApply, e.g. "IOS" becomes
            // "ios".
            detailedCall.setUserId(userOrderEntity.getUserId());
            detailedCall.setApplyId(userOrderEntity.getOrderId());
            detailedCall.setSourceOrderId(userOrderEntity.getOrderNo());
            //客户端类型
            detailedCall.setDeviceType(bizData.get("userData").get("clientType").asText().toLowerCase());
            //基本信息
            BasicInfo basicInfo = new BasicInfo();
            // 手机号
            basicInfo.setCell_phone(bizData.get("addInfo").get("mobile").get("mobileInfo").get("phoneNo").asText());
            // 身份证号
            basicInfo.setId_card(bizData.get("addInfo").get("idAuthData").get("number").asText());
            // 姓名
            basicInfo.setReal_name(bizData.get("addInfo").get("idAuthData").get("name").asText());
            // 手机归属地
            basicInfo.setPhone_attribution(bizData.get("addInfo").get("mobile").get("mobileInfo").get("attribution").asText());
            // 入网时间
            basicInfo.setReg_time(bizData.get("addInfo").get("mobile").get("mobileInfo").get("openDate").asText());
            // 更新时间
            String update_time = bizData.get("addInfo").get("mobile").get("updateTime").asText();
            // This single updateTime value is stored on the basic info and also copied onto every
            // DetailInfo record in the loop below.
            basicInfo.setUpdate_time(update_time);
            detailedCall.setBasic(basicInfo);
            //通话记录列表
            List<CallDetail> calls = new ArrayList<>();
            // callHistory is serialized and re-parsed into an ArrayNode; each element is one month
            // with its own details array.
            ArrayNode callArray = JsonUtil.toObj(ArrayNode.class, bizData.get("addInfo").get("mobile").get("callHistory").toString());
            // One CallDetail is made per month, each holding its own list, e.g. two months with 3
            // and 5 details give two CallDetail objects with 3 and 5 DetailInfo entries.
            for (int i = 0; i < callArray.size(); i++) {
                //通话记录对象
                CallDetail callDetail = new CallDetail();
                //通话记录-月份
                callDetail.setCall_date(callArray.get(i).get("month").asText());
                //详细信息
                List<DetailInfo> detailInfoList = new ArrayList<>();
                // The month's details node is re-parsed the same way; an absent details key makes
                // get return null and the call throw, failing the order.
                ArrayNode detailArrayNode = JsonUtil.toObj(ArrayNode.class, callArray.get(i).get("details").toString());
                for (int j = 0; j < detailArrayNode.size(); j++) {
                    // Each detail maps callLocation, peerLocation, otherPhone, fee, startTime,
                    // callType, commType and duration by text, with no conversion of units or
                    // codes.
                    DetailInfo detailInfo = new DetailInfo();
                    //最近一次更新时间
                    detailInfo.setUpdate_time(update_time);
                    //通话地点
                    detailInfo.setPlace(detailArrayNode.get(j).get("callLocation").asText());
                    //对方通话地点
                    detailInfo.setPeer_place(detailArrayNode.get(j).get("peerLocation").asText());
                    //对方号码
                    detailInfo.setOther_cell_phone(detailArrayNode.get(j).get("otherPhone").asText());
                    //通话费用
                    detailInfo.setSubtotal(detailArrayNode.get(j).get("fee").asText());
                    //开始时间
                    detailInfo.setStart_time(detailArrayNode.get(j).get("startTime").asText());
                    //手机号
                    detailInfo.setCell_phone(userMobile);
                    //是主叫还是被叫
                    detailInfo.setInit_type(detailArrayNode.get(j).get("callType").asText());
                    //通信类型
                    detailInfo.setCall_type(detailArrayNode.get(j).get("commType").asText());
                    //使用时长
                    detailInfo.setUse_time(detailArrayNode.get(j).get("duration").asText());
                    detailInfoList.add(detailInfo);
                }
                // The month's list is attached only after its inner loop finishes, so every
                // CallDetail holds all of its details.
                callDetail.setDetail(detailInfoList);
                calls.add(callDetail);
            }
            // An empty callHistory array yields an empty calls list rather than an error.
            detailedCall.setCalls(calls);
            //通讯录信息
            List<PhoneList> phoneLists = new ArrayList<>();
            // 通讯录列表
            ArrayNode phoneArray = JsonUtil.toObj(ArrayNode.class, bizData.get("addInfo").get("priData").get("contacts").toString());
            // Contact names are passed through EmojiDealUtil.getNonEmojiString; phone numbers are
            // copied unchanged.
            for (int j = 0; j < phoneArray.size(); j++) {
                PhoneList phone = new PhoneList();
                //名字，去除表情字符
                phone.setContactName(EmojiDealUtil.getNonEmojiString(phoneArray.get(j).get("name").asText()));
                //号码
                phone.setPhone(phoneArray.get(j).get("phone").asText());
                phoneLists.add(phone);
            }
            // phoneSum is the raw entry count, duplicates included, and always equals phoneList's
            // size because every entry is added.
            detailedCall.setPhoneSum(phoneArray.size());
            detailedCall.setPhoneList(phoneLists);

            // 初始化调用惟捷接口的记录
            InvokeLogEntity detailedCallListInvoke = new InvokeLogEntity();
            detailedCallListInvoke.setOrderNo(userOrderEntity.getOrderNo());
            detailedCallListInvoke.setApiId(ApiInfoEnum.WeiJieDetailedCallList.id);
            // Unlike the contact and face info logs, this request holds both the call history and
            // the full phone list.
            detailedCallListInvoke.setJsonRequest(JsonUtil.toJson(detailedCall));
            detailedCallListInvoke.setStatus(InvokeLogStatusEnum.NotReady.code);
            detailedCallListInvoke.setMsg(InvokeLogStatusEnum.NotReady.desc);


            // 构造请求维捷确认信息参数对象
            InvokeLogEntity confirmApplyInvoke = new InvokeLogEntity();
            confirmApplyInvoke.setOrderNo(userOrderEntity.getOrderNo());
            confirmApplyInvoke.setApiId(ApiInfoEnum.WeiJieConfirmApply.id);
            // The longitude, latitude, IP, IMEI and client type repeat the values sent in contact,
            // while a fresh timestamp is taken.
            ConfirmApply confirmApply = new ConfirmApply();
            confirmApply.setUserId(userOrderEntity.getUserId());
            confirmApply.setApplyId(userOrderEntity.getOrderId());
            confirmApply.setSourceOrderId(userOrderEntity.getOrderNo());
            // 申请借款期数
            confirmApply.setTerm(bizData.get("orderData").get("applicationTerm").asText());
            // 申请借款金额
            confirmApply.setAmount(bizData.get("orderData").get("applicationAmount").asText());
            // 是否同意保险
            confirmApply.setPremiumConfirm("1");
            // 经度
            confirmApply.setLng(bizData.get("addInfo").get("priData").get("longitude").asText());
            // 纬度
            confirmApply.setLat(bizData.get("addInfo").get("priData").get("latitude").asText());
            // 请求者IP
            confirmApply.setIp(bizData.get("addInfo").get("priData").get("clientIp").asText());
            // 手机串号
            confirmApply.setImei(bizData.get("userData").get("imei").asText());
            // 平台
            confirmApply.setClientType(bizData.get("userData").get("clientType").asText().toLowerCase());
            // 回调路径
            confirmApply.setNotifyUrl(getLocalUrl(ApiInfoEnum.LocalPushLoanResult.uri));
            // 时间戳
            confirmApply.setTimestamp(System.currentTimeMillis() + "");
            // By now notifyUrl points back to this system's LocalPushLoanResult endpoint via
            // getLocalUrl, and premiumConfirm is always "1".
            confirmApplyInvoke.setJsonRequest(JsonUtil.toJson(confirmApply));
            confirmApplyInvoke.setStatus(InvokeLogStatusEnum.NotReady.code);
            confirmApplyInvoke.setMsg(InvokeLogStatusEnum.NotReady.desc);

            // 批量保存接口调用信息
            List<InvokeLogEntity> logEntityList = new ArrayList<>();
            // Six logs in a fixed order: the inbound init call, the face ID card lookup, then the
            // four NotReady downstream requests.
            logEntityList.add(faceInvoke);
            logEntityList.add(faceIdCardInvoke);
            logEntityList.add(contactInvoke);
            logEntityList.add(faceInfoInvoke);
            logEntityList.add(detailedCallListInvoke);
            // After this, the success response is serialized onto faceInvoke and the order moves
            // to order_card_bind_success. saveLoanFlowInvokeLog then stores the logs and the order
            // in one call, so the status change persists only through that call.
            logEntityList.add(confirmApplyInvoke);

            // 响应成功
            FaceResp faceResp = FaceResp.buildSuccess();
            // 将本系统返回数据给face的json赋值
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));

            // 订单状态更改为绑卡并初始化成功
            userOrderEntity.setOrderStatus(LoanEnum.order_card_bind_success.code);

            // 批量保存接口调用日志以及订单数据
            orderService.saveLoanFlowInvokeLog(logEntityList, userOrderEntity);
            // 响应face初始化数据
            return faceResp;

        } catch (Exception e) {
            // 订单状态改为失败状态后重新抛出
            if (userOrderEntity != null) {
                // Reached only if the order was found, so it is always an order that was in
                // order_deposit_card_binded.
                userOrderEntity.setOrderStatus(LoanEnum.order_status11.code);
                log.info("参数问题导致订单进件失败【单号】："+userOrderEntity.getOrderNo());
                // Only the order is saved on this path; the invoke logs built so far are
                // discarded.
                orderService.saveUserOrder(userOrderEntity);
            }
            // The original exception propagates unchanged, so the caller sees the failure after
            // the status has been stored.
            throw e;
        }
    }

    /**
     * 获取借款协议
     */
    @PostMapping("/intoPiece/v1.0/findLoanAgreements")
    Object findLoanAgreements() throws Exception {
        // The business payload for this endpoint carries no order number, so no order is loaded.
        JsonNode bizData = reqRespService.getBizData(true, request, ApiInfoEnum.LocalFindLoanAgreements);
        JsonNode contractPage = bizData.get("contractPage");
        JsonNode contractPos = bizData.get("contractPos");
        // Both keys must be present and non-empty; either one missing raises AGREEMENTS_PARAM_NULL
        // before any lookup.
        if (JsonUtil.isNullOrEmptyNode(contractPage) || JsonUtil.isNullOrEmptyNode(contractPos)) {
            throw new ParamException(ApiInfoEnum.LocalFindLoanAgreements.name, ErrorCode.AGREEMENTS_PARAM_NULL, "请求参数不能为空");
        }
        // asInt turns text like "2" into 2 and non-numeric text into 0; a pair that matches no
        // AgreementsEnum constant gives an empty Optional.
        Optional<AgreementsEnum> optional = AgreementsEnum.getAgreements(contractPage.asInt(), contractPos.asInt());
        Map map = new HashMap();
        // Defaults to an empty string, so an unknown page and position still get a success reply
        // with an empty contractUrl rather than an error.
        map.put("contractUrl", "");
        if (optional.isPresent()) {
            map.put("contractUrl", optional.get().getContractReturnUrl());
        }

        // This log has no order number, and its status and message are left unset.
        InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setApiId(ApiInfoEnum.LocalFindLoanAgreements.id);
        faceInvoke.setJsonRequest(bizData.toString());

        FaceResp faceResp = FaceResp.buildSuccess();
        faceResp.setData(map);
        // 将本系统返回数据给face的json赋值
        faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));

        // 保存接口调用日志
        orderService.saveInvokeLog(faceInvoke);

        // Wrapped in ResponseEntity.ok here, whereas initOrder returns the FaceResp object
        // directly.
        return ResponseEntity.ok(faceResp);
    }

    /**
     * 确认放款接口
     */
    @PostMapping("/intoPiece/v1.0/confirmLoan")
    Object confirmLoan() throws Exception {
        JsonNode bizData = reqRespService.getBizData(true, request, ApiInfoEnum.LocalConfirmLoan);
        // Throws ParamException if orderNo is absent or matches no order; unlike initOrder, the
        // order's status is not checked.
        UserOrderEntity userOrderEntity = checkBizDataOrderNo(ApiInfoEnum.LocalConfirmLoan, bizData);

        JsonNode loanAmount = bizData.get("loanAmount");
        JsonNode period = bizData.get("period");
        // Amount is checked before period, so a request missing both reports
        // LOAN_AMOUNT_NOT_EXISTS.
        if (JsonUtil.isNullOrEmptyNode(loanAmount)) {
            throw new ParamException(ApiInfoEnum.LocalConfirmLoan.name, ErrorCode.LOAN_AMOUNT_NOT_EXISTS, "金额不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(period)) {
            throw new ParamException(ApiInfoEnum.LocalConfirmLoan.name, ErrorCode.LOAN_TERM_NOT_EXISTS, "期数不能为空");
        }


        // 构造请求
        Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("userId", userOrderEntity.getUserId());
        weijieReq.put("applyId", userOrderEntity.getOrderId());
        weijieReq.put("sourceOrderId", userOrderEntity.getOrderNo());
        // This call sends the keys loanTerm and loanAmount, whereas repaymentTrial sends term and
        // amount for the same values.
        weijieReq.put("loanTerm", period.asText());
        weijieReq.put("loanAmount", loanAmount.asText());
        weijieReq.put("timestamp", getTimeStamp());

        // 初始化调用日志
        InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setOrderNo(userOrderEntity.getOrderNo());
        faceInvoke.setApiId(ApiInfoEnum.LocalConfirmLoan.id);
        // The inbound log stores the raw payload; its response is set only if the downstream call
        // succeeds.
        faceInvoke.setJsonRequest(bizData.toString());

        InvokeLogEntity weiJieInvoke = new InvokeLogEntity();
        weiJieInvoke.setOrderNo(userOrderEntity.getOrderNo());
        weiJieInvoke.setApiId(ApiInfoEnum.WeiJieConfirmLoan.id);
        weiJieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));

        // 响应成功
        FaceResp faceResp = FaceResp.buildSuccess();
        // faceResp is built as success before the call, so if the exception handler returns
        // normally, the caller still gets a success reply with no data set.
        try {
            // 调用惟捷放款接口
            String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieConfirmLoan.uri), weijieReq, String.class);
            // The raw downstream reply is stored before unwrapping, so the log keeps it even if
            // getWeiJieResp throws.
            weiJieInvoke.setJsonResponse(weijieResp);
            // An empty Optional sends the raw reply string back as data instead of the unwrapped
            // node.
            Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieConfirmLoan);
            // 获取提示信息
            faceResp.setData(optional.isPresent() ? optional.get() : weijieResp);
            // 将本系统返回数据给face的json赋值
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
        } catch (Exception e) {
            // 处理维捷系统异常
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieConfirmLoan, faceInvoke, weiJieInvoke);
        } finally {
            // 无论调用成败都批量保存接口调用日志
            List<InvokeLogEntity> invokeLogEntityList = new ArrayList<>();
            // finally runs after success, after the handler returns, and when the handler throws,
            // so both logs are saved whenever the downstream call was attempted.
            invokeLogEntityList.add(faceInvoke);
            invokeLogEntityList.add(weiJieInvoke);
            // Unlike initOrder, only logs are saved here; the order entity is not changed.
            orderService.saveLoanFlowInvokeList(invokeLogEntityList);
        }
        return ResponseEntity.ok(faceResp);
    }

    /**
     * 还款试算
     */
    @PostMapping("/intoPiece/v1.0/repaymentTrial")
    Object repaymentTrial() throws Exception {
        JsonNode bizData = reqRespService.getBizData(true, request, ApiInfoEnum.LocalRepaymentTrial);
        // Resolves the order exactly as confirmLoan does, with no status check.
        UserOrderEntity userOrderEntity = checkBizDataOrderNo(ApiInfoEnum.LocalRepaymentTrial, bizData);

        JsonNode loanAmount = bizData.get("loanAmount");
        JsonNode period = bizData.get("period");
        // The same amount-then-period order as confirmLoan, under this endpoint's name in the
        // error.
        if (JsonUtil.isNullOrEmptyNode(loanAmount)) {
            throw new ParamException(ApiInfoEnum.LocalRepaymentTrial.name, ErrorCode.LOAN_AMOUNT_NOT_EXISTS, "金额不能为空");
        }
        if (JsonUtil.isNullOrEmptyNode(period)) {
            throw new ParamException(ApiInfoEnum.LocalRepaymentTrial.name, ErrorCode.LOAN_TERM_NOT_EXISTS, "期数不能为空");
        }

        // 构造请求
        Map<String, String> weijieReq = new HashMap<>();
        weijieReq.put("userId", userOrderEntity.getUserId());
        weijieReq.put("applyId", userOrderEntity.getOrderId());
        weijieReq.put("sourceOrderId", userOrderEntity.getOrderNo());
        // Uses the keys term and amount rather than the loanTerm and loanAmount that confirmLoan
        // sends.
        weijieReq.put("term", period.asText());
        weijieReq.put("amount", loanAmount.asText());
        weijieReq.put("timestamp", getTimeStamp());

        // 初始化调用日志
        InvokeLogEntity faceInvoke = new InvokeLogEntity();
        faceInvoke.setOrderNo(userOrderEntity.getOrderNo());
        faceInvoke.setApiId(ApiInfoEnum.LocalRepaymentTrial.id);
        faceInvoke.setJsonRequest(bizData.toString());

        InvokeLogEntity weiJieInvoke = new InvokeLogEntity();
        weiJieInvoke.setOrderNo(userOrderEntity.getOrderNo());
        weiJieInvoke.setApiId(ApiInfoEnum.WeiJieRepaymentTrial.id);
        weiJieInvoke.setJsonRequest(JsonUtil.toJson(weijieReq));

        // 响应成功
        FaceResp faceResp = FaceResp.buildSuccess();
        // Same flow as confirmLoan: the raw reply is logged, then unwrapped, and any exception
        // goes to handleWeiJieException with both logs.
        try {
            // 调用惟捷还款试算接口
            String weijieResp = restTemplate.postForObject(getWeiJieUrl(ApiInfoEnum.WeiJieRepaymentTrial.uri), weijieReq, String.class);
            weiJieInvoke.setJsonResponse(weijieResp);
            // If the reply cannot be unwrapped, the raw string is returned as the trial result.
            Optional<JsonNode> optional = reqRespService.getWeiJieResp(weijieResp, ApiInfoEnum.WeiJieRepaymentTrial);
            // 获取提示信息
            faceResp.setData(optional.isPresent() ? optional.get() : weijieResp);
            // 将本系统返回数据给face的json赋值
            faceInvoke.setJsonResponse(JsonUtil.toJson(faceResp));
        } catch (Exception e) {
            // 处理维捷系统异常
            exceptionService.handleWeiJieException(e, ApiInfoEnum.WeiJieRepaymentTrial, faceInvoke, weiJieInvoke);
        } finally {
            // 无论调用成败都批量保存接口调用日志
            List<InvokeLogEntity> invokeLogEntityList = new ArrayList<>();
            // Both logs are saved in the finally block regardless of the call's outcome.
            invokeLogEntityList.add(faceInvoke);
            invokeLogEntityList.add(weiJieInvoke);
            orderService.saveLoanFlowInvokeList(invokeLogEntityList);
        }
        // The reply is built as success up front, so its data holds whatever the try block managed
        // to set.
        return ResponseEntity.ok(faceResp);
    }

    /**
     * 校验订单号
     */
    protected UserOrderEntity checkBizDataOrderNo(ApiInfoEnum apiInfoEnum, JsonNode bizData) {
        // Validation runs in two stages: an absent or empty orderNo raises ORDER_NO_NULL, then an
        // unknown number raises ORDER_NO_WRONG.
        JsonNode orderNo = bizData.get("orderNo");
        if (JsonUtil.isNullOrEmptyNode(orderNo)) {
            throw new ParamException(apiInfoEnum.name, ErrorCode.ORDER_NO_NULL, "订单编号不能为空");
        }
        // The lookup is by order number alone, so orders in any status pass.
        UserOrderEntity userOrderEntity = orderService.findByOrderNo(bizData.get("orderNo").asText());
        if (userOrderEntity == null) {
            throw new ParamException(apiInfoEnum.name, ErrorCode.ORDER_NO_WRONG, "订单编号有误");
        }
        // Never returns null: both failing cases throw ParamException with the calling endpoint's
        // name.
        return userOrderEntity;
    }

}
