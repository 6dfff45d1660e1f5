/*
 * Holds sample request bodies for team-product operations, each kept as one HTML-formatted string
 * in which `<br>` separates the lines so the text renders as a multi-line JSON-style example.
 * Every constant starts with a Chinese label meaning "test parameters". Each then gives the same
 * envelope keys: id, method, sign, source (always the same literal), timestamp and access_key.
 * Only the keys under data change between operations, and their values are Chinese placeholder
 * descriptions, not real data. Nothing here parses, validates or builds these strings.
 */
package kr.soltadex.data.swagger;

/**
 * The class has only static final String fields built from concatenated literals, so each is a
 * compile-time constant that the compiler copies into any class that reads it; code that uses
 * these constants must be recompiled after an edit.
 */
public class TeamProductNotes {

    /**
     * Sample for assigning a payment account. product_ids is a single comma-separated string of
     * product codes, not an array, and every listed product gets the one payment_account_id.
     */
    public final static String SETPAYMENTACCOUNT= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"payment_account_id\": \"收款账户主键\"<br>" +
            "}<br>}";



    /**
     * Same data shape as SETPAYMENTACCOUNT. The only difference is the last key,
     * team_commission_rule_id, which takes the place of the payment account.
     */
    public final static String SETCOMMISSIONRULE= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"team_commission_rule_id\": \"团队提成规则主键\"<br>" +
            "}<br>}";


    /**
     * Sample for changing team-product status. It adds the is_update_childteam flag, and status
     * takes the numeric codes 1 and 2 that the placeholder text describes.
     */
    public final static String UPDATESTATUS= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"is_update_childteam\": \"是否更新子团队\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"status\": \"团队商品状态 1：上级，2：下架\"<br>" +
            "}<br>}";



    /**
     * The smallest team-product body. data carries only the team, the user and the comma-separated
     * product_ids.
     */
    public final static String REMOVE= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\"<br>" +
            "}<br>}";

    /**
     * Sample for publishing products from one team to another. from_team_id names the source team,
     * and is_all is shown with the value "Y".
     */
    public final static String PUBLISH= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"from_team_id\": \"来源团队主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"is_all\": \"Y\",<br>" +
            "}<br>}";

    /**
     * Unlike PUBLISH, product_ids here is an array of objects. Each object pairs a product_id with
     * from_team_product_id and its own payment_account_id, so each product can name a different
     * payment account.
     */
    public final static String PUBLISHV2= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"from_team_id\": \"来源团队主键\",<br>" +
            "\"product_ids\": [{\"product_id\":\"商品主键\",\"from_team_product_id\":\"上级团队的团队商品主键\",\"payment_account_id\":\"收款账户主键\"}]<br>" +
            "}<br>}";

    /**
     * Paged listing sample in which page_num and page_size are marked as ints. Per the placeholder
     * text, an empty team_id means the caller's own products and an empty status means all
     * statuses.
     */
    public final static String QUERY= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键  若查询我的商品，值为空\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"status\": \"团队商品状态 1：上架，2：下架，全部为空\"<br>" +
            "}<br>}";

    /**
     * data holds only an id for the team product. This key has the same name as the envelope id
     * but is a separate field nested one level down.
     */
    public final static String QUERYSINGLE= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"id\": \"团队商品ID<br>" +
            "}<br>}";

    /**
     * Paged stock-log query sample. The corp_code text says that corp_code and team_id may not
     * both be set, though both may be absent. The product and sku ids narrow the results.
     */
    public final static String queryStockLog= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"corp_code\": \"和team_id只能存在一个,或者都没有\",<br>" +
            "\"team_id\": \"\",<br>" +
            "\"product_id\": \"商品id\",<br>" +
            "\"sku_id\": \"skuid\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"page_num\": \"\"<br>}<br>}";

    /**
     * type picks one of three sources: team_product, user_product or corp_product. corp_code is
     * marked required for corp_product, pay_type takes the codes 0, 1 and 2 as described, and
     * join_team_id is marked as possibly empty.
     */
    public final static String CHOOSE= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"type\": \" team_product：团队商品，user_product：用户商品,corp_product:企业商品\",<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键  若查询我的商品，值为空\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"corp_code\": \"企业编号，查看企业商品时必填\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"pay_type\": \"0:不限 1：仅限在线支付 2：仅限现货交易\",<br>" +
            "\"join_team_id\": \"即将加入商品的团队主键  可为空\"<br>" +
            "}<br>}";

    /**
     * Paged team list for a user, with only page_num, page_size and user_id under data.
     */
    public final static String TEAMLIST= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"user_id\": \"用户主键\"<br>" +
            "}<br>}";

    /**
     * Product edit sample that carries no team_id. It identifies the product by product_id and
     * sends the new product_name and the trade_type flag.
     */
    public final static String UPDATEPRODUCT= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"product_name\": \"商品名称\",<br>" +
            "\"trade_type\": \"是否在线支付\"<br>" +
            "}<br>}";


    /**
     * Repair sample in which is_add (Y/N) chooses whether products are added. product_ids,
     * parent_team_ids and child_team_ids are each shown as a list of keys.
     */
    public final static String REPAIRTEAMPRODUCT= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"is_add\": \"Y/N，是否上架商品\",<br>" +
            "\"product_ids\": \"[\"商品1主键\",\"商品2主键\"]\",<br>" +
            "\"parent_team_ids\": \"[\"父团队1主键\",\"父团队2主键\"]\",<br>" +
            "\"child_team_ids\": \"[\"子团队1主键\",\"子团队2主键\"]\"<br>" +
            "}<br>}";


    /**
     * Batch commission-rule sample in which parent_team_ids is a flat array while child_team_ids
     * is an array of arrays. The two levels of nesting must be kept when the shape is changed.
     */
    public final static String BATCHSETTEAMPRODUCTCOMMISSIONRULE= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"[\"商品1主键\",\"商品2主键\"]\",<br>" +
            "\"parent_team_ids\": [\"父团队1主键\",\"父团队2主键\"],<br>" +
            "\"child_team_ids\": [[\"子团队1主键\",\"子团队2主键\"]]<br>" +
            "}<br>}";


    /**
     * Batch publish sample. It has a top-level is_batch_set and a child_team list whose entries
     * each carry their own is_batch_set, shown as "Y" for one child and "N" for the other.
     */
    public final static String BATCHPUBLISHTEAMPRODUCT= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"parent_team_id\": \"父团队主键\",<br>" +
            "\"product_ids\": \"[\"商品1主键\",\"商品2主键\"]\",<br>" +
            "\"is_batch_set\": \"Y/N\",<br>" +
            "\"child_team\": [                           {\"team_id\":\"子团队1主键\",\"is_batch_set\":\"Y\"}," +
            "{\"team_id\":\"子团队2主键\",\"is_batch_set\":\"N\"}]\"<br>" +
            "}<br>}";

    /**
     * Paged team-product query sample that filters by team_id, product_id, search_value and the
     * Y/N trade_type flag.
     */
    public final static String WEBTEAMPRODUCT= "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"trade_type\": \"是否在线支付 Y/N\",<br>" +
            "}<br>}";

}
