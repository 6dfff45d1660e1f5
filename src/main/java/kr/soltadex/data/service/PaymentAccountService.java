/*
 * Declares one hierarchy-based payment account lookup using the standard request and response
 * types.
 */
package kr.soltadex.data.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface PaymentAccountService {

    DataResponse getHierarchyPaymentAccount(DataRequest request);
}
