/*
 * Unit-tests RankingService without Spring: the top-five cap and the MMR reordering that trades
 * success rate for tag diversity.
 */
package com.valbetix.recommend.service;

import static com.valbetix.recommend.TestData.utterance;
import static org.assertj.core.api.Assertions.assertThat;

import com.valbetix.recommend.entity.Utterance;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RankingServiceTest {

    private final RankingService rankingService = new RankingService();

    @Test
    void returnsAtMostFive() {
        List<Utterance> candidates = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each candidate gets its own tag, so no two are alike and the cap alone must cut
            // seven to five.
            candidates.add(utterance("U" + i, "corp", "[\"T" + i + "\"]", 0.5, 1));
        }
        assertThat(rankingService.rank(candidates)).hasSize(5);
    }

    @Test
    void mmrPutsADistinctUtteranceAheadOfANearDuplicateOfTheTop() {
        Utterance top = utterance("TOP", "corp", "[\"PRICE\"]", 0.9, 1);
        Utterance nearDuplicate = utterance("DUP", "corp", "[\"PRICE\"]", 0.85, 1);
        Utterance distinct = utterance("OTHER", "corp", "[\"SCORE\"]", 0.6, 1);

        // Input order is shuffled so the expected order can come only from ranking: DUP beats
        // OTHER on success, 0.85 to 0.6, but shares TOP's PRICE tag and drops last.
        List<Utterance> ranked = rankingService.rank(List.of(nearDuplicate, distinct, top));

        assertThat(ranked).extracting(Utterance::getUtteranceId).containsExactly("TOP", "OTHER", "DUP");
    }
}
