/*
 * Offers one POST endpoint, /paymentAccount/getHierarchyPaymentAccount, documented as returning
 * the payment account set by a team or by its parent team. It passes the request envelope straight
 * to PaymentAccountService and returns its DataResponse unchanged. Per the Swagger notes, the data
 * object carries a team_id, and the service does the lookup along the team hierarchy. The bean is
 * refresh-scoped and holds only the injected service.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.PaymentAccountService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 收款帐户管理Controller
 *
 */
@Api(value = "收款帐户管理", description = "收款帐户管理", tags = "paymentAccount")
@RefreshScope
@RestController
@RequestMapping("/paymentAccount")
public class PaymentAccountController {

    private static final Logger log = LogManager.getLogger(PaymentAccountController.class);

    @Autowired
    PaymentAccountService paymentAccountService;

    /**
     * 获取团队或父团队设置的收款帐户
     */
    @ApiOperation(value = "获取团队或父团队设置的收款帐户", notes = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队id\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/getHierarchyPaymentAccount", method = RequestMethod.POST)
    public DataResponse getHierarchyPaymentAccount(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {

        // The controller neither reads team_id nor logs; the parent-team fallback and the shape of
        // the returned account both come from the service.
        return paymentAccountService.getHierarchyPaymentAccount(dataRequest);
    }
}
