/*
 * Produces candidate utterances through three independent paths backed by the Utterance table and
 * Redis. At startup, initVectors embeds the text of each ACTIVE utterance that has no cached
 * vector and stores it as a JSON array under a per-id key. vectorRecall later scans those keys and
 * compares them with the message's embedding. ruleRecall filters by intent, stage and profile
 * tags, and hotRecall reads a per-corp Redis sorted set. The paths first restrict results to the
 * caller's corpId and repeat the query without that filter when it yields nothing; vectorRecall
 * falls back to hotRecall when it cannot produce matches.
 */
package com.valbetix.recommend.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.recommend.entity.Utterance;
import com.valbetix.recommend.mapper.UtteranceMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Service;

/**
 * 召回服务 - 三路召回（规则+向量+热门）
 *
 * 1. 向量余弦相似度计算
 * 2. 启动时预计算 Embedding 并缓存到 Redis
 * 3. 实时文本向量获取（EmbeddingClient）
 * 4. 热门召回空结果兜底
 * 5. 各路降级日志
 */
@Service
public class RecallService {

    private static final Logger log = LoggerFactory.getLogger(RecallService.class);

    @Autowired
    private UtteranceMapper utteranceMapper;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private EmbeddingClient embeddingClient;

    /**
     * Each key is this prefix plus an utterance id and holds the vector as a JSON string;
     * vectorRecall recovers the id by stripping the prefix.
     */
    private static final String VECTOR_KEY_PREFIX = "utterance:vector:";
    /**
     * Base name only: hotRecall appends ":" and the corpId, so each corp has its own sorted set.
     */
    private static final String HOT_KEY = "utterance:hot";

    /**
     * 启动时预计算所有 ACTIVE 话术的 Embedding 向量
     */
    @PostConstruct
    public void initVectors() {
        // Runs once after injection and calls the embedding client one utterance at a time, so
        // startup time grows with the number of uncached utterances.
        log.info("开始预计算话术 Embedding...");
        try {
            List<Utterance> all = utteranceMapper.selectList(
                    new LambdaQueryWrapper<Utterance>().eq(Utterance::getStatus, "ACTIVE"));
            int cached = 0;
            for (Utterance u : all) {
                String key = VECTOR_KEY_PREFIX + u.getUtteranceId();
                // 已有缓存则跳过
                if (Boolean.TRUE.equals(redisTemplate.hasKey(key))) {
                    continue;
                }
                // 优先使用 content_text 生成向量，fallback 到 content
                String text = u.getContentText() != null ? u.getContentText() : u.getContent();
                // Utterances with blank text get no vector, so vectorRecall can never return them.
                if (text == null || text.trim().isEmpty()) {
                    continue;
                }
                List<Double> vector = embeddingClient.embed(text);
                // An empty result from embed counts as a failure and nothing is written, so that
                // utterance is retried at the next startup.
                if (!vector.isEmpty()) {
                    redisTemplate.opsForValue().set(key, JsonUtils.toJson(vector));
                    cached++;
                }
            }
            // The model name and dimension in this message are literal text, not values read from
            // the client.
            log.info("Embedding 预计算完成, 新缓存: {}/{}, 模型: text-embedding-v1, 维度: 1536",
                    cached, all.size());
        } catch (Exception e) {
            // Any exception stops the remaining utterances, but vectors already written stay
            // cached. The exception is caught, so bean creation continues.
            log.error("Embedding 预计算失败: {}", e.getMessage());
        }
    }

    /**
     * 路径 1：规则召回 - 基于意图、阶段、画像匹配
     */
    public List<Utterance> ruleRecall(
            String intentCode,
            String stage,
            String studentType,
            String corpId) {

        LambdaQueryWrapper<Utterance> wrapper = new LambdaQueryWrapper<>();

        wrapper.eq(Utterance::getCorpId, corpId)
                .eq(Utterance::getStatus, "ACTIVE");

        List<Utterance> all = utteranceMapper.selectList(wrapper);

        // fallback: 如果指定 corpId 无数据，返回所有 ACTIVE 话术
        if (all == null || all.isEmpty()) {
            // This fallback fires only when the corp has no ACTIVE utterances at all. If it has
            // some but none match the tags, the result is an empty list.
            log.warn("corpId={} 无匹配话术，回退到通用查询", corpId);
            wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(Utterance::getStatus, "ACTIVE");
            all = utteranceMapper.selectList(wrapper);
        }

        // Intent and stage tags are parsed from their JSON arrays and matched whole, so "A1" does
        // not match "A12".
        return all.stream()
                .filter(u -> {
                    String intentTagsStr = u.getIntentTags();
                    String stageTagsStr = u.getStageTags();
                    String profileTagsStr = u.getProfileTags();

                    // Null intent or stage tags never match, so such utterances are never returned
                    // by this path.
                    boolean intentMatch = intentTagsStr != null && JsonUtils.fromJsonList(intentTagsStr, String.class).contains(intentCode);
                    boolean stageMatch = stageTagsStr != null && JsonUtils.fromJsonList(stageTagsStr, String.class).contains(stage);
                    // 如果 profileTags 为空，或者包含"通用"，则认为匹配；否则检查是否包含 studentType
                    boolean profileMatch = profileTagsStr == null || profileTagsStr.isEmpty() ||
                            "通用".equals(studentType) || profileTagsStr.contains("通用") ||
                            profileTagsStr.contains(studentType);

                    // Unlike intent and stage, profile matching is a substring test on the raw tag
                    // text. It passes whenever the requested type is 通用 or the tags mention 通用
                    // anywhere. Survivors are ordered by ascending priority number, with nulls
                    // last, and capped at 20.
                    return intentMatch && stageMatch && profileMatch;
                })
                .sorted(Comparator.comparing(Utterance::getPriority, Comparator.nullsLast(Comparator.naturalOrder())))
                .limit(20)
                .collect(Collectors.toList());
    }

    /**
     * 路径 2：向量召回 - 基于语义相似度
     *
     * 流程：
     * 1. 获取消息文本 Embedding 向量
     * 2. 从 Redis 读取所有话术向量
     * 3. 计算余弦相似度 Top-10
     * 4. 低于阈值或无缓存时降级到热门召回
     */
    public List<Utterance> vectorRecall(String message, String corpId) {
        // A blank message returns an empty list directly rather than falling back to the hot list.
        if (message == null || message.trim().isEmpty()) {
            return List.of();
        }

        // 获取消息 Embedding
        List<Double> msgVector = embeddingClient.embed(message);
        // An empty embedding is the client's failure signal, the same convention initVectors
        // relies on.
        if (msgVector.isEmpty()) {
            log.warn("消息 Embedding 获取失败，回退到热门口话术");
            return hotRecall(corpId);
        }

        // The pattern matches vectors of every corp, and each is then read separately, so cost
        // grows with the total number of cached utterances.
        Set<String> keys = redisTemplate.keys(VECTOR_KEY_PREFIX + "*");
        if (keys == null || keys.isEmpty()) {
            log.warn("Redis 中无话术向量，回退到热门口话术");
            return hotRecall(corpId);
        }

        Map<String, Double> similarityMap = new HashMap<>();
        for (String key : keys) {
            // The cast relies on initVectors having stored each vector as a JSON string.
            String vectorJson = (String) redisTemplate.opsForValue().get(key);
            if (vectorJson == null || vectorJson.isEmpty()) {
                continue;
            }
            List<Double> utteranceVector = JsonUtils.fromJsonList(vectorJson, Double.class);
            if (utteranceVector == null || utteranceVector.isEmpty()) {
                continue;
            }
            double sim = cosineSimilarity(msgVector, utteranceVector);
            // The threshold is strict. Example: [1,0] against [1,1] gives 1 / √2 ≈ 0.707, which is
            // dropped.
            if (sim > 0.75) {
                // Stripping the prefix yields the id, since keys are built as prefix plus id.
                String utteranceId = key.replace(VECTOR_KEY_PREFIX, "");
                similarityMap.put(utteranceId, sim);
            }
        }

        // Reached when no vector passes the threshold, including when none have a matching length.
        if (similarityMap.isEmpty()) {
            log.info("向量相似度均低于阈值，回退到热门口话术");
            return hotRecall(corpId);
        }

        // 取 Top-10
        List<String> utteranceIds = similarityMap.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(10)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // At most ten ids reach this query, and it re-filters by corp and ACTIVE, so fewer rows
        // may return. The rows come back in database order, not similarity order, and the
        // similarity values are not passed on.
        List<Utterance> result = utteranceMapper.selectList(
                new LambdaQueryWrapper<Utterance>()
                        .eq(Utterance::getCorpId, corpId)
                        .in(Utterance::getUtteranceId, utteranceIds)
                        .eq(Utterance::getStatus, "ACTIVE"));

        // fallback: corpId 无匹配则不限 corpId 查询
        if (result == null || result.isEmpty()) {
            // This retry drops the corp filter, so utterances of other corps can be returned when
            // their vectors were the closest.
            result = utteranceMapper.selectList(
                    new LambdaQueryWrapper<Utterance>()
                            .in(Utterance::getUtteranceId, utteranceIds)
                            .eq(Utterance::getStatus, "ACTIVE"));
        }

        return result;
    }

    /**
     * 路径 3：热门召回 - 基于 Redis 热门榜，兜底按成功率
     */
    public List<Utterance> hotRecall(String corpId) {
        // 从 Redis ZSet 读取热门话术
        Set<ZSetOperations.TypedTuple<Object>> hotSet = redisTemplate.opsForZSet()
                .reverseRangeWithScores(HOT_KEY + ":" + corpId, 0, 9);

        // reverseRangeWithScores with 0 to 9 returns up to ten members, highest score first.
        if (hotSet != null && !hotSet.isEmpty()) {
            // Members are cast to String, so the sorted set must hold utterance ids as strings.
            List<String> utteranceIds = hotSet.stream()
                    .map(t -> (String) t.getValue())
                    .collect(Collectors.toList());

            // As in vectorRecall, row order follows the database, not the hot ranking.
            List<Utterance> result = utteranceMapper.selectList(
                    new LambdaQueryWrapper<Utterance>()
                            .eq(Utterance::getCorpId, corpId)
                            .in(Utterance::getUtteranceId, utteranceIds)
                            .eq(Utterance::getStatus, "ACTIVE"));

            // fallback: corpId 无匹配则不限 corpId 查询
            if (result == null || result.isEmpty()) {
                result = utteranceMapper.selectList(
                        new LambdaQueryWrapper<Utterance>()
                                .in(Utterance::getUtteranceId, utteranceIds)
                                .eq(Utterance::getStatus, "ACTIVE"));
            }

            // If the hot ids match no ACTIVE row even without the corp filter, an empty list is
            // returned here. The success-rate path is used only when the sorted set itself is
            // empty.
            return result;
        }

        // 热门榜为空，降级返回当前 corpId 按成功率 Top-10
        List<Utterance> result = utteranceMapper.selectList(
                new LambdaQueryWrapper<Utterance>()
                        .eq(Utterance::getCorpId, corpId)
                        .eq(Utterance::getStatus, "ACTIVE")
                        .orderByDesc(Utterance::getSuccessRate)
                        .last("LIMIT 10"));

        // fallback: corpId 无匹配则降级返回全部
        if (result == null || result.isEmpty()) {
            // The last resort spans all corps, so an empty list results only when no ACTIVE
            // utterance exists anywhere.
            result = utteranceMapper.selectList(
                    new LambdaQueryWrapper<Utterance>()
                            .eq(Utterance::getStatus, "ACTIVE")
                            .orderByDesc(Utterance::getSuccessRate)
                            .last("LIMIT 10"));
        }

        return result;
    }

    // ==================== 工具方法 ====================

    /**
     * 计算余弦相似度
     */
    private double cosineSimilarity(List<Double> v1, List<Double> v2) {
        // Vectors of different lengths, such as those from another embedding dimension, score 0
        // and never pass the recall threshold.
        if (v1 == null || v2 == null || v1.size() != v2.size() || v1.isEmpty()) {
            return 0.0;
        }
        double dotProduct = 0.0;
        double norm1 = 0.0;
        double norm2 = 0.0;
        // Dot product and both squared norms are accumulated in a single pass.
        for (int i = 0; i < v1.size(); i++) {
            double d1 = v1.get(i);
            double d2 = v2.get(i);
            dotProduct += d1 * d2;
            norm1 += d1 * d1;
            norm2 += d2 * d2;
        }
        // A zero vector would cause division by zero, so it scores 0 instead.
        if (norm1 == 0 || norm2 == 0) {
            return 0.0;
        }
        return dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2));
    }
}
