/*
 * Declares a single lookup by id that may throw any checked exception to its caller.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface LogisticsService {
    public DataResponse selectById(DataRequest request)throws Exception;
}
