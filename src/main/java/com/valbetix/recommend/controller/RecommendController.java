/*
 * Serves recommendation requests and records staff feedback on them. The get endpoint gathers
 * candidate utterances from rule, vector and hot recall, merges them by utterance ID, ranks them
 * through the ranking service, stores one Recommendation row for the request and returns the
 * ranked utterances, each tagged with that row's recommendationId. The feedback endpoint later
 * finds that row by the same recommendationId and writes the staff action onto it, so get must
 * have run before feedback can succeed for an ID.
 */
package com.valbetix.recommend.controller;

import com.valbetix.common.result.Result;
import com.valbetix.recommend.entity.Recommendation;
import com.valbetix.recommend.entity.Utterance;
import com.valbetix.recommend.mapper.RecommendationMapper;
import com.valbetix.recommend.service.RankingService;
import com.valbetix.recommend.service.RecallService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v1/recommend")
public class RecommendController {
    private static final Logger log = LoggerFactory.getLogger(RecommendController.class);

    @Autowired private RecallService recallService;
    @Autowired private RankingService rankingService;
    @Autowired
    private RecommendationMapper recommendationMapper;

    @PostMapping("/get")
    public Result<List<Map<String, Object>>> recommend(
            @NotBlank(message = "sessionId不能为空") @RequestParam("sessionId") String sessionId,
            @NotBlank(message = "customerId不能为空") @RequestParam("customerId") String customerId,
            @NotBlank(message = "staffId不能为空") @RequestParam("staffId") String staffId,
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId,
            @NotBlank(message = "intentCode不能为空") @RequestParam("intentCode") String intentCode,
            @NotBlank(message = "stage不能为空") @RequestParam("stage") String stage,
            @RequestParam(value = "studentType", defaultValue = "通用") String studentType,
            @RequestParam(value = "message", required = false) String message) {

        // Start time covers recall and ranking only; elapsedMs is taken before the insert, so the
        // database write and response building are not counted.
        long startTime = System.currentTimeMillis();

        // Rule recall (规则匹配)
        List<Utterance> ruleResults = recallService.ruleRecall(intentCode, stage, studentType, corpId);
        // Vector recall (向量召回)
        List<Utterance> vectorResults = message != null 
                ? recallService.vectorRecall(message, corpId)
                : List.of();
        // Hot recall (热门召回)
        List<Utterance> hotResults = recallService.hotRecall(corpId);

        // Merge & deduplicate
        Map<String, Utterance> candidateMap = new LinkedHashMap<>();
        // LinkedHashMap keeps first-insertion order, so rule results lead the candidate list; put
        // lets a repeated ID within the rule list replace the earlier object while keeping its
        // slot.
        for (var u : ruleResults) candidateMap.put(u.getUtteranceId(), u);
        // putIfAbsent keeps the rule version when an utterance comes from both recalls.
        for (var u : vectorResults) candidateMap.putIfAbsent(u.getUtteranceId(), u);
        
        // If candidate count < 3, supplement with hot recall
        if (candidateMap.size() < 3) {
            // Hot recall is always queried but merged only here; e.g. 1 rule and 1 vector hit give
            // 2 candidates, so hot items with new IDs are appended.
            for (var u : hotResults) candidateMap.putIfAbsent(u.getUtteranceId(), u);
        }

        List<Utterance> candidates = new ArrayList<>(candidateMap.values());

        // Ranking (排序)
        List<Utterance> ranked = rankingService.rank(candidates);

        // Save recommendation log
        var rec = new Recommendation();
        rec.setRecommendationId(UUID.randomUUID().toString());
        rec.setSessionId(sessionId); rec.setCustomerId(customerId);
        rec.setStaffId(staffId); rec.setCorpId(corpId);
        rec.setPrimaryIntent(intentCode); rec.setCurrentStage(stage);
        rec.setStudentMessage(message);
        rec.setRecommendedCount(ranked.size());
        // Judged on the merged count after any hot supplement: 2 candidates plus 2 new hot items
        // gives 4 and KB_ONLY, while 2 with no new hot items stays KB_LLM_MIX.
        rec.setGenerationMode(candidates.size() >= 3 ? "KB_ONLY" : "KB_LLM_MIX");
        rec.setElapsedMs((int)(System.currentTimeMillis() - startTime));
        rec.setCreatedAt(LocalDateTime.now());
        // The row is written even when ranking returns nothing, with recommendedCount 0.
        recommendationMapper.insert(rec);

        // Build response
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            var u = ranked.get(i);
            Map<String, Object> map = new HashMap<>();
            // Every entry carries the same recommendationId, which the client sends back to
            // /feedback.
            map.put("recommendationId", rec.getRecommendationId());
            map.put("utteranceId", u.getUtteranceId());
            map.put("title", u.getTitle());
            map.put("content", u.getContent());
            map.put("contentText", u.getContentText());
            map.put("successRate", u.getSuccessRate());
            map.put("usedCount", u.getUsedCount());
            map.put("priority", u.getPriority());
            // Source is the first list whose contains (via Utterance.equals) matches, checked rule
            // then vector; anything in neither is labelled as hot.
            map.put("source", ruleResults.contains(u) ? "规则匹配" :
                     vectorResults.contains(u) ? "向量召回" : "热门推荐");
            result.add(map);
        }
        return Result.success(result);
    }

    @PostMapping("/feedback")
    public Result<String> feedback(
            @NotBlank(message = "recommendationId不能为空") @RequestParam("recommendationId") String recommendationId,
            @NotBlank(message = "action不能为空") @RequestParam("action") String action,
            @RequestParam(value = "feedback", required = false) String feedback,
            @RequestParam(value = "reason", required = false) String reason) {
        // Looks up by the UUID business key rather than the auto-increment id, expecting at most
        // one row.
        var rec = recommendationMapper.selectOne(
                new LambdaQueryWrapper<Recommendation>()
                        .eq(Recommendation::getRecommendationId, recommendationId));
        if (rec != null) {
            rec.setStaffAction(action);
            rec.setFeedback(feedback);
            rec.setFeedbackReason(reason);
            rec.setActionTime(LocalDateTime.now());
            // updateById keys on the primary id loaded by selectOne, so the record has to be
            // fetched first.
            recommendationMapper.updateById(rec);
        } else {
            // An unknown ID returns 404 and changes nothing.
            return Result.error(404, "推荐记录不存在");
        }
        return Result.success("反馈已记录");
    }
}
