package com.valbetix.recommend.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * A talk-track utterance. The tag fields hold JSON arrays such as ["PRICE","TRIAL"]; successRate
 * is 0~1; priority is 1~10, smaller first; status ACTIVE is the live value.
 */
@Data
@TableName("utterances")
public class Utterance {
    /**
     * The database assigns id on insert; Redis entries are named by utteranceId instead, e.g.
     * utterance:vector:T-TEXT.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String utteranceId;
    private String corpId;
    private String title;
    private String content;
    private String contentText;
    private String intentTags;
    private String stageTags;
    private String profileTags;
    private BigDecimal successRate;
    private Integer usedCount;
    private Integer priority;
    private String status;
    private LocalDateTime updatedAt;
}
