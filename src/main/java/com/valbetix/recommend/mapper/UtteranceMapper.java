/*
 * MyBatis-Plus mapper for Utterance rows, used by the recall service for all its database queries.
 */
package com.valbetix.recommend.mapper;

import com.valbetix.recommend.entity.Utterance;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UtteranceMapper extends BaseMapper<Utterance> {
}
