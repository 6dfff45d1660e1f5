/*
 * Declares product spec operations: create, modify, list and remove specs and their items, fetch
 * one Spec entity by id, and sync.
 */
package kr.soltadex.data.service;

import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Sets the default cache name for this type, though none of its methods carries a caching
 * annotation.
 */
@CacheConfig(cacheNames="product_spce")
public interface SpecService {

    DataResponse create(DataRequest request);

    DataResponse modify(DataRequest request);

    DataResponse list(DataRequest request);

    DataResponse getSpecItem(DataRequest request);

    Spec getById(String id);

    DataResponse remove(DataRequest request);

    DataResponse removeItem(DataRequest request);

    DataResponse sync(@RequestBody DataRequest request);
}
