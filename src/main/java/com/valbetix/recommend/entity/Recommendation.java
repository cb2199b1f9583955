/*
 * MyBatis-Plus entity for the recommendations table, one row per recommendation request, later
 * updated with the staff's response. Lombok @Data supplies the getters and setters that the
 * controller calls and that LambdaQueryWrapper references.
 */
package com.valbetix.recommend.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("recommendations")
public class Recommendation {
    /**
     * Database-generated key used by updateById; the API instead exchanges recommendationId, a
     * UUID string set by the controller.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String recommendationId;
    private String sessionId;
    private String turnId;
    private String customerId;
    private String staffId;
    private String corpId;
    private String primaryIntent;
    private String secondaryIntents;
    private String studentType;
    private String currentStage;
    private String studentMessage;
    private Integer recommendedCount;
    private String recallSources;
    private String generationMode;
    private Integer elapsedMs;
    private String staffAction;
    private String feedback;
    private String feedbackReason;
    private LocalDateTime createdAt;
    private LocalDateTime actionTime;
}
