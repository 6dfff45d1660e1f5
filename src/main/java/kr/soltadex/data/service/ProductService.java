/*
 * Declares product operations over the "product" cache. add, mod, del, onSale and offSale are
 * marked to evict, and query, queryList and search are cacheable. Several other lookups, such as
 * queryMode and getSkuById, are marked to evict instead. Stock and price calls like syncStock,
 * setSkuStock and checkProductPrice carry no cache annotation, and a few members take and return
 * plain values instead of the DataRequest and DataResponse envelope.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

@CacheConfig(cacheNames="product")
public interface ProductService {

    /**
     * With no key or allEntries set, eviction removes only the entry whose key is built from the
     * request argument.
     */
    @CacheEvict
    DataResponse add(DataRequest request);

    @CacheEvict
    DataResponse mod(DataRequest request);

    @CacheEvict
    DataResponse del(DataRequest request);

    DataResponse syncStock(DataRequest request);

    @Cacheable()
    DataResponse query(DataRequest request);

    @Cacheable()
    DataResponse queryList(DataRequest request);

    @Cacheable()
    DataResponse search(DataRequest request);

    DataResponse setShow(DataRequest request);

    @Cacheable()
    DataResponse saveLog(DataRequest request);

    @CacheEvict
    DataResponse queryProductSimpleInfo(DataRequest request);

    @CacheEvict
    DataResponse queryMyProductSimpleInfo(DataRequest request);

    @CacheEvict
    DataResponse onSale(DataRequest request);

    @CacheEvict
    DataResponse offSale(DataRequest request);

    @CacheEvict
    DataResponse queryMode(DataRequest request);

    @CacheEvict
    DataResponse queryNewProductFilter(DataRequest request);

    @CacheEvict
    DataResponse getSkuById(DataRequest request);

    DataResponse checkProductPrice(DataRequest request);

    DataResponse getProductShareLog(DataRequest request);

    /**
     * Returns the stock of one SKU of one product as a String, outside the response envelope.
     */
    String getSkuLastStock(String skuId, String productId);

    DataResponse setSkuStock(DataRequest request);

    /**
     * isRefresh is passed as a String, not a boolean, and the implementation decides which values
     * it accepts.
     */
    Integer querySkuSales(String productId, String skuId, String isRefresh);

    DataResponse queryListV2(DataRequest request);

    DataResponse queryProductGroupInfo(DataRequest request);

    DataResponse queryProductGroupById(DataRequest request);

    DataResponse queryV2(DataRequest request);

    DataResponse queryV3(DataRequest request);

    DataResponse queryV4(DataRequest request);

    DataResponse querySku(DataRequest request);

    DataResponse queryStock(DataRequest request);
}
