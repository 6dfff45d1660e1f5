/*
 * Declares team product operations against the "teamproduct" cache. Publishing, commission and
 * status changes, removal and edits are marked to evict, several reads are cacheable, and the rest
 * carry no cache annotation.
 */
package kr.soltadex.data.service;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames="teamproduct")
public interface TeamProductService {

    @CacheEvict
    DataResponse publish(DataRequest request);

    @CacheEvict
    DataResponse publishV2(DataRequest request);

    @CacheEvict
    DataResponse setCommissionRule(DataRequest request);

    @CacheEvict
    DataResponse updateSatus(DataRequest request);

    /**
     * Unlike setCommissionRule, setting the payment account is not marked to evict.
     */
    DataResponse setPaymentAccount(DataRequest request);

    @CacheEvict
    DataResponse remove(DataRequest request);

    @CacheEvict
    DataResponse mod(DataRequest request);

    @Cacheable()
    DataResponse query(DataRequest request);

    DataResponse queryPriceStock(DataRequest request);

    @Cacheable()
    DataResponse querySingle(DataRequest request);

    @Cacheable()
    DataResponse choose(DataRequest request);

    DataResponse choosev2(DataRequest request);

    DataResponse queryStockLog(DataRequest request);

    @Cacheable()
    DataResponse teamList(DataRequest request);

    @Cacheable()
    DataResponse updateProduct(DataRequest request);

    DataResponse repairTeamProduct(DataRequest request);

    DataResponse batchSetTeamProductCommissionRule(DataRequest request);

    DataResponse getTeamProduct(DataRequest request);

    /**
     * These are plain-value helpers: given team, product and SKU ids plus a team product JSON
     * object, they return a price string or a stock JSON object.
     */
    String getTeamSkuPrice(String team_id, String product_id, String sku_id, JSONObject team_product);

    JSONObject getTeamSkuStock(String team_id, String product_id, String sku_id, JSONObject team_product);
}
