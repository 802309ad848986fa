/*
 * Starts the Spring Boot application; package scanning from here picks up the scheduled loan-flow
 * jobs in the job package.
 */
package com.lorroza.cardloan;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CardloanFlowTaskApplication {

    public static void main(String[] args) {
        SpringApplication.run(CardloanFlowTaskApplication.class, args);
    }
}
