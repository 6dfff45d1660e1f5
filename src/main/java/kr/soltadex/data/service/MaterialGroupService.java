/*
 * Declares material group operations over the "material_group" cache: the writes add, mod,
 * modLevel and del are marked to evict, and the three reads are marked cacheable.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames="material_group")
public interface MaterialGroupService {

    /**
     * Without allEntries, Spring evicts only the entry keyed by this call's request argument, not
     * every cached query.
     */
    @CacheEvict
    DataResponse add(DataRequest request);

    @CacheEvict
    DataResponse mod(DataRequest request);

    @CacheEvict
    DataResponse modLevel(DataRequest request);


    @CacheEvict
    DataResponse del(DataRequest request);

    @Cacheable()
    DataResponse query(DataRequest request);

    @Cacheable()
    DataResponse queryList(DataRequest request);

    @Cacheable()
    DataResponse queryByMaterialType(DataRequest request);
}
