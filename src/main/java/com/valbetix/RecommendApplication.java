package com.valbetix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the service. Placed in com.valbetix so that com.valbetix.recommend and com.valbetix.common
 * are both scanned, with the @Mapper interfaces beneath them.
 */
@SpringBootApplication
public class RecommendApplication {
    /**
     * Component scanning starts at this class's package, so moving it deeper would drop beans in
     * sibling packages.
     */
    public static void main(String[] args) {
        SpringApplication.run(RecommendApplication.class, args);
    }
}
