/*
 * Declares team material group operations against the "teammaterialgroup" cache. Group and
 * team-material writes are marked to evict, lookups and searches are cacheable, and
 * changeMaterialsGroup and queryMaterialv2 have no cache annotation.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames="teammaterialgroup")
public interface TeamMaterialGroupService {

    /**
     * As declared, each eviction drops only the entry keyed by the given request, so entries
     * cached under other requests stay in place.
     */
    @CacheEvict
    DataResponse create(DataRequest request);

    @CacheEvict
    DataResponse mod(DataRequest request);

    @CacheEvict
    DataResponse modMaterials(DataRequest request);

    /**
     * This one carries no eviction, unlike modMaterials just above.
     */
    DataResponse changeMaterialsGroup(DataRequest request);

    @CacheEvict
    DataResponse del(DataRequest request);

    @Cacheable()
    DataResponse query(DataRequest request);

    @Cacheable()
    DataResponse queryList(DataRequest request);

    @Cacheable()
    DataResponse queryByMaterialType(DataRequest request);

    @Cacheable()
    DataResponse queryMaterial(DataRequest request);

    DataResponse queryMaterialv2(DataRequest request);

    @Cacheable()
    DataResponse queryTeamMaterials(DataRequest request);

    @Cacheable()
    DataResponse search(DataRequest request);

    @Cacheable()
    DataResponse searchTeamMaterial(DataRequest request);

    @CacheEvict
    DataResponse modTeamMaterialName(DataRequest request);

    @CacheEvict
    DataResponse delTeamMaterial(DataRequest request);

    @CacheEvict
    DataResponse batchSetTeamMateral(DataRequest request);

    @Cacheable()
    DataResponse addMaterialType(DataRequest request);
}
