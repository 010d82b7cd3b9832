/*
 * Starts the Spring Boot application; component scanning from this package picks up its services
 * and schedulers.
 */
package com.mirovio.ctmanager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CtManagerApplication {

    public static void main(String[] args) {
        SpringApplication.run(CtManagerApplication.class, args);
    }
}
