/*
 * Minimal Spring Boot web host that exposes GET /hello; the licence starter on its classpath
 * decides whether a request ever reaches that handler.
 */
package com.unicom.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：引入许可证验证 starter 后，由其自动配置保护下面的接口
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        // Returned only when the licence check lets the request through.
        return "hello";
    }
}
