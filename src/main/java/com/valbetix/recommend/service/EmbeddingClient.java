/*
 * Turns one text into an embedding vector with a single blocking HTTP call, taking endpoint, model
 * and key from configuration and converting the reply's numbers to Double.
 */
package com.valbetix.recommend.service;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the embedding API: POST {base-url}/embeddings with {"model", "input"} and a Bearer key,
 * and returns data[0].embedding. Any failure gives an empty list, which callers read as
 * "embedding failed".
 */
@Component
public class EmbeddingClient {

    private static final Logger log = LoggerFactory.getLogger(EmbeddingClient.class);

    /**
     * Created here rather than injected, so this one RestTemplate with default settings serves
     * every call of the singleton component.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${embedding.base-url}")
    private String baseUrl;

    @Value("${embedding.model}")
    private String model;

    @Value("${embedding.api-key:}")
    private String apiKey;

    @SuppressWarnings("unchecked")
    public List<Double> embed(String text) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(apiKey);
            Map<String, Object> body = Map.of("model", model, "input", text);
            Map<String, Object> response = restTemplate.postForObject(
                    baseUrl + "/embeddings", new HttpEntity<>(body, headers), Map.class);
            // A null reply, a missing or empty data array or a missing embedding throws here or on
            // the next line and ends in the catch below.
            List<Map<String, Object>> data = (List<Map<String, Object>>) response.get("data");
            List<Number> embedding = (List<Number>) data.get(0).get("embedding");
            // Jackson reads JSON integers as Integer and decimals as Double, so mapping through
            // Number accepts both.
            return embedding.stream().map(Number::doubleValue).toList();
        } catch (Exception e) {
            log.warn("Embedding 调用失败: {}", e.getMessage());
            return List.of();
        }
    }
}
