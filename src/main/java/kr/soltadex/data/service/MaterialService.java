/*
 * Declares material operations against the "material" cache, mixing annotated calls with uncached
 * ones such as queryListv2, dispose and the getMaterial variants.
 */
package kr.soltadex.data.service;

import java.util.Map;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames="material")
public interface MaterialService {

    /**
     * With the default key, each eviction here removes only the entry generated from the request
     * passed in.
     */
    @CacheEvict
    DataResponse add(DataRequest request);

    @CacheEvict
    DataResponse mod(DataRequest request);

    @CacheEvict
    DataResponse del(DataRequest request);

    @Cacheable()
    DataResponse query(DataRequest request);

    @Cacheable()
    DataResponse search(DataRequest request);

    @Cacheable()
    DataResponse queryList(DataRequest request);

    DataResponse queryListv2(DataRequest request);

    @Cacheable()
    DataResponse addVipMaterial(DataRequest request);

    DataResponse dispose(DataRequest request);

    DataResponse newsSynchronization(DataRequest request);

    DataResponse getMaterial(DataRequest request);

    /**
     * This overload takes a raw id and returns a plain map instead of a DataResponse envelope.
     */
    Map<String, Object> getMaterial(String id);

    DataResponse getMaterialV2(DataRequest request);

    DataResponse getMaterialLog(DataRequest request);
}
