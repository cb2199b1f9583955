/*
 * Drives the recommend endpoints end to end through MockMvc against the test-profile database and
 * checks both the JSON answer and the rows written. The /get tests insert utterances, call the
 * endpoint and read the Recommendation row it logs; the feedback test chains /get and /feedback
 * through the returned recommendationId. Every id and session used starts with "T-" so the cleanup
 * after each test removes only these rows.
 */
package com.valbetix.recommend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static com.valbetix.recommend.TestData.recommendRequest;
import static com.valbetix.recommend.TestData.utterance;

import com.valbetix.recommend.entity.Recommendation;
import com.valbetix.recommend.entity.Utterance;
import com.valbetix.recommend.mapper.RecommendationMapper;
import com.valbetix.recommend.mapper.UtteranceMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class RecommendControllerTest {

    @Autowired private MockMvc mockMvc;
    @Autowired private UtteranceMapper utteranceMapper;
    @Autowired private RecommendationMapper recommendationMapper;

    @AfterEach
    void clean() {
        // Deletes by prefix, so a test that used an id without "T-" would leave its rows behind
        // for later tests.
        utteranceMapper.delete(new LambdaQueryWrapper<Utterance>().likeRight(Utterance::getUtteranceId, "T-"));
        recommendationMapper.delete(new LambdaQueryWrapper<Recommendation>().likeRight(Recommendation::getSessionId, "T-"));
    }

    @Test
    void getRanksRuleMatchesFallsBackToEveryCorpAndLogsTheRecommendation() throws Exception {
        Utterance low = utterance("T-LOW", "T-CORP", "[\"PRICE\"]", 0.2, 5);
        // A null priority must not break ranking; the test still expects this row third, behind
        // the two with higher success rates.
        low.setPriority(null);
        utteranceMapper.insert(low);
        utteranceMapper.insert(utterance("T-TOP", "T-CORP", "[\"PRICE\"]", 0.9, 1));
        utteranceMapper.insert(utterance("T-MID", "T-CORP", "[\"PRICE\"]", 0.6, 3));
        // Tagged SCORE, so despite success 1.0 and priority 1 the test expects it absent while
        // three PRICE rows match.
        utteranceMapper.insert(utterance("T-OFF", "T-CORP", "[\"SCORE\"]", 1.0, 1));

        // T-NONE owns no utterances, yet the same three T-CORP rows are expected, which checks the
        // fallback to every corp; each corp gets its own session id so each call logs a separate
        // row.
        for (String corpId : new String[] {"T-CORP", "T-NONE"}) {
            mockMvc.perform(recommendRequest("T-S-" + corpId, corpId))
                    .andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.data.length()").value(3))
                    .andExpect(jsonPath("$.data[0].utteranceId").value("T-TOP"))
                    .andExpect(jsonPath("$.data[1].utteranceId").value("T-MID"))
                    .andExpect(jsonPath("$.data[2].utteranceId").value("T-LOW"))
                    .andExpect(jsonPath("$.data[0].title").value("标题T-TOP"))
                    .andExpect(jsonPath("$.data[0].content").value("内容T-TOP"))
                    .andExpect(jsonPath("$.data[0].source").value("规则匹配"));
        }

        // selectOne fails when more than one row matches, so this also checks that one call logs
        // exactly one row for the session; recommendedCount must equal the three items returned.
        Recommendation rec = recommendationMapper.selectOne(new LambdaQueryWrapper<Recommendation>()
                .eq(Recommendation::getSessionId, "T-S-T-CORP"));
        assertThat(rec.getRecommendedCount()).isEqualTo(3);
        assertThat(rec.getPrimaryIntent()).isEqualTo("PRICE");
        assertThat(rec.getCreatedAt()).isNotNull();
    }

    @Test
    void feedbackIsStoredOnTheRowWhoseIdTheRecommendationReturned() throws Exception {
        utteranceMapper.insert(utterance("T-FB", "T-CORP", "[\"PRICE\"]", 0.5, 1));
        String body = mockMvc.perform(recommendRequest("T-S-FB", "T-CORP"))
                .andReturn().getResponse().getContentAsString();
        // The id comes from the first item of the answer, so the feedback below only lands if /get
        // returned the id of the row it stored.
        String recommendationId = JsonPath.read(body, "$.data[0].recommendationId");

        mockMvc.perform(post("/api/v1/recommend/feedback")
                        .param("recommendationId", recommendationId).param("action", "ADOPTED")
                        .param("feedback", "有用").param("reason", "价格清楚"))
                .andExpect(jsonPath("$.code").value(200));

        Recommendation stored = recommendationMapper.selectOne(new LambdaQueryWrapper<Recommendation>()
                .eq(Recommendation::getRecommendationId, recommendationId));
        assertThat(stored.getSessionId()).isEqualTo("T-S-FB");
        assertThat(stored.getStaffAction()).isEqualTo("ADOPTED");
        assertThat(stored.getFeedback()).isEqualTo("有用");
        assertThat(stored.getFeedbackReason()).isEqualTo("价格清楚");
        assertThat(stored.getActionTime()).isNotNull();
    }

    @Test
    void blankParameterAnswersItsMessageAndWritesNothing() throws Exception {
        // Counts all rows, not only "T-" ones, so the comparison proves the rejected call wrote
        // nothing.
        long rows = recommendationMapper.selectCount(null);

        mockMvc.perform(recommendRequest("", "T-CORP"))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("sessionId不能为空"));

        assertThat(recommendationMapper.selectCount(null)).isEqualTo(rows);
    }

    @Test
    void eachItemKeepsItsOwnSourceWhenAHotUtteranceOutranksARuleMatch() throws Exception {
        // The only rule match has low success and the lowest priority, 10, while the SCORE row is
        // expected first, and each item must report its own source rather than one for the whole
        // answer.
        utteranceMapper.insert(utterance("T-RULE", "T-CORP", "[\"PRICE\"]", 0.1, 10));
        utteranceMapper.insert(utterance("T-HOT", "T-CORP", "[\"SCORE\"]", 0.9, 1));

        mockMvc.perform(recommendRequest("T-S-SRC", "T-CORP"))
                .andExpect(jsonPath("$.data[0].utteranceId").value("T-HOT"))
                .andExpect(jsonPath("$.data[0].source").value("热门推荐"))
                .andExpect(jsonPath("$.data[1].utteranceId").value("T-RULE"))
                .andExpect(jsonPath("$.data[1].source").value("规则匹配"));
    }
}
