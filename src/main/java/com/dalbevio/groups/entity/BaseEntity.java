package com.dalbevio.groups.entity;

/**
 * root Entity
 * 基类实体
 */
public interface BaseEntity {
}
