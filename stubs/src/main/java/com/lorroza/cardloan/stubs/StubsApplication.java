package com.lorroza.cardloan.stubs;

import com.lorroza.cardloan.config.RsaConfig;
import com.lorroza.cardloan.service.ReqRespService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Stand-in servers for WeiJie (the loan partner) and Face (the traffic platform), which cannot be
 * had here. Not part of the product: it lets both programs run here from start to end.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@Import({RsaConfig.class, ReqRespService.class})
public class StubsApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }
}
