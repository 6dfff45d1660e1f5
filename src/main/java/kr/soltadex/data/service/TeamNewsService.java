/*
 * Declares the four team news calls that TeamNewsController forwards to, one per endpoint.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;

/**
 * Names the default cache, but no method here is marked cacheable or evicting.
 */
@CacheConfig(cacheNames="news")
public interface TeamNewsService {

    DataResponse query(DataRequest dataRequest);

    DataResponse queryList(DataRequest request);

    DataResponse add(DataRequest request);

    DataResponse queryItems(DataRequest request);
}
