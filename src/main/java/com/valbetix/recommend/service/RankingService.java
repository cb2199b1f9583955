/*
 * Turns a list of candidate utterances into at most five picks. rank scores each candidate once
 * with a fixed weighted sum of success rate, usage count, priority and freshness, and sorts by
 * that score in descending order. It then hands the list to mmrReRank, which repeatedly takes the
 * candidate with the best balance of high score and low intent-tag overlap with what has already
 * been picked. No state is kept between calls; intent tags are parsed from JSON on every
 * similarity comparison.
 */
package com.valbetix.recommend.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.recommend.entity.Utterance;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 排序服务 - 多指标加权打分 + MMR 多样性控制
 */
@Service
public class RankingService {

    private static final Logger log = LoggerFactory.getLogger(RankingService.class);

    // 权重配置（多指标加权）
    private static final double WEIGHT_SUCCESS_RATE = 0.35;
    private static final double WEIGHT_USED_COUNT = 0.20;
    private static final double WEIGHT_PRIORITY = 0.25;
    private static final double WEIGHT_FRESHNESS = 0.20;

    // MMR 多样性系数
    private static final double MMR_LAMBDA = 0.5;

    /**
     * 排序 - 多指标打分 + MMR 重排
     * 
     * @param candidates 候选话术
     * @return 排序后的前 5 条
     */
    public List<Utterance> rank(List<Utterance> candidates) {
        // Null or empty input returns an immutable empty list without any scoring.
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }

        // 1. 计算每条话术的加权分数
        List<ScoredUtterance> scoredList = candidates.stream()
                .map(this::scoreUtterance)
                .sorted(Comparator.comparingDouble(ScoredUtterance::getScore).reversed())
                .collect(Collectors.toList());

        // 2. MMR 多样性控制
        return mmrReRank(scoredList);
    }

    /**
     * 计算单条话术分数
     */
    private ScoredUtterance scoreUtterance(Utterance u) {
        // 接受率（已经是 0~1）
        double successRate = u.getSuccessRate() != null ? u.getSuccessRate().doubleValue() : 0.0;

        // 使用次数（对数归一化，以 1000 次为基准）
        double usedCount = u.getUsedCount() != null ? Math.log1p(u.getUsedCount()) / Math.log(1000) : 0.0;

        // 优先级（1~10，数字越小优先级越高，转换为 0~1，使用 11 保证最小值 > 0）
        double priority = u.getPriority() != null ? (11 - u.getPriority()) / 10.0 : 0.5;

        // 新鲜度（距离上次更新时间，越新越好）
        double freshness = calculateFreshness(u);

        // 加权求和
        double totalScore = successRate * WEIGHT_SUCCESS_RATE +
                usedCount * WEIGHT_USED_COUNT +
                priority * WEIGHT_PRIORITY +
                freshness * WEIGHT_FRESHNESS;

        // Example: success rate 0.6, 99 uses (ln 100 / ln 1000 ≈ 0.667), priority 3 ((11 - 3) / 10
        // = 0.8) and an update 6 days ago (0.8) give 0.21 + 0.133 + 0.2 + 0.16 ≈ 0.703. The
        // weights sum to 1.0, so the total stays within 0 to 1 while each factor does; usage above
        // 999 pushes its factor past 1.
        return new ScoredUtterance(u, totalScore);
    }

    /**
     * 计算新鲜度（0~1）
     */
    private double calculateFreshness(Utterance u) {
        // A missing update time gets the neutral 0.5, matching the default used for a missing
        // priority.
        if (u.getUpdatedAt() == null) {
            return 0.5;
        }

        // toDays truncates, so 29 days 23 hours counts as 29 and scores 1 - 29/30 ≈ 0.033; 15 days
        // scores 0.5, and 30 or more scores 0.
        long daysAgo = Duration.between(u.getUpdatedAt(), LocalDateTime.now()).toDays();

        // 30 天内线性衰减
        return Math.max(0.0, 1.0 - daysAgo / 30.0);
    }

    /**
     * MMR 多样性重排
     */
    private List<Utterance> mmrReRank(List<ScoredUtterance> scoredList) {
        // The selection order is also the output order.
        List<Utterance> result = new ArrayList<>();
        Set<String> selectedIds = new HashSet<>();

        // 选择前 5 条
        while (result.size() < 5 && !scoredList.isEmpty()) {
            // 找出下一个最佳候选
            ScoredUtterance best = null;
            // Similarity is at most 1, so any candidate with a non-negative score has an MMR score
            // of at least -0.5 and beats this starting value.
            double bestMmrScore = -1;

            for (ScoredUtterance candidate : scoredList) {
                // Picked entries stay in scoredList, so they are skipped by id here; this also
                // skips later entries that share an id with a pick.
                if (selectedIds.contains(candidate.getUtterance().getUtteranceId())) {
                    continue;
                }

                // 计算 MMR 分数 = λ * 原始分数 - (1-λ) * 与已选结果的最大相似度
                double maxSimilarity = 0;
                for (Utterance selected : result) {
                    double sim = similarity(candidate.getUtterance(), selected);
                    maxSimilarity = Math.max(maxSimilarity, sim);
                }

                // Example: after the top item is picked, a 0.70 candidate sharing 2/3 of its tags
                // scores 0.35 - 0.333 ≈ 0.017, while a 0.50 candidate with no shared tags scores
                // 0.25 and wins.
                double mmrScore = MMR_LAMBDA * candidate.getScore() - (1 - MMR_LAMBDA) * maxSimilarity;

                // Strict comparison keeps the earlier entry on ties, which is the one with the
                // higher raw score given the descending sort.
                if (mmrScore > bestMmrScore) {
                    bestMmrScore = mmrScore;
                    best = candidate;
                }
            }

            // best is null once every remaining entry's id is already selected, for example when
            // three candidates give three results. scoredList never shrinks, so this break is what
            // ends the loop early.
            if (best == null) {
                break;
            }

            result.add(best.getUtterance());
            selectedIds.add(best.getUtterance().getUtteranceId());
        }

        return result;
    }

    /**
     * 计算两条话术的相似度（基于 IntentTags 交集）
     */
    private double similarity(Utterance u1, Utterance u2) {
        // 简化计算：基于 intentTags 的交集比例
        Set<String> tags1 = new HashSet<>();
        Set<String> tags2 = new HashSet<>();

        if (u1.getIntentTags() != null) {
            tags1.addAll(JsonUtils.fromJsonList(u1.getIntentTags(), String.class));
        }
        if (u2.getIntentTags() != null) {
            tags2.addAll(JsonUtils.fromJsonList(u2.getIntentTags(), String.class));
        }

        // An utterance with no tags has similarity 0 with everything, so it is never penalised for
        // redundancy.
        if (tags1.isEmpty() || tags2.isEmpty()) {
            return 0.0;
        }

        Set<String> intersection = new HashSet<>(tags1);
        intersection.retainAll(tags2);

        // Dividing by the larger set keeps the value within 0 to 1. Example: {a,b,c} and {b,c}
        // share 2 tags, giving 2/3 ≈ 0.667.
        return (double) intersection.size() / Math.max(tags1.size(), tags2.size());
    }

    /**
     * 带分数的话术
     */
    private static class ScoredUtterance {
        /**
         * Pairs each utterance with its precomputed score, so sorting and MMR do not recompute it.
         */
        private final Utterance utterance;
        private final double score;

        ScoredUtterance(Utterance utterance, double score) {
            this.utterance = utterance;
            this.score = score;
        }

        Utterance getUtterance() {
            return utterance;
        }

        double getScore() {
            return score;
        }
    }
}
