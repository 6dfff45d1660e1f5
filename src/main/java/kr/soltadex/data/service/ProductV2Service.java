/*
 * Declares a second set of product writes, sale toggles and SKU stock calls; addv2, modv2 and del
 * are marked to evict, and this interface sets no cache name.
 */
package kr.soltadex.data.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheEvict;

public interface ProductV2Service {

    @CacheEvict
    DataResponse addv2(DataRequest request);

    @CacheEvict
    DataResponse modv2(DataRequest request);

    @CacheEvict
    DataResponse del(DataRequest request);

    DataResponse onSale(DataRequest request);

    DataResponse offSale(DataRequest request);

    /**
     * Unlike the ProductService version, this one also takes an isRefresh flag and a JSON array of
     * SKU ids.
     */
    String getSkuLastStock(String skuId, String productId, String isRefresh, JSONArray skuIds);

    DataResponse setSkuStock(DataRequest request);

    Map<String,Object> getProductSkuArray(Map<String, Object> productParams);
}
