/*
 * Boots the Spring application and takes over MVC setup from Boot's auto-configuration, since the
 * class extends WebMvcConfigurationSupport. Every request passes through the timing interceptor,
 * and every response body passes through a logging advice before it is written. The interceptor's
 * preHandle stores the "reqApiName" request attribute, and the advice reads that attribute to
 * label its log line, so the advice relies on the interceptor having run for the same request. At
 * startup, run writes one ApiInfoEntity per ApiInfoEnum constant through the repository.
 */
package com.lorroza.cardloan;

import com.lorroza.cardloan.entity.ApiInfoEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.interceptors.ReqTimeInterceptor;
import com.lorroza.cardloan.repository.ApiInfoRepository;
import com.lorroza.cardloan.utils.JsonUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Bean;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ServletComponentScan
@SpringBootApplication
public class CardloanFlowWebApplication  extends WebMvcConfigurationSupport implements CommandLineRunner {
	private static Logger logger = LoggerFactory.getLogger(CardloanFlowWebApplication.class);

	@Autowired
	private ApiInfoRepository apiInfoRepository;

	public static void main(String[] args) {
		SpringApplication.run(CardloanFlowWebApplication.class, args);
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new ReqTimeInterceptor()).addPathPatterns("/**");

	}

	/**
	 * 接口返回拦截处理
	 * @return RequestMappingHandlerAdapter
	 */
	@Bean
	@Override
	public RequestMappingHandlerAdapter requestMappingHandlerAdapter() {
		// Starting from the superclass adapter keeps its default setup; the only change is that
		// the body-advice list is set to this one advice.
		RequestMappingHandlerAdapter adapter = super.requestMappingHandlerAdapter();
		adapter.setResponseBodyAdvice(Collections.singletonList(new ResponseBodyAdvice<Object>() {
			@Override
			public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
				// Returning true applies the advice to every return type and every converter.
				return true;
			}

			@Override
			public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
                // The cast depends on running in a servlet container, where Spring passes a
                // ServletServerHttpRequest.
                ServletServerHttpRequest req = (ServletServerHttpRequest) request;
				String reqApiName = req.getServletRequest().getAttribute("reqApiName").toString();
				logger.info("请求接口响应-【{}】：【{}】", reqApiName, JsonUtil.toJson(body));
				// The body is returned unchanged, so this advice only logs the response.
				return body;
			}
		}));
		return adapter;
	}



	@Override
	public void run(String... args) throws Exception {
		// Each enum constant becomes an entity with the same id, uri and name, so the stored rows
		// mirror the enum.
		List<ApiInfoEntity> collect = Arrays.stream(ApiInfoEnum.values()).map(apiInfoEnum -> {
			ApiInfoEntity apiInfoEntity = new ApiInfoEntity();
			apiInfoEntity.setId(apiInfoEnum.id);
			apiInfoEntity.setUri(apiInfoEnum.uri);
			apiInfoEntity.setName(apiInfoEnum.name);
			// The byte cast keeps only the low 8 bits, so a belong code outside -128..127 would be
			// stored as a different number.
			apiInfoEntity.setBelong((byte) apiInfoEnum.belong.code);
			return apiInfoEntity;
		}).collect(Collectors.toList());
		apiInfoRepository.save(collect);
	}
}
