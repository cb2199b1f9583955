/*
 * MyBatis-Plus mapper that exposes the generic CRUD operations of BaseMapper for Recommendation
 * entities.
 */
package com.valbetix.recommend.mapper;

import com.valbetix.recommend.entity.Recommendation;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RecommendationMapper extends BaseMapper<Recommendation> {
}
