/*
 * Unit tests of ExceptionService.handleWeiJieException. Each test passes an exception, an
 * ApiInfoEnum and the two invoke logs, then checks what is thrown and the status set on each log.
 * They cover an HTTP error with a JSON body, an I/O error for APIs with and without retry, and any
 * other exception.
 */
package com.lorroza.cardloan.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.exceptions.ParamException;
import com.lorroza.cardloan.exceptions.WeijieException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

public class ExceptionServiceTest {

    /**
     * Built with new, so these tests run without a Spring context or injected beans.
     */
    private final ExceptionService exceptionService = new ExceptionService();
    private final InvokeLogEntity localInvoke = new InvokeLogEntity();
    private final InvokeLogEntity otherInvoke = new InvokeLogEntity();

    private Throwable handle(Exception e, ApiInfoEnum api) {
        // catchThrowable returns the thrown exception, or null if none, so each test can assert on
        // it and then on the logs.
        return catchThrowable(() -> exceptionService.handleWeiJieException(e, api, localInvoke, otherInvoke));
    }

    @Test
    public void anHttpErrorKeepsTheRemoteMessage() {
        String body = "{\"message\":\"额度不足\"}";
        Throwable thrown = handle(new HttpServerErrorException(HttpStatus.BAD_GATEWAY, "Bad Gateway",
                body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8), ApiInfoEnum.WeiJieConfirmLoan);

        // The message field of the remote body becomes the ParamException message, and the raw
        // body is kept as otherInvoke's response.
        assertThat(thrown).isInstanceOf(ParamException.class).hasMessage("额度不足");
        assertThat(otherInvoke.getJsonResponse()).isEqualTo(body);
        assertThat(otherInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);
        assertThat(localInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);
    }

    @Test
    public void anIoErrorLeavesOnlyARetriedApiProcessing() {
        // FacePushLoanResult is used as an API that is retried. Its remote log stays Processing,
        // so a later run can find it, while the local log still fails.
        Throwable thrown = handle(new ResourceAccessException("refused"), ApiInfoEnum.FacePushLoanResult);
        assertThat(thrown).isInstanceOf(WeijieException.class);
        assertThat(((WeijieException) thrown).getCode()).isEqualTo(410);
        assertThat(otherInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Processing.code);
        assertThat(localInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);

        // The same log objects are reused. WeiJieCheckUser is not retried, so the earlier
        // Processing status is overwritten with Fail.
        handle(new ResourceAccessException("refused"), ApiInfoEnum.WeiJieCheckUser);
        assertThat(otherInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);
    }

    @Test
    public void anythingElseIsRethrown() {
        IllegalStateException e = new IllegalStateException("boom");

        // isSameAs checks that the very instance comes back, not a wrapped copy.
        assertThat(handle(e, ApiInfoEnum.WeiJieCheckUser)).isSameAs(e);
        assertThat(otherInvoke.getStatus()).isEqualTo(InvokeLogStatusEnum.Fail.code);
    }
}
