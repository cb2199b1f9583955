package com.valbetix.recommend;

import com.valbetix.recommend.entity.Utterance;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** Builds ACTIVE utterances for the tests, staged CONSULT and open to every profile. */
public final class TestData {

    private TestData() {
    }

    public static Utterance utterance(String id, String corpId, String intentTags, double successRate, int priority) {
        Utterance u = new Utterance();
        u.setUtteranceId(id);
        u.setCorpId(corpId);
        u.setTitle("标题" + id);
        u.setContent("内容" + id);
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
}
