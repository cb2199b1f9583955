/*
 * Test fixtures: one factory fills every Utterance column with fixed values so a test varies only
 * id, corp, intent tags, success rate and priority, and one builder makes the /get request a test
 * sends for a given session and corp.
 */
package com.valbetix.recommend;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.valbetix.recommend.entity.Utterance;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Builds ACTIVE utterances for the tests, staged CONSULT and open to every profile, and /get
 * requests for intent PRICE at stage CONSULT.
 */
public final class TestData {

    private TestData() {
    }

    public static Utterance utterance(String id, String corpId, String intentTags, double successRate, int priority) {
        Utterance u = new Utterance();
        u.setUtteranceId(id);
        u.setCorpId(corpId);
        // Title and content follow the id, so "T-TOP" gives "标题T-TOP" and "内容T-TOP", which the
        // controller test checks.
        u.setTitle("标题" + id);
        u.setContent("内容" + id);
        // Tags are stored as given, so callers pass JSON text such as "[\"PRICE\"]"; contentText
        // stays null unless the test sets it.
        u.setIntentTags(intentTags);
        u.setStageTags("[\"CONSULT\"]");
        u.setProfileTags("[\"通用\"]");
        u.setSuccessRate(BigDecimal.valueOf(successRate));
        u.setUsedCount(10);
        u.setPriority(priority);
        u.setStatus("ACTIVE");
        u.setUpdatedAt(LocalDateTime.now());
        return u;
    }

    public static MockHttpServletRequestBuilder recommendRequest(String sessionId, String corpId) {
        return post("/api/v1/recommend/get")
                .param("sessionId", sessionId).param("customerId", "c1").param("staffId", "s1")
                .param("corpId", corpId).param("intentCode", "PRICE").param("stage", "CONSULT");
    }
}
