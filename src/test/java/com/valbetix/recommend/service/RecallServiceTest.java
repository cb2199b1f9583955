/*
 * Checks recall against a live Redis and database: initVectors caches vectors under
 * utterance:vector:{utteranceId}, vectorRecall finds rows by meaning, and /get tops up candidates
 * from the hot sorted set utterance:hot:{corpId}. Some tests call RecallService directly and some
 * go through MockMvc, so the whole request path is exercised too.
 */
package com.valbetix.recommend.service;

import static com.valbetix.recommend.TestData.recommendRequest;
import static com.valbetix.recommend.TestData.utterance;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.valbetix.recommend.entity.Recommendation;
import com.valbetix.recommend.entity.Utterance;
import com.valbetix.recommend.mapper.RecommendationMapper;
import com.valbetix.recommend.mapper.UtteranceMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Needs the embedding stand-in of stubs/embedding-server running. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class RecallServiceTest {

    @Autowired private RecallService recallService;
    @Autowired private UtteranceMapper utteranceMapper;
    @Autowired private RecommendationMapper recommendationMapper;
    @Autowired private RedisTemplate<String, Object> redisTemplate;
    @Autowired private MockMvc mockMvc;

    @AfterEach
    void clean() {
        utteranceMapper.delete(new LambdaQueryWrapper<Utterance>().likeRight(Utterance::getUtteranceId, "T-"));
        recommendationMapper.delete(new LambdaQueryWrapper<Recommendation>().likeRight(Recommendation::getSessionId, "T-"));
        // Removes every utterance:* key, vectors and hot lists alike, so no cached vector or hot
        // entry carries into the next test.
        redisTemplate.delete(redisTemplate.keys("utterance:*"));
    }

    @Test
    void precomputeCachesAVectorForEachActiveUtteranceWithText(CapturedOutput output) {
        utteranceMapper.insert(utterance("T-TEXT", "T-CORP", "[\"PRICE\"]", 0.5, 1));
        Utterance empty = utterance("T-EMPTY", "T-CORP", "[\"PRICE\"]", 0.5, 1);
        // Blank content and INACTIVE status are each expected to get no vector.
        empty.setContent(" ");
        utteranceMapper.insert(empty);
        Utterance inactive = utterance("T-OFF", "T-CORP", "[\"PRICE\"]", 0.5, 1);
        inactive.setStatus("INACTIVE");
        utteranceMapper.insert(inactive);

        recallService.initVectors();

        assertThat(redisTemplate.hasKey("utterance:vector:T-TEXT")).isTrue();
        assertThat(redisTemplate.hasKey("utterance:vector:T-EMPTY")).isFalse();
        assertThat(redisTemplate.hasKey("utterance:vector:T-OFF")).isFalse();
        // The expected log counts one new vector out of two, so the INACTIVE row is expected not
        // to count and the blank one not to be cached.
        assertThat(output).contains("新缓存: 1/2");
    }

    @Test
    void vectorRecallFindsAnUtteranceThatMeansTheSameThoughItsTagsDoNotMatch() throws Exception {
        // Tags OTHER match no intent and success 0.1 with priority 9 ranks low, so only the
        // meaning of contentText can bring this row back.
        Utterance price = utterance("T-PRICE", "T-CORP", "[\"OTHER\"]", 0.1, 9);
        price.setContentText("课程价格是每学期3000元");
        utteranceMapper.insert(price);
        Utterance score = utterance("T-SCORE", "T-CORP", "[\"OTHER\"]", 0.1, 9);
        score.setContentText("孩子数学成绩不好怎么办");
        utteranceMapper.insert(score);
        recallService.initVectors();

        assertThat(recallService.vectorRecall("这个课程多少钱？", "T-CORP"))
                .extracting(Utterance::getUtteranceId).containsExactly("T-PRICE");
        // With T-SCORE made hot, the full request is expected to return both rows: T-PRICE through
        // its vector, T-SCORE through the hot list.
        redisTemplate.opsForZSet().add("utterance:hot:T-CORP", "T-SCORE", 1);
        recommend("这个课程多少钱？")
                .andExpect(jsonPath("$.data[*].utteranceId", Matchers.containsInAnyOrder("T-PRICE", "T-SCORE")));
    }

    @Test
    void hotUtterancesAreAddedWhenFewerThanThreeCandidates() throws Exception {
        // One PRICE row matches the rule, so candidates number fewer than three and hot rows are
        // added.
        utteranceMapper.insert(utterance("T-RULE", "T-CORP", "[\"PRICE\"]", 0.1, 1));
        utteranceMapper.insert(utterance("T-HOT", "T-CORP", "[\"OTHER\"]", 0.1, 1));
        utteranceMapper.insert(utterance("T-BEST", "T-CORP", "[\"OTHER\"]", 0.9, 1));

        // While the hot list names T-HOT, T-BEST is expected absent despite success 0.9, so hot
        // rows come from the list, not by rate.
        redisTemplate.opsForZSet().add("utterance:hot:T-CORP", "T-HOT", 100);
        recommend(null)
                .andExpect(jsonPath("$.data[*].utteranceId", Matchers.containsInAnyOrder("T-RULE", "T-HOT")));

        // With no hot list for the corp, both OTHER rows are expected to be added.
        redisTemplate.delete("utterance:hot:T-CORP");
        recommend(null)
                .andExpect(jsonPath("$.data[*].utteranceId", Matchers.containsInAnyOrder("T-RULE", "T-HOT", "T-BEST")));
    }

    private ResultActions recommend(String message) throws Exception {
        MockHttpServletRequestBuilder request = recommendRequest("T-S", "T-CORP");
        // A null message sends no message parameter at all rather than an empty one.
        return mockMvc.perform(message != null ? request.param("message", message) : request);
    }
}
