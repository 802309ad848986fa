/*
 * Keeps users, applies, SMS codes, bound cards and documents only in memory, so they last only as
 * long as the process. preLoan creates or reuses the apply for a sourceOrderId and logs a
 * six-digit SMS code instead of sending it, and addBoundCard checks that code. confirmApply needs
 * two bound card types and all three documents, then approves any amount from 1000 to 50000 over
 * 3, 6, 9 or 12 terms. confirmLoan lends at most the approved amount and stores the plan that
 * orderRecords returns. Every later call finds the apply by applyId and must repeat its
 * sourceOrderId.
 */
package com.lorroza.cardloan.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.cardloan.enums.BankCodeEnum;
import com.lorroza.cardloan.utils.TimeUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for WeiJie, the loan partner, which cannot be had here. It keeps users and applies in
 * memory and answers {"status":..,"message":..,"body":{..}}: 200 on success, 400 otherwise.
 */
@RestController
@RequestMapping("/api/xdjl")
public class WeiJieStub {
    private static final Logger log = LoggerFactory.getLogger(WeiJieStub.class);
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final List<Integer> TERMS = Arrays.asList(3, 6, 9, 12);
    private static final BigDecimal MIN_AMOUNT = new BigDecimal(1000);
    private static final BigDecimal MAX_AMOUNT = new BigDecimal(50000);
    private static final BigDecimal MONTHLY_RATE = new BigDecimal("0.01");
    private static final String[] DOCUMENTS = {"saveContacts", "saveFaceDetection", "savePhoneCall2"};

    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, String> applyIds = new ConcurrentHashMap<>();
    private final Map<String, Apply> applies = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    private static class Apply {
        String applyId;
        String userId;
        String sourceOrderId;
        String payChannelId;
        final Map<String, String> smsCodes = new HashMap<>();
        final Set<String> boundCards = new HashSet<>();
        final Map<String, JsonNode> documents = new HashMap<>();
        String state = "binding";
        String updateTime = now();
        String conclusion = "0";
        BigDecimal approvalAmount;
        Integer term;
        String decisionTime;
        ObjectNode loanPlan;

        void moveTo(String newState) {
            state = newState;
            updateTime = now();
        }
    }

    @PostMapping("/user/v1.0/admittance")
    public ObjectNode admittance(@RequestBody JsonNode req) {
        String identityNo = text(req, "identityNo");
        String phone = text(req, "phone");
        ObjectNode body = JSON.objectNode().put("identityNo", identityNo).put("phone", phone);
        if (!identityNo.matches("\\d{17}[\\dX]")) {
            body.put("reason", "身份证号有误");
        } else if (!phone.matches("\\d{11}")) {
            body.put("reason", "手机号有误");
        }
        return ok(body);
    }

    @PostMapping("/intoPiece/v1.0/findPlatformBank")
    public ObjectNode findPlatformBank() {
        ArrayNode banks = JSON.arrayNode();
        for (BankCodeEnum bank : BankCodeEnum.values()) {
            banks.addObject().put("bankCode", bank.weijieCode).put("bankName", bank.faceName);
        }
        ObjectNode body = JSON.objectNode();
        body.set("bankList", banks);
        return ok(body);
    }

    @PostMapping("/intoPiece/v1.0/preLoan")
    public ObjectNode preLoan(@RequestBody JsonNode req) {
        String sourceOrderId = text(req, "sourceOrderId");
        String identityNo = text(req, "identityNo");
        String cardType = text(req, "cardType");
        if (sourceOrderId.isEmpty() || identityNo.isEmpty() || cardType.isEmpty()) {
            return fail("sourceOrderId、identityNo、cardType不能为空");
        }
        String userId = userIds.computeIfAbsent(identityNo, k -> "U" + sequence.incrementAndGet());
        Apply apply = applies.get(applyIds.computeIfAbsent(sourceOrderId, k -> {
            Apply created = new Apply();
            created.applyId = "A" + sequence.incrementAndGet();
            created.userId = userId;
            created.sourceOrderId = sourceOrderId;
            created.payChannelId = "P" + sequence.incrementAndGet();
            applies.put(created.applyId, created);
            return created.applyId;
        }));
        ObjectNode body = applyBody(apply);
        if (!luhn(text(req, "bankCardNo"))) {
            return ok(body.put("bindStatus", 6).put("errorMsg", "银行卡号有误"));
        }
        if (apply.boundCards.contains(cardType)) {
            return ok(body.put("bindStatus", 5));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        apply.smsCodes.put(cardType, code);
        log.info("短信验证码 sourceOrderId={} cardType={} smsCode={}", sourceOrderId, cardType, code);
        return ok(body.put("remainTime", 60).put("bindStatus", 2));
    }

    @PostMapping("/intoPiece/v1.0/addBoundCard")
    public ObjectNode addBoundCard(@RequestBody JsonNode req) {
        Apply apply = known(req);
        String cardType = text(req, "cardType");
        String sent = null == apply ? null : apply.smsCodes.get(cardType);
        if (null == sent) {
            return fail("未发送短信验证码");
        }
        ObjectNode body = applyBody(apply);
        if (!sent.equals(text(req, "smsCode"))) {
            return ok(body.put("bindStatus", 3).put("errorMsg", "短信验证码有误"));
        }
        apply.smsCodes.remove(cardType);
        apply.boundCards.add(cardType);
        apply.moveTo("bound");
        return ok(body.put("bindStatus", 5));
    }

    @PostMapping({"/intoPiece/v1.0/saveContacts", "/intoPiece/v1.0/saveFaceDetection", "/intoPiece/v1.0/savePhoneCall2"})
    public ObjectNode saveDocument(@RequestBody JsonNode req, HttpServletRequest request) {
        Apply apply = known(req);
        if (null == apply) {
            return fail("申请不存在");
        }
        String uri = request.getRequestURI();
        apply.documents.put(uri.substring(uri.lastIndexOf('/') + 1), req);
        apply.moveTo("applied");
        return ok(applyBody(apply));
    }

    @PostMapping("/intoPiece/v1.0/confirmApply")
    public ObjectNode confirmApply(@RequestBody JsonNode req) {
        Apply apply = known(req);
        if (null == apply) {
            return fail("申请不存在");
        }
        if (apply.boundCards.size() < 2 || !apply.documents.keySet().containsAll(Arrays.asList(DOCUMENTS))) {
            return fail("绑卡或进件资料不全");
        }
        BigDecimal amount = number(text(req, "amount"));
        Integer term = integer(text(req, "term"));
        apply.term = term;
        apply.decisionTime = now();
        if (lendable(amount, term)) {
            apply.conclusion = "1";
            apply.approvalAmount = amount;
            apply.moveTo("approved");
        } else {
            apply.conclusion = "2";
            apply.moveTo("refused");
        }
        return ok(loanResult(apply));
    }

    @PostMapping("/intoPiece/v1.0/findLoanResult")
    public ObjectNode findLoanResult(@RequestBody JsonNode req) {
        Apply apply = known(req);
        return null == apply ? fail("申请不存在") : ok(loanResult(apply));
    }

    @PostMapping("/intoPiece/v1.0/orderStatus")
    public ObjectNode orderStatus(@RequestBody JsonNode req) {
        Apply apply = known(req);
        if (null == apply) {
            return fail("申请不存在");
        }
        return ok(JSON.objectNode().put("status", apply.state).put("updateTime", apply.updateTime));
    }

    @PostMapping("/intoPiece/v1.0/repaymentTrial")
    public ObjectNode repaymentTrial(@RequestBody JsonNode req) {
        Apply apply = known(req);
        BigDecimal amount = number(text(req, "amount"));
        Integer term = integer(text(req, "term"));
        if (null == apply || !lendable(amount, term)) {
            return fail("申请不存在或期数、金额不支持");
        }
        return ok(plan(amount, term));
    }

    @PostMapping("/intoPiece/v1.0/confirmLoan")
    public ObjectNode confirmLoan(@RequestBody JsonNode req) {
        Apply apply = known(req);
        BigDecimal amount = number(text(req, "loanAmount"));
        Integer term = integer(text(req, "loanTerm"));
        if (null == apply || !"approved".equals(apply.state)) {
            return fail("申请未通过审批");
        }
        if (!lendable(amount, term) || amount.compareTo(apply.approvalAmount) > 0) {
            return fail("要款金额超出审批额度或期数不支持");
        }
        apply.loanPlan = plan(amount, term);
        apply.moveTo("loaned");
        return ok(apply.loanPlan);
    }

    @PostMapping("/intoPiece/v1.0/orderRecords")
    public ObjectNode orderRecords(@RequestBody JsonNode req) {
        Apply apply = known(req);
        if (null == apply) {
            return fail("申请不存在");
        }
        if (null == apply.loanPlan) {
            ObjectNode empty = JSON.objectNode();
            empty.putArray("records");
            return ok(empty);
        }
        return ok(apply.loanPlan);
    }

    /**
     * Equal principal each period (the last takes the rounding), 1% a month on what is still owed.
     */
    private ObjectNode plan(BigDecimal amount, int term) {
        // For example, 1000 over 3 terms gives principal 333.33 and interest 10.00, then 333.33
        // and 6.67 on 666.67 still owed, and last 333.34 and 3.33, so totalInterest is 20.00.
        ObjectNode plan = JSON.objectNode().put("term", term).put("amount", amount.toPlainString());
        ArrayNode records = plan.putArray("records");
        BigDecimal principal = amount.divide(new BigDecimal(term), 2, RoundingMode.HALF_UP);
        BigDecimal owed = amount;
        BigDecimal interestSum = BigDecimal.ZERO;
        for (int period = 1; period <= term; period++) {
            BigDecimal thisPrincipal = period == term ? owed : principal;
            BigDecimal interest = owed.multiply(MONTHLY_RATE).setScale(2, RoundingMode.HALF_UP);
            records.addObject().put("period", period)
                    .put("principal", thisPrincipal.toPlainString())
                    .put("interest", interest.toPlainString())
                    .put("total", thisPrincipal.add(interest).toPlainString());
            owed = owed.subtract(thisPrincipal);
            interestSum = interestSum.add(interest);
        }
        return plan.put("totalPrincipal", amount.toPlainString())
                .put("totalInterest", interestSum.toPlainString())
                .put("totalAmount", amount.add(interestSum).toPlainString());
    }

    private ObjectNode loanResult(Apply apply) {
        ObjectNode body = JSON.objectNode()
                .put("userId", apply.userId)
                .put("orderNo", apply.sourceOrderId)
                .put("conclusion", apply.conclusion)
                .put("approvalAmount", null == apply.approvalAmount ? "" : apply.approvalAmount.toPlainString())
                .put("loanTerm", null == apply.term ? "" : apply.term.toString());
        if ("1".equals(apply.conclusion)) {
            body.put("approvalTime", apply.decisionTime);
        } else if ("2".equals(apply.conclusion)) {
            body.put("refuseTime", apply.decisionTime);
        }
        return body;
    }

    private Apply known(JsonNode req) {
        Apply apply = applies.get(text(req, "applyId"));
        return null != apply && apply.sourceOrderId.equals(text(req, "sourceOrderId")) ? apply : null;
    }

    private static ObjectNode applyBody(Apply apply) {
        return JSON.objectNode().put("userId", apply.userId).put("applyId", apply.applyId)
                .put("payChannelId", apply.payChannelId);
    }

    private static boolean lendable(BigDecimal amount, Integer term) {
        return null != amount && null != term && TERMS.contains(term)
                && amount.compareTo(MIN_AMOUNT) >= 0 && amount.compareTo(MAX_AMOUNT) <= 0;
    }

    private static boolean luhn(String cardNo) {
        if (!cardNo.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < cardNo.length(); i++) {
            int digit = cardNo.charAt(cardNo.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer integer(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(JsonNode req, String field) {
        return req.path(field).asText("");
    }

    private static String now() {
        return TimeUtil.format(LocalDateTime.now());
    }

    private static ObjectNode ok(ObjectNode body) {
        ObjectNode resp = JSON.objectNode().put("status", 200).put("message", "成功");
        resp.set("body", body);
        return resp;
    }

    private static ObjectNode fail(String message) {
        return JSON.objectNode().put("status", 400).put("message", message);
    }
}
