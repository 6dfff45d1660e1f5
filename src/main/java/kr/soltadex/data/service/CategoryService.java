/*
 * Declares category operations as DataRequest-to-DataResponse calls: save, modify, delete, single
 * and list lookups, a name lookup and a level change.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheEvict;

public interface CategoryService {

    DataResponse save(DataRequest categoryRequest);

    DataResponse modify(DataRequest dataRequest);

    DataResponse del(DataRequest dataRequest);

    DataResponse queryOne(DataRequest dataRequest);

    DataResponse queryList(DataRequest dataRequest);

    DataResponse queryCategoryName(DataRequest dataRequest);

    /**
     * This is the only method here marked to evict, and this interface sets no cache name.
     */
    @CacheEvict
    DataResponse modLevel(DataRequest request);

}
