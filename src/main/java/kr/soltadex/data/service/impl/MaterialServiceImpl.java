/*
 * Stores, edits, deletes and lists material documents in the def_material MongoDB collection, and
 * keeps a per-user usage collection and an operation log alongside. The add methods build a
 * Material entity from request JSON, reduce uploaded image links to storage keys, and attach
 * WeChat OAuth2 authorize URLs to each link entry; the angle-bracket tokens such as <user_id> and
 * <redirect_uri> are left in those strings as literal placeholders. mod runs the same rewriting
 * but sends only the keys present in the request as a partial $set update. The list and search
 * methods build $and/$or filters from the requester's user id and corp code, and swap in an
 * empty-group filter when the requested group is the one whose type is sys. getMaterial and
 * dispose add signed image URLs to what they return, while mod and del save LogOperation records
 * on background threads after their main write.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogOperation;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.business.entity.data.MaterialVip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.UrlUtil;
import kr.soltadex.data.service.MaterialService;
import kr.soltadex.data.service.TeamMaterialGroupService;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.jdbc.JdbcClient;
import kr.soltadex.starter.util.oss.OssClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean implementing MaterialService. Its fields are injected clients and
 * configuration values only. Each method creates its own UrlUtil, query objects and DataResponse,
 * so concurrent requests share nothing beyond those injected collaborators.
 */
@Service
public class MaterialServiceImpl implements MaterialService {
    private static final Logger log = LogManager.getLogger(MaterialServiceImpl.class);

    @Autowired
    @Qualifier("primaryJdbcClient")
    JdbcClient jdbcClient;

    /**
     * Every database access in this class goes through this template, both entity save/findOne and
     * the raw DBCollection handles for def_material, def_vip_material, def_corp_param,
     * def_news_synchronization and log_user_operation.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Used only by newsSynchronization, which calls its /wechat/material/getBatchMaterial path to
     * page through a public account's stored news items and reads total_count, item_count and item
     * from each result.
     */
    @Autowired
    WechatAgent wechatAgent;

    /**
     * Turns a user id into a JSON user record that supplies corp_code, role_type and user_name.
     * Each caller that checks the result turns a null into a FAILED response with the message
     * 用户不存在 before doing any work.
     */
    @Autowired
    UserUtils userUtils;

    /**
     * Keeps team-level copies of a material in step: mod renames them when material_name changes,
     * and del either deletes them or edits one team group's material list.
     */
    @Autowired
    TeamMaterialGroupService teamMaterialGroupService;

    @Autowired
    UiAgent uiAgent;

    @Autowired
    OssClient ossClient;

    /**
     * Appended as component_appid to every authorize URL this class builds, next to either the
     * public account appid or a corp's own app_id.
     */
    @Value("${component.appid}")
    String component_appid;

    /**
     * Appid of the public account. Every authorize URL uses it except the corp group-buy links,
     * which take app_id from the matching Corp record.
     */
    @Value("${public.appid}")
    String public_appid;

    /**
     * Base of the /wechat/... redirect endpoints that the product and corp authorize templates
     * point back to.
     */
    @Value("${api.server.domain}")
    String server_domain;

    /**
     * Base of the activity getOpenid endpoint, the corp group-buy product page and the article and
     * news share pages built below.
     */
    @Value("${web.server.domain}")
    String web_server_domain;

    static final String IMAGER_URL = "https://cdn.example/";

    /**
     * Turns each stored image_url key into the image_auth_url field that getMaterial(String) and
     * dispose add to every entry they return.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Creates one material from request JSON and returns its generated _id. The order of steps
     * matters: copy plain fields, filter groups, resolve the creator, rewrite image_url entries,
     * run a second corp-product pass that may replace that list, handle the type-specific fields,
     * then save. The save is the only write and comes last, so every early FAILED return leaves
     * the collection unchanged.
     */
    @Override
    public DataResponse add(DataRequest dataRequest) {
        log.debug("---新增素材---" + dataRequest);
        // urlCheck normalises a link. For an invalid one it returns the literal 地址无效, and this
        // method checks for that value only on entries that carry product_url.
        UrlUtil urlUtil = new UrlUtil();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // Creator, modifier and owner all come from the same request user_id. The request has no
        // separate modifier field.
        String creator_id = data.getString("user_id");
        String modifier_id = data.getString("user_id");
        // A client-supplied created_time or modified_time is used as given. Only a missing or
        // empty one falls back to the current time in DATETIME_FORMAT_DATE, so imported material
        // can keep its original dates.
        String created_date = StringUtils.isNotNull(data.getString("created_time")) ? data.getString("created_time") : TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String modified_date = StringUtils.isNotNull(data.getString("modified_time")) ? data.getString("modified_time") : TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String material_theme = data.getString("material_theme");
        String material_offline_id = data.getString("material_offline_id");
        String material_content = data.getString("material_content");
        String material_name = data.getString("material_name");
        String material_type = data.getString("material_type");
        String video_url = data.getString("video_url");
        String material_qrcode = data.getString("material_qrcode");
        String material_picture = data.getString("material_picture");
        // Both variables read the same image_url key. The first drives the link-rewriting pass and
        // the second drives the corp-product pass further down, whose output can replace the first
        // pass's list on the entity.
        JSONArray material_url = data.getJSONArray("image_url");
        JSONArray material_url_c10055 = data.getJSONArray("image_url");
        JSONArray material_group = data.getJSONArray("material_group_id");
        String material_all_url = data.getString("material_all_url");
        String material_des = data.getString("material_des");
        // is_corp is only honoured together with the creator's role_type below. On its own it does
        // not set corp_code.
        String is_corp = data.getString("is_corp");
        String is_active = data.getString("is_active");
        String is_cut = data.getString("is_cut");
        // type and video_url are stored only by add and mod. addv2 does not read either key.
        String type = data.getString("type");

        // The entity is filled field by field. Its _id stays unset until save assigns one, and
        // save is the last step.
        Material material = new Material();
        material.setCreated_date(created_date);
        material.setCreator_id(creator_id);
        material.setVideo_url(video_url);
        material.setType(type);

        material.setMaterial_offline_id(material_offline_id);
        // is_active defaults to Y. The list and search methods filter on is_active Y, so new
        // material shows up there unless the caller sends another value.
        if (StringUtils.isNotNull(is_active)) {
            material.setIs_active(is_active);
        } else {
            material.setIs_active("Y");
        }
        material.setMaterial_all_url(material_all_url);
        material.setMaterial_desc(material_des);
        material.setIs_cut(is_cut);
        material.setMaterial_content(material_content);

        // Copies the group entries except those whose values include the fixed group id. For
        // example, [{material_group_id:A},{material_group_id:<that id>}] keeps only A. The loop
        // reads the array's size directly, so the request is expected to carry material_group_id
        // as an array.
        JSONArray array = new JSONArray();
        for (int i = 0; i < material_group.size(); i++) {
            JSONObject a = material_group.getJSONObject(i);
            if (a.containsValue("5afcef997582b80b0ae54764")) {
                //素材去掉删除组
                continue;
            }
            array.add(a);

        }
        // The filtered copy is what gets stored. If the request held only the excluded group, this
        // is an empty array, and such material matches the $size 0 filter used for the sys group
        // in the query methods.
        material.setMaterial_group_id(array);

        material.setMaterial_name(material_name);
        material.setMaterial_picture(material_picture);
        material.setMaterial_qrcode(material_qrcode);
        material.setMaterial_theme(material_theme);
        material.setMaterial_type(material_type);
        material.setModified_date(modified_date);
        material.setModifier_id(modifier_id);
        material.setUser_id(creator_id);
        // The creator is looked up after the entity is filled but before any database work. An
        // unknown user_id returns FAILED with no code and nothing saved.
        JSONObject user = userUtils.getUser(creator_id, false);
        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        // StringUtils.valueOf turns the user's corp_code and role_type into strings before they
        // are compared below.
        String corp_code = StringUtils.valueOf(user.getString("corp_code"));
        String role_type = StringUtils.valueOf(user.getString("role_type"));
        // corp_code is set only when both conditions hold. Material without it counts as personal:
        // the user branches of queryList and queryListv2 require corp_code to be null, missing or
        // empty.
        if ("R4000".equals(role_type) && "Y".equals(is_corp)) {    //is_corp为Y表示为企业公众号素材
            material.setCorp_code(corp_code);
        }
        // First pass. Each entry is classified by its keys in priority order: a product_url key,
        // else a url key with no activity_id, else a non-empty activity_id. Each kind gets a
        // redirect template and an authorize URL whose redirect_uri is the literal <redirect_uri>
        // token. Entries matching none of these keep their link fields unchanged, but their
        // image_url is still reduced.
        JSONArray material_url_new = new JSONArray();
        if (null != material_url) {
            for (int i = 0; i < material_url.size(); i++) {
                // Entries are changed in place through put, and the same object is then appended
                // to material_url_new.
                JSONObject object = material_url.getJSONObject(i);
                if (object.containsKey("product_url")) {
                    String s = object.getString("product_url");
                    // The check runs on the raw product_url. The error message echoes the original
                    // input so the caller sees what they typed.
                    String product_url = urlUtil.urlCheck(s);
                    // An invalid product address aborts the whole add with code -1. Plain url
                    // entries go through urlCheck further down without this check.
                    if ("地址无效".equals(product_url)) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(s + "，地址无效请重新输入");
                    }
                    object.put("product_url", product_url);
                    if (StringUtils.isNotNull(product_url)) {
                        // Product links authorize through the public account with scope
                        // snsapi_base and state material. The redirect template carries
                        // placeholders for user, material, product url, product id and team.
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        // redirect_uri keeps the unfilled redirect template next to the authorize
                        // URL, so the two strings are stored separately on the entry.
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                    String product_url = urlUtil.urlCheck(object.getString("url"));
                    object.put("product_url", product_url);
                    object.put("url", product_url);
                    // The non-empty check runs on the value just written back, so an entry whose
                    // url urlCheck turns empty gets no authorize URL.
                    if (StringUtils.isNotNull(object.getString("url"))) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    // The activity redirect is based on web_server_domain, while the product
                    // redirects above use server_domain.
                    StringBuffer redirect_url = new StringBuffer(web_server_domain);
                    redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_userinfo")
                            .append("&state=").append("activity")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
                // Links under the blob-storage prefix are reduced to their object key: prefix
                // removed, query string dropped, then URL-decoded. For example,
                // prefix/dir/a%20b.png?token=1 becomes dir/a b.png. Links on any other host are
                // kept exactly as sent.
                if (StringUtils.isNotNull(object.getString("image_url"))) {
                    String image_url = object.getString("image_url");
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                        object.put("image_url", image_url);
                    }
                }
                // Every entry is appended, whatever branch it took, so material_url_new has the
                // same length and order as the request's image_url.
                material_url_new.add(object);
            }
            // The list is set only when image_url was present. Without it the entity's image_url
            // stays unset.
            material.setImage_url(material_url_new);
        }


        // flag becomes true once any entry has received a corp group-buy link. corpCode ends up as
        // the corp of the last product that has one, because the first loop overwrites it on each
        // match: with P1 in corp X and P2 in corp Y, corpCode is Y.
        boolean flag = false;
        String corpCode = "";
        JSONArray objects = new JSONArray();
        // Second pass over the same entries, which the first pass has already rewritten. It can
        // replace image_url with corp group-buy links.
        if (null != material_url_c10055) {
            boolean is_corp_product = false;
            // This loop only validates and finds the corp. An entry with a non-empty product_id
            // whose product is missing aborts with code -1 and names that id.
            for (int i = 0; i < material_url_c10055.size(); i++) {
                JSONObject object = material_url_c10055.getJSONObject(i);
                if (object.containsKey("product_id")) {
                    String product_id = object.getString("product_id");
                    if (StringUtils.isNotNull(product_id)) {
                        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                        if (null == product) {
                            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(product_id + "，商品不存在请重新选择");
                        }
                        // A single product with a corp_code switches the whole list into corp
                        // mode, including products that have none of their own.
                        if (StringUtils.isNotNull(product.getCorp_code())) {
                            corpCode = product.getCorp_code();
                            is_corp_product = true;
                        }
                    }
                }
            }
            // This loop rebuilds the entries into objects, visiting only entries with a non-empty
            // product_id. Entries without one are appended after the loop, and only when flag is
            // set.
            for (int i = 0; i < material_url_c10055.size(); i++) {
                JSONObject object = material_url_c10055.getJSONObject(i);
                if (object.containsKey("product_id")) {
                    String product_id = object.getString("product_id");
                    if (StringUtils.isNotNull(product_id)) {
                        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                        // Each product is fetched again here even though the first loop already
                        // loaded it.
                        if (is_corp_product) {
                            // The group-buy page path comes from the corp's active def_corp_param
                            // record. If that record lacks group_product_url, this entry is not
                            // added to objects and flag is not set because of it.
                            DBObject dbObject = mongoTemplate.getCollection("def_corp_param").findOne(new BasicDBObject("is_active", "Y").append("corp_code", corpCode));
                            if (null != dbObject && dbObject.containsField("group_product_url")) {
                                String group_product_url = dbObject.get("group_product_url").toString();
                                flag = true;
                                String brand_name = product.getBrand_name();
                                String sku_no = object.getString("sku_no");
                                String skuno = object.getString("skuno");
                                // sku_no and skuno are mirrored so each key holds whichever value
                                // was set. For example, {skuno:"9"} becomes {skuno:"9",
                                // sku_no:"9"}. If both are empty, both stay empty.
                                if (StringUtils.isNull(sku_no)) {
                                    object.put("sku_no", object.getString("skuno"));
                                }
                                if (StringUtils.isNull(skuno)) {
                                    object.put("skuno", object.getString("sku_no"));
                                }
                                // The corp app is chosen in order: corp_code plus the product's
                                // brand_name as app_name, then corp_code alone, then the C00000
                                // record. Its app_id and hash then go into the authorize and
                                // redirect strings.
                                Corp corp = null;
                                if (StringUtils.isNotNull(brand_name)) {
                                    corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corpCode).and("app_name").is(brand_name)), Corp.class);
                                } else {
                                    corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corpCode)), Corp.class);
                                }
                                if (null == corp) {
                                    //默认企业号
                                    corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is("C00000")), Corp.class);
                                }
                                String app_id = corp.getApp_id();
                                String hash = corp.getHash();

                                // Corp links embed the Corp hash in the corpMaterial redirect and
                                // authorize with the corp's own app_id, scope snsapi_userinfo and
                                // state material.
                                StringBuffer material_dynamic_code_url = new StringBuffer();
                                StringBuffer redirect_url = new StringBuffer(server_domain);
                                // hash is concatenated as it is. A null hash becomes the text null
                                // inside the redirect.
                                redirect_url.append("/wechat/corpMaterial/getWebAuthorize?hash=" + hash + "&user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                        .append("appid=").append(app_id)
                                        .append("&redirect_uri=").append("<redirect_uri>")
                                        .append("&response_type=code")
                                        .append("&scope=").append("snsapi_userinfo")
                                        .append("&state=").append("material")
                                        .append("&component_appid=").append(component_appid)
                                        .append("#wechat_redirect");
                                // The original single-product url is kept as simple_product_url,
                                // and url and product_url both point at the corp's group page on
                                // web_server_domain. An entry without a url keeps its fields but
                                // is still added.
                                if (StringUtils.isNotNull(object.getString("url"))) {
                                    object.put("redirect_uri", redirect_url.toString());
                                    object.put("product_url", web_server_domain + group_product_url);
                                    String single_product_url = object.getString("url");
                                    object.put("simple_product_url", single_product_url);
                                    // url is overwritten only after simple_product_url has taken
                                    // its old value, so this order must stay.
                                    object.put("url", web_server_domain + group_product_url);
                                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                                }
                                // Added whether or not the url block ran, which keeps product
                                // entries without a url in the list.
                                objects.add(object);
                            }
                        } else {
                            // Products outside corp mode get the public-account template again,
                            // this time on their url. Entries with an empty url are added
                            // unchanged.
                            if (StringUtils.isNotNull(object.getString("url"))) {
                                String product_url = urlUtil.urlCheck(object.getString("url"));
                                object.put("product_url", product_url);
                                object.put("url", product_url);

                                StringBuffer material_dynamic_code_url = new StringBuffer();
                                StringBuffer redirect_url = new StringBuffer(server_domain);
                                redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                        .append("appid=").append(public_appid)
                                        .append("&redirect_uri=").append("<redirect_uri>")
                                        .append("&response_type=code")
                                        .append("&scope=").append("snsapi_base")
                                        .append("&state=").append("material")
                                        .append("&component_appid=").append(component_appid)
                                        .append("#wechat_redirect");
                                object.put("redirect_uri", redirect_url.toString());
                                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                                objects.add(object);
                            } else {
                                // Without a url the entry is still added, so in non-corp mode
                                // every product entry ends up in objects.
                                objects.add(object);
                            }
                        }
                    }
                }
            }
        }
        // Only when at least one corp link was built does this pass replace image_url. Entries
        // without product_id are appended at the end, so the stored order is product entries
        // first, others after. For example, [text, P1] is stored as [P1, text].
        if (flag) {
            for (int i = 0; i < material_url_c10055.size(); i++) {
                JSONObject object = material_url_c10055.getJSONObject(i);
                String product_id = object.getString("product_id");
                if (StringUtils.isNull(product_id)) {
                    objects.add(object);
                }
            }
            // In corp mode objects holds at least one entry when flag is true, so this size check
            // does not change the outcome.
            if (objects.size() > 0) {
                material.setImage_url(objects);
            }
        }
        // Type 4 stores is_activity. When it is Y, material_activity_content is rewritten with the
        // same three link rules and image-key reduction as image_url, but without the
        // invalid-address check.
        if ("4".equals(material_type)) {

            String is_activity = data.getString("is_activity");
            material.setIs_activity(is_activity);
            if ("Y".equals(is_activity)) {
                // When is_activity is Y this object is read without a null check, so the request
                // is expected to carry material_activity_content.
                JSONObject object = data.getJSONObject("material_activity_content");
                if (object.containsKey("product_url")) {
                    String product_url = urlUtil.urlCheck(object.getString("product_url"));
                    object.put("product_url", product_url);
                    if (StringUtils.isNotNull(product_url)) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                    String product_url = urlUtil.urlCheck(object.getString("url"));
                    object.put("product_url", product_url);
                    object.put("url", product_url);
                    if (StringUtils.isNotNull(object.getString("url"))) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    StringBuffer redirect_url = new StringBuffer(web_server_domain);
                    redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_userinfo")
                            .append("&state=").append("activity")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
                // The same prefix reduction as for image_url entries, applied to the activity
                // object's own image_url.
                if (StringUtils.isNotNull(object.getString("image_url"))) {
                    String image_url = object.getString("image_url");
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                        object.put("image_url", image_url);
                    }
                }
                // The rewritten object is stored as a whole and replaces anything the entity held
                // for material_activity_content.
                material.setMaterial_activity_content(object);
            }

        } else if ("5".equals(material_type)) {
            //截取内容img标签中的url
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
            // Collects the value after each src= in the HTML, quoted or not. For example, <img
            // src="a.png"> yields a.png. Values with a space or a quote inside are cut at that
            // character.
            List<String> imgSrc = new ArrayList<>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            // Each captured link is reduced like image_url and swapped into the content by plain
            // text replacement, which changes every occurrence of that exact string. The reduced
            // first link becomes article_image_url.
            for (int i = 0; i < imgSrc.size(); i++) {
                String image_url = imgSrc.get(i);
                if (image_url.startsWith("https://assets.blob.example")) {
                    image_url = image_url.replace("https://assets.blob.example/", "");
                    image_url = image_url.split("\\?")[0];
                    image_url = URLDecoder.decode(image_url);
                }
                // If the same link appears twice, the first replacement already changes both
                // copies, and the second pass finds nothing left to replace.
                material_content = material_content.replace(imgSrc.get(i), image_url);
                if (i == 0) {
                    //获取第一张图片作为文章封面
                    material.setArticle_image_url(image_url);
                }
            }
            // Stores the content with reduced links. The article URL set next embeds material_id
            // as read from the entity at this point, before save has run.
            material.setMaterial_content(material_content);
            //生成文章URL
            material.setArticle_url(web_server_domain + "/m/share/article.html?id=" + material.getMaterial_id());
            //是否显示公众号二维码
            String is_show_qrcode = "";
            // is_show_qrcode defaults to the empty string rather than null when the request lacks
            // it.
            if (StringUtils.isNotNull(data.getString("is_show_qrcode"))) {
                is_show_qrcode = data.getString("is_show_qrcode");
            }
            material.setIs_show_qrcode(is_show_qrcode);
        } else if ("6".equals(material_type)) {
            //多图文素材
            JSONArray articles = data.getJSONArray("articles");
            // Type 6: each article's cover_pic and inline images are reduced the same way, and
            // each article gets a news.html share url built from material_id and its own
            // article_id.
            JSONArray new_articles = new JSONArray();
            for (int i = 0; i < articles.size(); i++) {
                JSONObject articles_obj = articles.getJSONObject(i);
                String cover_pic = articles_obj.getString("cover_pic");
                String content = articles_obj.getString("content");
                // cover_pic is read with startsWith without a null check, so each article is
                // expected to carry one.
                if (cover_pic.startsWith("https://assets.blob.example")) {
                    cover_pic = cover_pic.replace("https://assets.blob.example/", "");
                    cover_pic = cover_pic.split("\\?")[0];
                    cover_pic = URLDecoder.decode(cover_pic);
                }
                //截取内容img标签中的url
                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
                List<String> imgSrc = new ArrayList<>();
                while (m.find()) {
                    imgSrc.add(m.group(1));
                }
                for (int k = 0; k < imgSrc.size(); k++) {
                    String image_url = imgSrc.get(k);
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                    }
                    content = content.replace(imgSrc.get(k), image_url);
                }
                articles_obj.put("cover_pic", cover_pic);
                articles_obj.put("content", content);
                //生成文章URL
                String url = web_server_domain + "/m/share/news.html?id=" + material.getMaterial_id() + "&articleId=" + articles_obj.getString("article_id");
                articles_obj.put("url", url);
                new_articles.add(articles_obj);
            }
            material.setArticles(new_articles);
        }

        // is_force_sub is copied as sent, including null.
        material.setIs_force_sub(data.getString("is_force_sub"));
        // The only write in add. All the validation failures above return before this line.
        mongoTemplate.save(material);
        try {
            JSONObject dataResult = new JSONObject();
            // The id is read back from the entity after save. An exception here turns into FAILED
            // with code -1 even though the document was already saved.
            dataResult.put("id", material.get_id().toString());
            dataResponse.setCode("0").setData(dataResult).setStatus(Status.SUCCESS);
        } catch (Exception e) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    /**
     * Variant of add that clears every entry of the material cache. It reads neither video_url nor
     * type and has no invalid-address check. For users of corp C10055, every entry with a
     * product_id key points at the fixed /m/group/buy.html page using the corp app's authorize
     * URL, and other entries follow the usual three link rules. Other corps get only the standard
     * pass, with no def_corp_param lookup.
     */
    @CacheEvict(value = "material", allEntries = true)
    public DataResponse addv2(DataRequest dataRequest) {
        log.debug("---新增素材---" + dataRequest);
        UrlUtil urlUtil = new UrlUtil();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String creator_id = data.getString("user_id");
        String modifier_id = data.getString("user_id");
        String created_date = StringUtils.isNotNull(data.getString("created_time")) ? data.getString("created_time") : TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String modified_date = StringUtils.isNotNull(data.getString("modified_time")) ? data.getString("modified_time") : TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String material_theme = data.getString("material_theme");
        String material_offline_id = data.getString("material_offline_id");
        String material_content = data.getString("material_content");
        String material_name = data.getString("material_name");
        String material_type = data.getString("material_type");
        String material_qrcode = data.getString("material_qrcode");
        String material_picture = data.getString("material_picture");
        // Only one read of image_url here, because this variant has no second corp pass.
        JSONArray material_url = data.getJSONArray("image_url");
        JSONArray material_group = data.getJSONArray("material_group_id");
        String material_all_url = data.getString("material_all_url");
        String material_des = data.getString("material_des");
        String is_corp = data.getString("is_corp");
        String is_active = data.getString("is_active");
        String is_cut = data.getString("is_cut");


        Material material = new Material();
        material.setCreated_date(created_date);
        material.setCreator_id(creator_id);

        material.setMaterial_offline_id(material_offline_id);
        if (StringUtils.isNotNull(is_active)) {
            material.setIs_active(is_active);
        } else {
            material.setIs_active("Y");
        }
        material.setMaterial_all_url(material_all_url);
        material.setMaterial_desc(material_des);
        material.setIs_cut(is_cut);
        material.setMaterial_content(material_content);

        JSONArray array = new JSONArray();
        for (int i = 0; i < material_group.size(); i++) {
            JSONObject a = material_group.getJSONObject(i);
            if (a.containsValue("5afcef997582b80b0ae54764")) {
                //素材去掉删除组
                continue;
            }
            array.add(a);

        }
        material.setMaterial_group_id(array);

        material.setMaterial_name(material_name);
        material.setMaterial_picture(material_picture);
        material.setMaterial_qrcode(material_qrcode);
        material.setMaterial_theme(material_theme);
        material.setMaterial_type(material_type);
        material.setModified_date(modified_date);
        material.setModifier_id(modifier_id);
        material.setUser_id(creator_id);
        // As in add, an unknown creator returns FAILED before any write.
        JSONObject user = userUtils.getUser(creator_id, false);
        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        String corp_code = StringUtils.valueOf(user.getString("corp_code"));
        String role_type = StringUtils.valueOf(user.getString("role_type"));
        if ("R4000".equals(role_type) && "Y".equals(is_corp)) {    //is_corp为Y表示为企业公众号素材
            material.setCorp_code(corp_code);
        }


        // Corp handling is chosen by the creator's corp_code, not by the products' corps as in
        // add.
        JSONArray material_url_new = new JSONArray();
        if (null != material_url) {
            // In this branch sku_no/skuno mirroring applies to every entry, product or not, before
            // the entry is classified.
            if ("C10055".equals(corp_code)) {
                for (int i = 0; i < material_url.size(); i++) {
                    JSONObject object = material_url.getJSONObject(i);
                    String sku_no = object.getString("sku_no");
                    String skuno = object.getString("skuno");
                    if (StringUtils.isNull(sku_no)) {
                        object.put("sku_no", object.getString("skuno"));
                    }
                    if (StringUtils.isNull(skuno)) {
                        object.put("skuno", object.getString("sku_no"));
                    }
                    // Any entry with a product_id key is looked up. A missing product aborts with
                    // code -1 and names the id.
                    if (object.containsKey("product_id")) {
                        String product_id = object.getString("product_id");
                        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                        if (null == product) {
                            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(product_id + "，商品不存在请重新选择");
                        }
                        // The Corp is chosen by the creator's corp_code plus brand_name, then
                        // corp_code alone, then C00000.
                        String brand_name = product.getBrand_name();
                        Corp corp = null;
                        if (StringUtils.isNotNull(brand_name)) {
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code).and("app_name").is(brand_name)), Corp.class);
                        } else {
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
                        }
                        if (null == corp) {
                            //默认企业号
                            corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is("C00000")), Corp.class);
                        }
                        String app_id = corp.getApp_id();
                        String hash = corp.getHash();

                        // Same corp authorize template as in add: hash in the corpMaterial
                        // redirect, the corp app_id, snsapi_userinfo scope.
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/corpMaterial/getWebAuthorize?hash=" + hash + "&user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(app_id)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_userinfo")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        // The group page here is the fixed /m/group/buy.html path rather than a
                        // def_corp_param value. The entry's own url moves to simple_product_url
                        // first.
                        object.put("product_url", web_server_domain + "/m/group/buy.html");
                        object.put("simple_product_url", object.getString("url"));
                        object.put("url", web_server_domain + "/m/group/buy.html");
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                        // Group-buy entries skip the image_url reduction that the non-product
                        // entries below go through.
                        material_url_new.add(object);
                    } else {
                        // Entries without product_id follow the three link rules from add's first
                        // pass, with no 地址无效 check.
                        if (object.containsKey("product_url")) {
                            String product_url = urlUtil.urlCheck(object.getString("product_url"));
                            object.put("product_url", product_url);
                            if (StringUtils.isNotNull(product_url)) {
                                StringBuffer material_dynamic_code_url = new StringBuffer();
                                StringBuffer redirect_url = new StringBuffer(server_domain);
                                redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                        .append("appid=").append(public_appid)
                                        .append("&redirect_uri=").append("<redirect_uri>")
                                        .append("&response_type=code")
                                        .append("&scope=").append("snsapi_base")
                                        .append("&state=").append("material")
                                        .append("&component_appid=").append(component_appid)
                                        .append("#wechat_redirect");
                                object.put("redirect_uri", redirect_url.toString());
                                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                            }
                        } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                            String product_url = urlUtil.urlCheck(object.getString("url"));
                            object.put("product_url", product_url);
                            object.put("url", product_url);
                            if (StringUtils.isNotNull(object.getString("url"))) {
                                StringBuffer material_dynamic_code_url = new StringBuffer();
                                StringBuffer redirect_url = new StringBuffer(server_domain);
                                redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                        .append("appid=").append(public_appid)
                                        .append("&redirect_uri=").append("<redirect_uri>")
                                        .append("&response_type=code")
                                        .append("&scope=").append("snsapi_base")
                                        .append("&state=").append("material")
                                        .append("&component_appid=").append(component_appid)
                                        .append("#wechat_redirect");
                                object.put("redirect_uri", redirect_url.toString());
                                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                            }
                        } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                            StringBuffer material_dynamic_code_url = new StringBuffer();
                            StringBuffer redirect_url = new StringBuffer(web_server_domain);
                            redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                            material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                    .append("appid=").append(public_appid)
                                    .append("&redirect_uri=").append("<redirect_uri>")
                                    .append("&response_type=code")
                                    .append("&scope=").append("snsapi_userinfo")
                                    .append("&state=").append("activity")
                                    .append("&component_appid=").append(component_appid)
                                    .append("#wechat_redirect");
                            object.put("redirect_uri", redirect_url.toString());
                            object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                        }
                        // Blob-storage image links are reduced to keys the same way as in add.
                        if (StringUtils.isNotNull(object.getString("image_url"))) {
                            String image_url = object.getString("image_url");
                            if (image_url.startsWith("https://assets.blob.example")) {
                                image_url = image_url.replace("https://assets.blob.example/", "");
                                image_url = image_url.split("\\?")[0];
                                image_url = URLDecoder.decode(image_url);
                                object.put("image_url", image_url);
                            }
                        }
                        material_url_new.add(object);
                    }
                }
                // For C10055 the list keeps the request's length and order, with every entry
                // appended once.
                material.setImage_url(material_url_new);
            } else {
                // Other corps and personal users get only the standard three-way rewrite, with no
                // product lookup at all.
                for (int i = 0; i < material_url.size(); i++) {
                    JSONObject object = material_url.getJSONObject(i);
                    if (object.containsKey("product_url")) {
                        String product_url = urlUtil.urlCheck(object.getString("product_url"));
                        object.put("product_url", product_url);
                        if (StringUtils.isNotNull(product_url)) {
                            StringBuffer material_dynamic_code_url = new StringBuffer();
                            StringBuffer redirect_url = new StringBuffer(server_domain);
                            redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                            material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                    .append("appid=").append(public_appid)
                                    .append("&redirect_uri=").append("<redirect_uri>")
                                    .append("&response_type=code")
                                    .append("&scope=").append("snsapi_base")
                                    .append("&state=").append("material")
                                    .append("&component_appid=").append(component_appid)
                                    .append("#wechat_redirect");
                            object.put("redirect_uri", redirect_url.toString());
                            object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                        }
                    } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                        String product_url = urlUtil.urlCheck(object.getString("url"));
                        object.put("product_url", product_url);
                        object.put("url", product_url);
                        if (StringUtils.isNotNull(object.getString("url"))) {
                            StringBuffer material_dynamic_code_url = new StringBuffer();
                            StringBuffer redirect_url = new StringBuffer(server_domain);
                            redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                            material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                    .append("appid=").append(public_appid)
                                    .append("&redirect_uri=").append("<redirect_uri>")
                                    .append("&response_type=code")
                                    .append("&scope=").append("snsapi_base")
                                    .append("&state=").append("material")
                                    .append("&component_appid=").append(component_appid)
                                    .append("#wechat_redirect");
                            object.put("redirect_uri", redirect_url.toString());
                            object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                        }
                    } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(web_server_domain);
                        redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_userinfo")
                                .append("&state=").append("activity")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                    if (StringUtils.isNotNull(object.getString("image_url"))) {
                        String image_url = object.getString("image_url");
                        if (image_url.startsWith("https://assets.blob.example")) {
                            image_url = image_url.replace("https://assets.blob.example/", "");
                            image_url = image_url.split("\\?")[0];
                            image_url = URLDecoder.decode(image_url);
                            object.put("image_url", image_url);
                        }
                    }
                    material_url_new.add(object);
                }
                material.setImage_url(material_url_new);
            }
        }

        // The type 4, 5 and 6 handling below matches add's.
        if ("4".equals(material_type)) {

            String is_activity = data.getString("is_activity");
            material.setIs_activity(is_activity);
            if ("Y".equals(is_activity)) {
                JSONObject object = data.getJSONObject("material_activity_content");
                if (object.containsKey("product_url")) {
                    String product_url = urlUtil.urlCheck(object.getString("product_url"));
                    object.put("product_url", product_url);
                    if (StringUtils.isNotNull(product_url)) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                    String product_url = urlUtil.urlCheck(object.getString("url"));
                    object.put("product_url", product_url);
                    object.put("url", product_url);
                    if (StringUtils.isNotNull(object.getString("url"))) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    StringBuffer redirect_url = new StringBuffer(web_server_domain);
                    redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_userinfo")
                            .append("&state=").append("activity")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
                if (StringUtils.isNotNull(object.getString("image_url"))) {
                    String image_url = object.getString("image_url");
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                        object.put("image_url", image_url);
                    }
                }
                material.setMaterial_activity_content(object);
            }

        } else if ("5".equals(material_type)) {
            //截取内容img标签中的url
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
            List<String> imgSrc = new ArrayList<>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for (int i = 0; i < imgSrc.size(); i++) {
                String image_url = imgSrc.get(i);
                if (image_url.startsWith("https://assets.blob.example")) {
                    image_url = image_url.replace("https://assets.blob.example/", "");
                    image_url = image_url.split("\\?")[0];
                    image_url = URLDecoder.decode(image_url);
                }
                material_content = material_content.replace(imgSrc.get(i), image_url);
                if (i == 0) {
                    //获取第一张图片作为文章封面
                    material.setArticle_image_url(image_url);
                }
            }
            material.setMaterial_content(material_content);
            //生成文章URL
            material.setArticle_url(web_server_domain + "/m/share/article.html?id=" + material.getMaterial_id());
            //是否显示公众号二维码
            String is_show_qrcode = "";
            if (StringUtils.isNotNull(data.getString("is_show_qrcode"))) {
                is_show_qrcode = data.getString("is_show_qrcode");
            }
            material.setIs_show_qrcode(is_show_qrcode);
        } else if ("6".equals(material_type)) {
            //多图文素材
            JSONArray articles = data.getJSONArray("articles");
            JSONArray new_articles = new JSONArray();
            for (int i = 0; i < articles.size(); i++) {
                JSONObject articles_obj = articles.getJSONObject(i);
                String cover_pic = articles_obj.getString("cover_pic");
                String content = articles_obj.getString("content");
                if (cover_pic.startsWith("https://assets.blob.example")) {
                    cover_pic = cover_pic.replace("https://assets.blob.example/", "");
                    cover_pic = cover_pic.split("\\?")[0];
                    cover_pic = URLDecoder.decode(cover_pic);
                }
                //截取内容img标签中的url
                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
                List<String> imgSrc = new ArrayList<>();
                while (m.find()) {
                    imgSrc.add(m.group(1));
                }
                for (int k = 0; k < imgSrc.size(); k++) {
                    String image_url = imgSrc.get(k);
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                    }
                    content = content.replace(imgSrc.get(k), image_url);
                }
                articles_obj.put("cover_pic", cover_pic);
                articles_obj.put("content", content);
                //生成文章URL
                String url = web_server_domain + "/m/share/news.html?id=" + material.getMaterial_id() + "&articleId=" + articles_obj.getString("article_id");
                articles_obj.put("url", url);
                new_articles.add(articles_obj);
            }
            material.setArticles(new_articles);
        }

        material.setIs_force_sub(data.getString("is_force_sub"));
        // Single write. The cache eviction on the method happens through the annotation and does
        // not depend on this save succeeding.
        mongoTemplate.save(material);
        try {
            JSONObject dataResult = new JSONObject();
            // As in add, the generated _id is returned as a string under id.
            dataResult.put("id", material.get_id().toString());
            dataResponse.setCode("0").setData(dataResult).setStatus(Status.SUCCESS);
        } catch (Exception e) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    /**
     * Records one use of a material by a user as a new MaterialVip document. There is no duplicate
     * check, so each call adds another row, and the common branches of queryList count such rows
     * per material_id to rank usage.
     */
    @Override
    public DataResponse addVipMaterial(DataRequest dataRequest) {
        // Created and modified dates are both the current time. Request timestamps are not read
        // here.
        String created_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String modified_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String material_id = data.getString("material_id");
        String vip_id = data.getString("vip_id");
        MaterialVip material = new MaterialVip();
        material.setCreated_date(created_date);
        material.setCreator_id(user_id);
        material.setIs_active("Y");
        material.setMaterial_id(material_id);
        material.setModified_date(modified_date);
        material.setModifier_id(user_id);
        material.setUser_id(user_id);
        material.setVip_id(vip_id);
        // Always saved and always answered with SUCCESS. The material and vip ids are not checked
        // against other collections.
        mongoTemplate.save(material);

        JSONObject dataResult = new JSONObject();
        dataResult.put("message", "保存成功");
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(dataResult);
    }

    @Override
    public DataResponse dispose(DataRequest dataRequest) {
        return null;
    }

    /**
     * Partial update. Only keys present in the request become $set fields, plus modified_date, on
     * the document whose _id equals the request id. The material is first found by its material_id
     * field equal to that same id, and if none is found it returns 素材不存在 before any write.
     */
    @Override
    public DataResponse mod(DataRequest dataRequest) {
        log.debug("--修改素材--" + dataRequest);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        // The lookup uses the material_id field, while the update below matches on _id. Both use
        // the request's id value.
        Material material = mongoTemplate.findOne(Query.query(Criteria.where("material_id").is(_id)), Material.class);
        if (null == material) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("素材不存在");
        }
        // user_id is the material owner's id, not the requester's. It is the creator recorded in
        // the edit log.
        String user_id = material.getUser_id();
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        String corp_code = null == user ? null : user.getCorp_code();
        // basicDBObject collects the $set fields. Each field is added only when its key is in the
        // request.
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        UrlUtil urlUtil = new UrlUtil();
        // The key's presence, not a non-empty value, decides whether a field is set, so an empty
        // string overwrites the stored value.
        if (data.containsKey("material_theme")) {
            basicDBObject.put("material_theme", data.getString("material_theme"));
        }
        if (data.containsKey("material_qrcode")) {
            basicDBObject.put("material_qrcode", data.getString("material_qrcode"));
        }
        if (data.containsKey("type")) {
            basicDBObject.put("type", data.getString("type"));
        }
        // The request key material_des maps to the stored field material_desc, as in add.
        if (data.containsKey("material_des")) {
            basicDBObject.put("material_desc", data.getString("material_des"));
        }
        // Only mod and add touch video_url. addv2 never sets it.
        if (data.containsKey("video_url")) {
            basicDBObject.put("video_url", data.getString("video_url"));
        }
        if (data.containsKey("material_picture")) {
            basicDBObject.put("material_picture", data.getString("material_picture"));
        }
        if (data.containsKey("is_cut")) {
            basicDBObject.put("is_cut", data.getString("is_cut"));
        }
        // Group entries are filtered exactly as in add, and the filtered array replaces the stored
        // one as a whole.
        if (data.containsKey("material_group_id")) {
            JSONArray material_group = data.getJSONArray("material_group_id");

            JSONArray array = new JSONArray();
            for (int i = 0; i < material_group.size(); i++) {
                JSONObject a = material_group.getJSONObject(i);
                if (a.containsValue("5afcef997582b80b0ae54764")) {
                    //素材去掉删除组
                    continue;
                }
                array.add(a);

            }
            basicDBObject.put("material_group_id", array);
        }
        if (data.containsKey("material_all_url")) {
            basicDBObject.put("material_all_url", data.getString("material_all_url"));
        }
        // The raw content is set here and overwritten further down by the image-reduced version,
        // because the same key drives both blocks.
        if (data.containsKey("material_content")) {
            basicDBObject.put("material_content", data.getString("material_content"));
        }
        // The same two passes as add, with these differences: product_url counts only when
        // non-empty, unknown products are skipped instead of rejected, and the group-buy rewrite
        // is skipped for entries whose url already equals the group page. That way, editing a
        // saved corp material keeps its earlier simple_product_url.
        if (data.containsKey("image_url")) {
            JSONArray material_url = data.getJSONArray("image_url");
            // The same image_url key is read a second time for the corp pass, as in add.
            JSONArray material_url_c10055 = data.getJSONArray("image_url");

            JSONArray material_url_new = new JSONArray();
            for (int i = 0; i < material_url.size(); i++) {
                JSONObject object = material_url.getJSONObject(i);
                // A present but empty product_url falls through to the url and activity checks,
                // unlike in add, where the key's presence is enough.
                if (StringUtils.isNotNull(object.getString("product_url"))) {
                    String s = object.getString("product_url");
                    String product_url = urlUtil.urlCheck(s);
                    // An invalid address aborts before any field is written, so a failed edit
                    // changes nothing.
                    if ("地址无效".equals(product_url)) {
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg(s + "，地址无效请重新输入");
                    }
                    object.put("product_url", product_url);
                    if (StringUtils.isNotNull(product_url)) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                    // Plain url entries are checked and written back to both url and product_url,
                    // without the invalid-address check.
                    String product_url = urlUtil.urlCheck(object.getString("url"));
                    object.put("product_url", product_url);
                    object.put("url", product_url);
                    if (StringUtils.isNotNull(object.getString("url"))) {
                        StringBuffer material_dynamic_code_url = new StringBuffer();
                        StringBuffer redirect_url = new StringBuffer(server_domain);
                        redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                        material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                .append("appid=").append(public_appid)
                                .append("&redirect_uri=").append("<redirect_uri>")
                                .append("&response_type=code")
                                .append("&scope=").append("snsapi_base")
                                .append("&state=").append("material")
                                .append("&component_appid=").append(component_appid)
                                .append("#wechat_redirect");
                        object.put("redirect_uri", redirect_url.toString());
                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                    }
                } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    StringBuffer redirect_url = new StringBuffer(web_server_domain);
                    redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_userinfo")
                            .append("&state=").append("activity")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
                // Blob-storage links are reduced to keys, so re-sending an already reduced key
                // leaves it unchanged.
                if (StringUtils.isNotNull(object.getString("image_url"))) {
                    String image_url = object.getString("image_url");
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                        object.put("image_url", image_url);
                    }
                }
                material_url_new.add(object);
            }
            // flag and corpCode work as in add. corpCode holds the corp of the last product that
            // has one.
            boolean flag = false;
            String corpCode = "";
            JSONArray objects = new JSONArray();
            if (null != material_url_c10055) {
                boolean is_corp = false;
                for (int i = 0; i < material_url_c10055.size(); i++) {
                    JSONObject object = material_url_c10055.getJSONObject(i);
                    if (object.containsKey("product_id")) {
                        String product_id = object.getString("product_id");
                        if (StringUtils.isNotNull(product_id)) {
                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                            // The product may be null here. An unknown product_id does not switch
                            // on corp mode and does not abort the edit.
                            if (product != null && StringUtils.isNotNull(product.getCorp_code())) {
                                corpCode = product.getCorp_code();
                                is_corp = true;
                            }
                        }
                    }
                }
                for (int i = 0; i < material_url_c10055.size(); i++) {
                    JSONObject object = material_url_c10055.getJSONObject(i);
                    if (object.containsKey("product_id")) {
                        String product_id = object.getString("product_id");
                        if (StringUtils.isNotNull(product_id)) {
                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                            // Corp mode needs an active def_corp_param record with
                            // group_product_url. Without one the entry is left out of objects.
                            if (is_corp) {
                                DBObject dbObject = mongoTemplate.getCollection("def_corp_param").findOne(new BasicDBObject("is_active", "Y").append("corp_code", corpCode));
                                if (null != dbObject && dbObject.containsField("group_product_url")) {
                                    String group_product_url = dbObject.get("group_product_url").toString();
                                    flag = true;
                                    // A missing product leaves brand_name null, so the Corp is
                                    // chosen by corp_code alone, then C00000.
                                    String brand_name = null != product ? product.getBrand_name() : null;
                                    String sku_no = object.getString("sku_no");
                                    String skuno = object.getString("skuno");
                                    if (StringUtils.isNull(sku_no)) {
                                        object.put("sku_no", object.getString("skuno"));
                                    }
                                    if (StringUtils.isNull(skuno)) {
                                        object.put("skuno", object.getString("sku_no"));
                                    }
                                    Corp corp = null;
                                    if (StringUtils.isNotNull(brand_name)) {
                                        corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corpCode).and("app_name").is(brand_name)), Corp.class);
                                    } else {
                                        corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corpCode)), Corp.class);
                                    }
                                    if (null == corp) {
                                        //默认企业号
                                        corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is("C00000")), Corp.class);
                                    }
                                    String app_id = corp.getApp_id();
                                    String hash = corp.getHash();

                                    StringBuffer material_dynamic_code_url = new StringBuffer();
                                    StringBuffer redirect_url = new StringBuffer(server_domain);
                                    redirect_url.append("/wechat/corpMaterial/getWebAuthorize?hash=" + hash + "&user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                            .append("appid=").append(app_id)
                                            .append("&redirect_uri=").append("<redirect_uri>")
                                            .append("&response_type=code")
                                            .append("&scope=").append("snsapi_userinfo")
                                            .append("&state=").append("material")
                                            .append("&component_appid=").append(component_appid)
                                            .append("#wechat_redirect");
                                    // The comparison stops a second edit from moving the group
                                    // link into simple_product_url. For example, an entry whose
                                    // url already equals the group page keeps its stored
                                    // simple_product_url and authorize fields.
                                    if (StringUtils.isNotNull(object.getString("url")) && !object.getString("url").equals(web_server_domain + group_product_url)) {
                                        object.put("redirect_uri", redirect_url.toString());
                                        object.put("product_url", web_server_domain + group_product_url);
                                        String single_product_url = object.getString("url");
                                        object.put("simple_product_url", single_product_url);
                                        object.put("url", web_server_domain + group_product_url);
                                        object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                                    }
                                    // Added even when the rewrite was skipped, so already
                                    // converted entries stay in the list.
                                    objects.add(object);
                                }
                            } else {
                                // Non-corp product entries with a url get the public-account
                                // template again. Entries without a url are added as they are.
                                if (StringUtils.isNotNull(object.getString("url"))) {
                                    String product_url = urlUtil.urlCheck(object.getString("url"));
                                    object.put("product_url", product_url);
                                    object.put("url", product_url);

                                    StringBuffer material_dynamic_code_url = new StringBuffer();
                                    StringBuffer redirect_url = new StringBuffer(server_domain);
                                    redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                                            .append("appid=").append(public_appid)
                                            .append("&redirect_uri=").append("<redirect_uri>")
                                            .append("&response_type=code")
                                            .append("&scope=").append("snsapi_base")
                                            .append("&state=").append("material")
                                            .append("&component_appid=").append(component_appid)
                                            .append("#wechat_redirect");
                                    object.put("redirect_uri", redirect_url.toString());
                                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                                    objects.add(object);
                                } else {
                                    objects.add(object);
                                }
                            }
                        }
                    }

                }
            }
            // Entries without product_id are appended after the product entries only in corp mode,
            // as in add.
            if (flag) {
                for (int i = 0; i < material_url_c10055.size(); i++) {
                    JSONObject object = material_url_c10055.getJSONObject(i);
                    String product_id = object.getString("product_id");
                    if (StringUtils.isNull(product_id)) {
                        objects.add(object);
                    }
                }
            }
            // The corp list is stored only if a group link was built. Otherwise the first-pass
            // list is. For example, when every entry is a plain link, flag stays false and
            // material_url_new is stored.
            if (flag && objects.size() > 0) {
                basicDBObject.put("image_url", objects);
            } else {
                basicDBObject.put("image_url", material_url_new);
            }

        }
        // A rename also goes to team copies through teamMaterialGroupService with the whole
        // request. Any exception there is caught and ignored, so the material update still goes
        // ahead.
        if (data.containsKey("material_name")) {
            basicDBObject.put("material_name", data.getString("material_name"));
            try {
                teamMaterialGroupService.modTeamMaterialName(dataRequest);
            } catch (Exception e) {
            }
        }
        // The type can change without the type-specific fields being rebuilt. Only the keys sent
        // are rewritten.
        if (data.containsKey("material_type")) {
            basicDBObject.put("material_type", data.getString("material_type"));
        }

        if (data.containsKey("is_activity")) {
            basicDBObject.put("is_activity", data.getString("is_activity"));
        }
        // material_activity_content is rewritten whenever present, whatever material_type or
        // is_activity say. The three link rules from add apply, but the object's image_url is not
        // reduced here.
        JSONObject object = data.getJSONObject("material_activity_content");
        if (null != object) {
            if (object.containsKey("product_url")) {
                String product_url = urlUtil.urlCheck(object.getString("product_url"));
                object.put("product_url", product_url);
                if (StringUtils.isNotNull(product_url)) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    StringBuffer redirect_url = new StringBuffer(server_domain);
                    redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_base")
                            .append("&state=").append("material")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
            } else if (object.containsKey("url") && StringUtils.isNull(object.getString("activity_id"))) {
                String product_url = urlUtil.urlCheck(object.getString("url"));
                object.put("product_url", product_url);
                object.put("url", product_url);
                if (StringUtils.isNotNull(object.getString("url"))) {
                    StringBuffer material_dynamic_code_url = new StringBuffer();
                    StringBuffer redirect_url = new StringBuffer(server_domain);
                    redirect_url.append("/wechat/public/fans/getWebAuthorize?user_id=<user_id>&material_id=<material_id>&product_url=<product_url>&product_id=<product_id>&team_id=<team_id>");
                    material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                            .append("appid=").append(public_appid)
                            .append("&redirect_uri=").append("<redirect_uri>")
                            .append("&response_type=code")
                            .append("&scope=").append("snsapi_base")
                            .append("&state=").append("material")
                            .append("&component_appid=").append(component_appid)
                            .append("#wechat_redirect");
                    object.put("redirect_uri", redirect_url.toString());
                    object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
                }
            } else if (StringUtils.isNotNull(object.getString("activity_id"))) {
                StringBuffer material_dynamic_code_url = new StringBuffer();
                StringBuffer redirect_url = new StringBuffer(web_server_domain);
                redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>&material_id=<material_id>");
                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                        .append("appid=").append(public_appid)
                        .append("&redirect_uri=").append("<redirect_uri>")
                        .append("&response_type=code")
                        .append("&scope=").append("snsapi_userinfo")
                        .append("&state=").append("activity")
                        .append("&component_appid=").append(component_appid)
                        .append("#wechat_redirect");
                object.put("redirect_uri", redirect_url.toString());
                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());
            }
            // The rewritten activity object replaces the stored one as a whole.
            basicDBObject.put("material_activity_content", object);
        }


        // Overwrites the raw material_content set earlier with the version whose src links are
        // reduced. article_image_url is updated only when the content has at least one src value.
        if (data.containsKey("material_content")) {
            String material_content = data.getString("material_content");
            //截取内容img标签中的url
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
            List<String> imgSrc = new ArrayList<>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for (int i = 0; i < imgSrc.size(); i++) {
                String image_url = imgSrc.get(i);
                if (image_url.startsWith("https://assets.blob.example")) {
                    image_url = image_url.replace("https://assets.blob.example/", "");
                    image_url = image_url.split("\\?")[0];
                    image_url = URLDecoder.decode(image_url);
                }
                material_content = material_content.replace(imgSrc.get(i), image_url);
                // As in add, the first reduced link becomes the cover image, so reordering images
                // in the content changes the cover.
                if (i == 0) {
                    //获取第一张图片作为文章封面
                    basicDBObject.put("article_image_url", image_url);
                }
            }
            basicDBObject.put("material_content", material_content);
            // is_show_qrcode is updated only together with material_content, and only when
            // non-empty, so it cannot be cleared here.
            if (StringUtils.isNotNull(data.getString("is_show_qrcode"))) {
                String is_show_qrcode = data.getString("is_show_qrcode");
                basicDBObject.put("is_show_qrcode", is_show_qrcode);
            }
        }

        if (data.containsKey("articles")) {
            //多图文素材
            JSONArray articles = data.getJSONArray("articles");
            // Same per-article reduction as add, but each article's url is left as sent. No share
            // url is rebuilt here.
            JSONArray new_articles = new JSONArray();
            for (int i = 0; i < articles.size(); i++) {
                JSONObject articles_obj = articles.getJSONObject(i);
                String cover_pic = articles_obj.getString("cover_pic");
                String content = articles_obj.getString("content");
                if (cover_pic.startsWith("https://assets.blob.example")) {
                    cover_pic = cover_pic.replace("https://assets.blob.example/", "");
                    cover_pic = cover_pic.split("\\?")[0];
                    cover_pic = URLDecoder.decode(cover_pic);
                }
                //截取内容img标签中的url
                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
                List<String> imgSrc = new ArrayList<>();
                while (m.find()) {
                    imgSrc.add(m.group(1));
                }
                for (int k = 0; k < imgSrc.size(); k++) {
                    String image_url = imgSrc.get(k);
                    if (image_url.startsWith("https://assets.blob.example")) {
                        image_url = image_url.replace("https://assets.blob.example/", "");
                        image_url = image_url.split("\\?")[0];
                        image_url = URLDecoder.decode(image_url);
                    }
                    content = content.replace(imgSrc.get(k), image_url);
                }
                articles_obj.put("cover_pic", cover_pic);
                articles_obj.put("content", content);
                // Articles are replaced as a whole array, so the request must send every article,
                // including unchanged ones.
                new_articles.add(articles_obj);
            }
            basicDBObject.put("articles", new_articles);
        }
        // is_force_sub uses a non-empty check, unlike the containsKey checks above, so mod cannot
        // clear it.
        if (StringUtils.isNotNull(data.getString("is_force_sub"))) {
            basicDBObject.put("is_force_sub", data.getString("is_force_sub"));
        }


        // modified_date is always set, so even a request with no recognised keys produces a $set.
        String modified_date = StringUtils.isNotNull(data.getString("modified_time")) ? data.getString("modified_time") : TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        basicDBObject.put("modified_date", modified_date);
        update.put("$set", basicDBObject);
        BasicDBObject query = new BasicDBObject();
        // new ObjectId throws for text that is not a valid 24-character hex id. The material_id
        // lookup above has already passed by then.
        query.put("_id", new ObjectId(_id));
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        // updateMulti matched on _id reaches at most one document. A getN() of zero means no
        // document with that _id, and the response becomes 修改失败.
        WriteResult writeResult = this.mongoTemplate.getCollection("def_material").updateMulti(query, update);
        if (writeResult.getN() > 0) {
            // Reads the updated document back so the log thread can copy its corp_code.
            DBObject dbObject = mongoTemplate.getCollection("def_material").findOne(query);
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            // The response id echoes the request id, so the caller can match replies to requests.
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);

            // The LogOperation save runs on a new thread, so the response does not wait for it.
            // Exceptions inside are caught and logged. desc is the request data serialised when
            // the thread runs.
            Runnable log_operation = new Runnable() {
                @Override
                public void run() {
                    try {
                        LogOperation log = new LogOperation();
                        log.setFunction("素材");
                        log.setAction("编辑");
                        log.setCreator(user_id);
                        log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                        log.setDesc(data.toString());
                        log.setAction_type("edit");
                        // The corp code comes from the stored document, not from the request or
                        // the owner record.
                        if (StringUtils.isNotNull(dbObject.get("corp_code"))) {
                            log.setCorp_code(dbObject.get("corp_code").toString());
                        }
                        log.setIds(_id);
                        mongoTemplate.save(log);
                    } catch (Exception e) {
                        log.info("-------", e);
                    }

                }
            };
            // If starting the thread fails, the error is logged and the success response is still
            // returned.
            try {
                //启动线程
                Thread t = new Thread(log_operation);
                t.start();
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
        } else {
            // Reached only when no document matched the _id. Fields in the request are not
            // written.
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }

        return dataResponse;
    }

    /**
     * Handles each comma-separated id. Without team_id, the document is removed from def_material,
     * its team copies are deleted via delTeamMaterial, and a log row is written. With team_id, the
     * material stays and is only taken out of the group given by group_id. The first exception
     * returns FAILED, leaving earlier ids already processed.
     */
    @Override
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String group_id = data.getString("group_id");
        String team_id = data.getString("team_id");
        // id holds the comma-separated list, for example "a,b", which is processed as two ids in
        // order.
        String material_ids = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_material");
        String[] ids = material_ids.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            BasicDBObject basicDB = new BasicDBObject();
            basicDB.put("_id", new ObjectId(id));
            try {
                // team_id is checked for each id, but it comes from the request once, so every id
                // takes the same branch.
                if (StringUtils.isNull(team_id)) {
                    // The document is read before removal so the log can record its corp_code.
                    DBObject object = collection.findOne(basicDB);
                    // remove runs even when findOne returned null, and the team copies are still
                    // deleted. Only the log row depends on the document existing.
                    collection.remove(basicDB);
                    // A new request carrying just this id is sent to delTeamMaterial, so the
                    // caller's other fields are not passed on.
                    teamMaterialGroupService.delTeamMaterial(new DataRequest().setId(dataRequest.getId()).setData(new JSONObject().fluentPut("id", id)));
                    if (object != null) {
                        Runnable log_operation = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogOperation log = new LogOperation();
                                    log.setFunction("素材");
                                    log.setAction("删除");
                                    log.setCreator(user_id);
                                    log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                                    log.setDesc(data.toString());
                                    if (StringUtils.isNotNull(object.get("corp_code"))) {
                                        log.setCorp_code(object.get("corp_code").toString());
                                    }
                                    log.setAction_type("del");
                                    // Each log row stores the whole comma list in ids, so deleting
                                    // two materials writes two rows with the same ids value.
                                    log.setIds(material_ids);
                                    mongoTemplate.save(log);
                                } catch (Exception e) {
                                    log.info("-------", e);
                                }

                            }
                        };
                        try {
                            //启动线程
                            Thread t = new Thread(log_operation);
                            t.start();
                        } catch (Exception e) {
                            log.error(" error:" + e.getLocalizedMessage(), e);
                        }
                    }
                } else {
                    // The team branch rewrites the shared request data in place: id becomes
                    // group_id, type becomes del, and materials holds only the current id. The
                    // loop reuses this data, so each later iteration overwrites these keys again.
                    data.put("id", group_id);
                    data.put("team_id", team_id);
                    data.put("type", "del");
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("def_material_id", id);
                    array.add(jsonObject);
                    data.put("materials", array);
                    // The caller's DataRequest object is passed on, so its data now holds the
                    // rewritten keys.
                    dataRequest.setData(data);
                    teamMaterialGroupService.modMaterials(dataRequest);
                }
            } catch (Exception e) {
                // The first failure stops the loop. The message is the exception's localized
                // message.
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg(e.getLocalizedMessage());
            }

        }

        // Success is reported only after every id was handled without an exception.
        JSONObject da = new JSONObject();
        da.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);

        return dataResponse;
    }

    /**
     * Returns active materials owned by the user or belonging to the user's corp, optionally
     * narrowed to one _id, each with the creator's name. Without an id it returns every match,
     * with no paging.
     */
    @Override
    public DataResponse query(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject basicDB = new BasicDBObject();
        // Top-level $and of is_active Y, an $or of ownership conditions, and an optional _id
        // condition.
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        BasicDBList basicDBList1_or = new BasicDBList();
        basicDBList1_or.add(new BasicDBObject("user_id", user_id));
        // An unknown requester returns FAILED before any query runs.
        JSONObject user_ = userUtils.getUser(user_id, false);

        if (null == user_) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        String corp_code = user_.getString("corp_code");
        // Corp materials are included only for users with a corp_code. Otherwise the $or holds
        // just user_id.
        if (StringUtils.isNotNull(corp_code)) {
            basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
        }
        basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
        String _id = data.getString("id");
        // A non-valid hex id throws from new ObjectId, so callers must send a proper _id string.
        if (StringUtils.isNotNull(_id)) {
            basicDBList1.add(new BasicDBObject("_id", new ObjectId(_id)));
        }

        basicDB.put("$and", basicDBList1);
        log.info(basicDB);
        // The find is unpaged and unsorted, so the result follows the collection's natural order.
        DBCursor dbCur = collection.find(basicDB);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            // _id stays in the map next to the string id, unlike the list methods, which remove
            // it.
            Map<String, String> map = object.toMap();
            map.put("id", object.get("_id").toString());

            String creator_name = "";
            String creator_id = map.get("creator_id");
            // One user lookup per row. An unknown creator leaves creator_name as the empty string.
            JSONObject user = userUtils.getUser(creator_id, false);
            if (null != user) {
                creator_name = StringUtils.checkString(user.getString("user_name"));
            }
            map.put("creator_name", creator_name);
            array.add(map);
        }
        jsonObject.put("message", array);

        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Lists materials by query_type. The five branches are separate if-blocks on the same string,
     * so one runs for a known value, and an unknown value returns SUCCESS with an empty message
     * list. Each branch sets can_edit and can_remove to true only when the row's user_id equals
     * the requester's.
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String material_group_id = data.getString("material_group_id");
        String query_type = data.getString("query_type");   //corp:查看企业素材，user：查看用户素材,all:查看用户+企业，default:查看默认素材,common:常用素材
        String material_type = data.getString("material_type");
        // getIntValue yields 0 for missing keys. With page_size 0, the find-based branches skip 0
        // and get limit(0), which MongoDB treats as no limit.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        // def_material holds the material documents. def_vip_material holds the per-use rows
        // counted by the common branch.
        DBCollection collection = mongoTemplate.getCollection("def_material");
        DBCollection collection_vip = mongoTemplate.getCollection("def_vip_material");//MaterialVip
        JSONArray productList = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        //查询常用素材列表
        if ("common".equals(query_type)) {
            // Common branch: groups the requester's rows by material_id, counts them, sorts by
            // count descending, then pages the groups. For example, uses A, A, B give A (2) before
            // B (1). Each group's material is then fetched by _id, and an id that no longer exists
            // gives no row, so a page can be shorter than page_size.
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", user_id); //查询自己
            log.info("--$match---" + basicDBObject);
            BasicDBObject match_user = new BasicDBObject("$match", basicDBObject);
            // Grouping on $material_id makes each group's _id the material id string, which is
            // read back below.
            DBObject groupField = new BasicDBObject("_id", "$material_id");
            groupField.put("counts", new BasicDBObject("$sum", 1));   //总计
            DBObject group_user = new BasicDBObject("$group", groupField);
            // The stages run in order match, group, sort, skip, limit, so paging applies to the
            // ranked groups. Page 2 of size 10 skips the top 20.
            BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
            BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
            BasicDBObject sort = new BasicDBObject();
            sort.put("counts", -1);
            BasicDBObject agg_sort = new BasicDBObject("$sort", sort);
            // The results come back already ranked, so productList follows usage count order.
            AggregationOutput output_user = collection_vip.aggregate(match_user, group_user, agg_sort, basicSkip, basicLimit);
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                log.info("-----常用素材----" + basicDBObject1);
                String material_id = basicDBObject1.getString("_id");
                if (StringUtils.isNotNull(material_id)) {
                    // material_id is parsed as an ObjectId here, so the use rows must store the
                    // _id text of the material.
                    BasicDBObject mongoCondition = new BasicDBObject("_id", new ObjectId(material_id));
                    DBCursor dbCur = collection.find(mongoCondition);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        Object id = map.get("_id");
                        String user_id_ = map.get("user_id");
                        // A material that another user owns but the requester has used is listed
                        // with editing and removal disabled.
                        if (!user_id.equals(user_id_)) {
                            map.put("can_edit", "false");
                            map.put("can_remove", "false");
                        } else {
                            map.put("can_edit", "true");
                            map.put("can_remove", "true");
                        }
                        map.put("id", id.toString());
                        map.remove("_id");
                        productList.add(map);
                    }
                }
            }
        }
        // User branch: the requester's own active materials in the given group, optionally of one
        // type, with an empty corp_code. The user lookup here only checks that the user exists.
        if ("user".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));
            JSONObject user = userUtils.getUser(user_id, false);

            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            // The $or has just one condition, user_id, so it works like a plain equality.
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
            basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
            if (StringUtils.isNotNull(material_type)) {
                basicDBList1.add(new BasicDBObject("material_type", material_type));
            }
            basicDBList1.add(new BasicDBObject("is_active", "Y"));

            // $in with null also matches documents where corp_code is missing, so this catches
            // missing, null and empty corp codes.
            BasicDBList corp_list = new BasicDBList();
            corp_list.add(null);
            corp_list.add("");
            basicDBList1.add(new BasicDBObject("corp_code", new BasicDBObject("$in", corp_list)));
            basicDB.put("$and", basicDBList1);

            // The group whose type is sys is looked up on every call. If its id equals the
            // requested group, the filter is replaced by one that matches materials whose
            // material_group_id array is empty. Its id is read from JSON parsed from the entity's
            // toString().
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("type").is("sys"));
            MaterialGroup materialGroup = mongoTemplate.findOne(query1, MaterialGroup.class);
            if (null != materialGroup) {
                //如果为删除组
                JSONObject a = JSONObject.parseObject(materialGroup.toString());    //将获取到的实体类重新格式化成Obejct对象，好操作
                String id = a.getString("id");
                // The comparison runs on the sys group's id, so a request without
                // material_group_id simply keeps the normal filter.
                if (id.equals(material_group_id)) {
                    basicDB = new BasicDBObject();
                    // The replacement filter drops the group condition and keeps type, is_active,
                    // the owner and the empty corp_code.
                    basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                    if (StringUtils.isNotNull(material_type)) {
                        basicDB.put("material_type", material_type);
                    }
                    basicDB.put("is_active", "Y");
                    basicDB.put("user_id", user_id);
                    basicDB.put("corp_code", new BasicDBObject("$in", corp_list));
                }
            }
            log.info("--user--" + basicDB);
            // This branch is not paged or sorted, so every match is returned.
            DBCursor dbCur = collection.find(basicDB);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }

        // Corp branch: active materials of the requester's corp in the given group, whoever owns
        // them. material_type is used only in the sys-group replacement filter.
        if ("corp".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();

            JSONObject user = userUtils.getUser(user_id, false);

            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            String corp_code = user.getString("corp_code");
            // A user without a corp_code gets SUCCESS with an empty list.
            if (StringUtils.isNotNull(corp_code)) {
                basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
                basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
                basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
                basicDBList1.add(new BasicDBObject("is_active", "Y"));
                basicDB.put("$and", basicDBList1);

                Query query1 = new Query();
                query1.addCriteria(Criteria.where("type").is("sys"));
                MaterialGroup materialGroup = mongoTemplate.findOne(query1, MaterialGroup.class);
                if (null != materialGroup) {
                    //如果为删除组
                    JSONObject a = JSONObject.parseObject(materialGroup.toString());    //将获取到的实体类重新格式化成Obejct对象，好操作
                    String id = a.getString("id");
                    // The replacement keeps the corp_code condition and adds the type, if any, to
                    // the empty-group match.
                    if (id.equals(material_group_id)) {
                        basicDB = new BasicDBObject();
                        basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                        if (StringUtils.isNotNull(material_type)) {
                            basicDB.put("material_type", material_type);
                        }
                        basicDB.put("is_active", "Y");
                        basicDB.put("corp_code", corp_code);
                    }
                }
                log.info("--corp--" + basicDB);
                // Unpaged and unsorted, like the user branch.
                DBCursor dbCur = collection.find(basicDB);
                while (dbCur.hasNext()) {
                    DBObject object = dbCur.next();
                    Map<String, String> map = object.toMap();
                    Object id = map.get("_id");
                    String user_id_ = map.get("user_id");
                    if (!user_id.equals(user_id_)) {
                        map.put("can_edit", "false");
                        map.put("can_remove", "false");
                    } else {
                        map.put("can_edit", "true");
                        map.put("can_remove", "true");
                    }
                    map.put("id", id.toString());
                    map.remove("_id");
                    productList.add(map);
                }
            }
        }

        // All branch: own materials plus corp materials, active only, with no group or type
        // filter. It is paged but unsorted.
        if ("all".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));
            JSONObject user = userUtils.getUser(user_id, false);

            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            String corp_code = user.getString("corp_code");
            // Without a corp_code the $or holds only user_id, so this acts like the user branch
            // minus its group and corp filters.
            if (StringUtils.isNotNull(corp_code)) {
                basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
            }
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDB.put("$and", basicDBList1);
            log.info("--all--" + basicDB);
            // Skip and limit apply directly. Page 0 of size 20 returns the first 20 matches in
            // natural order.
            DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }
        //default
        if ("default".equals(query_type)) {
            // Default branch: active materials with material_theme 2 in the given group, whoever
            // owns them or whatever corp they belong to. It does not check that the requester
            // exists.
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            basicDBList1.add(new BasicDBObject("material_theme", "2"));   //查询默认素材
            basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDB.put("$and", basicDBList1);
            log.info("--default--" + basicDB);
            // Paged but unsorted. page_size 0 returns every match.
            DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                // Shared default material is marked editable only for the user who owns it.
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }

        jsonObject.put("message", productList);

        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Same five branches as queryList, with these additions: a literal name search, paging plus
     * newest-modified-first sorting in the user and corp branches, and type 6 rows limited to
     * can_app_show Y wherever that rule is added.
     */
    @Override
    public DataResponse queryListv2(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");  //用户id
        String material_group_id = data.getString("material_group_id");  //素材组id
        String query_type = data.getString("query_type");   //corp:查看企业素材，user：查看用户素材,all:查看用户+企业，default:查看默认素材,common:常用素材
        String material_type = data.getString("material_type");
        int page_num = data.getIntValue("page_num");   //页码数
        int page_size = data.getIntValue("page_size");  //每页记录数

        DBCollection collection = mongoTemplate.getCollection("def_material"); //素材
        DBCollection collection_vip = mongoTemplate.getCollection("def_vip_material");//常用素材
        JSONArray productList = new JSONArray();   //实例化对象，且对象数组可以容纳多个对象
        JSONObject jsonObject = new JSONObject();

        //查询常用素材列表
        if ("common".equals(query_type)) {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", user_id); //查询自己
            log.info("--$match---" + basicDBObject);
            BasicDBObject match_user = new BasicDBObject("$match", basicDBObject);
            DBObject groupField = new BasicDBObject("_id", "$material_id");

            groupField.put("counts", new BasicDBObject("$sum", 1));   //总计  --再来个字段COUNT，算出来后根据COUNT字段排序
            DBObject group_user = new BasicDBObject("$group", groupField);
            // Paging of the ranked groups works as in queryList: skip page_num × page_size, then
            // limit page_size.
            BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
            BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
            BasicDBObject sort = new BasicDBObject();
            sort.put("counts", -1);
            BasicDBObject agg_sort = new BasicDBObject("$sort", sort);
            AggregationOutput output_user = collection_vip.aggregate(match_user, group_user, agg_sort, basicSkip, basicLimit);
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                log.info("-----常用素材----" + basicDBObject1);
                String material_id = basicDBObject1.getString("_id");
                if (StringUtils.isNotNull(material_id)) {
                    BasicDBObject mongoCondition = new BasicDBObject("_id", new ObjectId(material_id));
                    DBCursor dbCur = collection.find(mongoCondition);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        Object id = map.get("_id");   //def_material集合下对应的_id
                        String user_id_ = map.get("user_id"); //操作的用户id
                        if (!user_id.equals(user_id_)) {
                            map.put("can_edit", "false");
                            map.put("can_remove", "false");
                        } else {
                            map.put("can_edit", "true");
                            map.put("can_remove", "true");
                        }
                        map.put("id", id.toString());
                        map.remove("_id");
                        productList.add(map);
                    }
                }
            }
        }
        // User branch as in queryList, plus the type 6 visibility rule, the name search and
        // paging.
        if ("user".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));

            JSONObject user = userUtils.getUser(user_id, false);
            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
            basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
            if (StringUtils.isNotNull(material_type)) {
                // Asking for type 6 also requires can_app_show Y. Synchronized news materials are
                // saved with N and stay hidden until that changes.
                if ("6".equals(material_type)) {
                    basicDBList1.add(new BasicDBObject("can_app_show", "Y"));
                }
                basicDBList1.add(new BasicDBObject("material_type", material_type));
            }
            basicDBList1.add(new BasicDBObject("is_active", "Y"));

            //素材名称模糊搜索
            if (StringUtils.isNotNull(data.getString("material_name"))) {
                // Pattern.quote wraps the text in \Q...\E, so it matches literally as a substring.
                // For example, a+b matches names containing a+b, not aab.
                basicDBList1.add(new BasicDBObject("material_name", new BasicDBObject("$regex", Pattern.quote(data.getString("material_name")))));
            }

            BasicDBList corp_list = new BasicDBList();
            corp_list.add(null);
            corp_list.add(""); //查询用户素材，所以comp_code都要为空
            basicDBList1.add(new BasicDBObject("corp_code", new BasicDBObject("$in", corp_list)));
            basicDB.put("$and", basicDBList1);

            Query query1 = new Query();
            query1.addCriteria(Criteria.where("type").is("sys"));
            MaterialGroup materialGroup = mongoTemplate.findOne(query1, MaterialGroup.class);
            if (null != materialGroup) {
                //如果为删除组
                JSONObject a = JSONObject.parseObject(materialGroup.toString());    //将获取到的实体类重新格式化成Obejct对象，好操作
                String id = a.getString("id");
                // The replacement filter keeps type and name but drops the can_app_show rule.
                if (id.equals(material_group_id)) {
                    basicDB = new BasicDBObject();
                    basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                    if (StringUtils.isNotNull(material_type)) {
                        basicDB.put("material_type", material_type);
                    }
                    if (StringUtils.isNotNull(data.getString("material_name"))) {
                        basicDB.put("material_name", new BasicDBObject("$regex", Pattern.quote(data.getString("material_name"))));
                    }
                    basicDB.put("is_active", "Y");
                    basicDB.put("user_id", user_id);
                    basicDB.put("corp_code", new BasicDBObject("$in", corp_list));
                }
            }
            log.info("--user--" + basicDB);
            // MongoDB applies sort before skip and limit whatever the call order, so each page
            // follows modified_date descending.
            DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("modified_date", -1));
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }

        // Corp branch as in queryList, plus the name search, paging and the type 6 visibility
        // rules.
        if ("corp".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();

            JSONObject user = userUtils.getUser(user_id, false);

            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            String corp_code = user.getString("corp_code");
            // Users without a corp_code get an empty list, as in queryList.
            if (StringUtils.isNotNull(corp_code)) {
                basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
                basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
                basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
                basicDBList1.add(new BasicDBObject("is_active", "Y"));
                if (StringUtils.isNotNull(data.getString("material_name"))) {
                    basicDBList1.add(new BasicDBObject("material_name", new BasicDBObject("$regex", Pattern.quote(data.getString("material_name")))));
                }
                if (StringUtils.isNotNull(material_type)) {
                    if ("6".equals(material_type)) {
                        basicDBList1.add(new BasicDBObject("can_app_show", "Y"));
                    }
                    basicDBList1.add(new BasicDBObject("material_type", material_type));
                } else {
                    BasicDBList basicDBList1_or_ = new BasicDBList();
                    basicDBList1_or_.add(new BasicDBObject("material_type", new BasicDBObject("$ne", "6")));

                    basicDBList1_or_.add(new BasicDBObject("can_app_show", "Y").append("material_type", "6"));
                    basicDBList1.add(new BasicDBObject("$or", basicDBList1_or_));
                }

                basicDB.put("$and", basicDBList1);

                Query query1 = new Query();
                query1.addCriteria(Criteria.where("type").is("sys"));
                MaterialGroup materialGroup = mongoTemplate.findOne(query1, MaterialGroup.class);
                if (null != materialGroup) {
                    //如果为删除组
                    JSONObject a = JSONObject.parseObject(materialGroup.toString());    //将获取到的实体类重新格式化成Obejct对象，好操作
                    String id = a.getString("id");
                    if (id.equals(material_group_id)) {
                        // The sys-group replacement keeps type, corp and name but has no
                        // can_app_show condition, so hidden type 6 rows can appear there.
                        basicDB = new BasicDBObject();
                        basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                        if (StringUtils.isNotNull(material_type)) {
                            basicDB.put("material_type", material_type);
                        }
                        basicDB.put("is_active", "Y");
                        basicDB.put("corp_code", corp_code);
                        if (StringUtils.isNotNull(data.getString("material_name"))) {
                            basicDB.put("material_name", new BasicDBObject("$regex", Pattern.quote(data.getString("material_name"))));
                        }
                    }
                }
                log.info("--corp--" + basicDB);
                // Paged and sorted newest modified first, like the user branch.
                DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("modified_date", -1));
                while (dbCur.hasNext()) {
                    DBObject object = dbCur.next();
                    Map<String, String> map = object.toMap();
                    Object id = map.get("_id");
                    String user_id_ = map.get("user_id");
                    if (!user_id.equals(user_id_)) {
                        map.put("can_edit", "false");
                        map.put("can_remove", "false");
                    } else {
                        map.put("can_edit", "true");
                        map.put("can_remove", "true");
                    }
                    map.put("id", id.toString());
                    map.remove("_id");
                    productList.add(map);
                }
            }
        }

        // Unchanged from queryList: own plus corp materials, active, paged, unsorted.
        if ("all".equals(query_type)) {
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBList basicDBList1_or = new BasicDBList();
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));
            JSONObject user = userUtils.getUser(user_id, false);

            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            String corp_code = user.getString("corp_code");
            if (StringUtils.isNotNull(corp_code)) {
                basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
            }
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDB.put("$and", basicDBList1);
            log.info("--all--" + basicDB);
            // No name search or type rule in this branch, even though queryListv2 reads both.
            DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }
        //default
        if ("default".equals(query_type)) {
            // Unchanged from queryList: theme 2 materials in the group, paged, unsorted.
            BasicDBObject basicDB = new BasicDBObject();
            BasicDBList basicDBList1 = new BasicDBList();
            basicDBList1.add(new BasicDBObject("material_theme", "2"));   //查询默认素材
            basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDB.put("$and", basicDBList1);
            log.info("--default--" + basicDB);
            DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String user_id_ = map.get("user_id");
                if (!user_id.equals(user_id_)) {
                    map.put("can_edit", "false");
                    map.put("can_remove", "false");
                } else {
                    map.put("can_edit", "true");
                    map.put("can_remove", "true");
                }
                map.put("id", id.toString());
                map.remove("_id");
                productList.add(map);
            }
        }

        // Unknown query_type values fall through to here and return SUCCESS with an empty list.
        jsonObject.put("message", productList);

        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    /**
     * Searches active materials of a given corp_code, or of the requester if none is given.
     * Optional filters are id, offline id, group, name and type, and the result is paged and
     * unsorted. Rows carry no can_edit flags and no creator names.
     */
    @Override
    public DataResponse search(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String corp_code1 = data.getString("corp_code");
        String material_group_id = data.getString("material_group_id");
        String material_offline_id = data.getString("material_offline_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        BasicDBList basicDBList1_or = new BasicDBList();
        // The requester lookup only checks existence. Scope comes from the request's corp_code,
        // not from the user record.
        JSONObject user = userUtils.getUser(user_id, false);

        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        // With a corp_code, material owned by the requester but outside that corp is not returned.
        // Without one, only the requester's own material is.
        if (StringUtils.isNotNull(corp_code1)) {
            basicDBList1_or.add(new BasicDBObject("corp_code", corp_code1));
        } else {
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));
        }

        basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
        String _id = data.getString("id");
        // A non-valid hex id throws from new ObjectId.
        if (StringUtils.isNotNull(_id)) {
            basicDBList1.add(new BasicDBObject("_id", new ObjectId(_id)));
        }

        if (StringUtils.isNotNull(material_offline_id)) {
            basicDBList1.add(new BasicDBObject("material_offline_id", material_offline_id));
        }
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        if (StringUtils.isNotNull(corp_code1)) {
            basicDBList1.add(new BasicDBObject("corp_code", corp_code1));
        }
        // The group filter applies only when a group is given, so leaving it out searches across
        // all groups.
        if (StringUtils.isNotNull(material_group_id)) {
            basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", material_group_id));
        }
        //素材名称模糊搜索
        if (StringUtils.isNotNull(data.getString("material_name"))) {

            // The name is matched literally as a substring, as in queryListv2.
            basicDBList1.add(new BasicDBObject("material_name", new BasicDBObject("$regex", Pattern.quote(data.getString("material_name")))));
        }

        String material_type = data.getString("material_type");
        if (StringUtils.isNotNull(data.getString("material_type"))) {
            basicDBList1.add(new BasicDBObject("material_type", material_type));
        }
        basicDB.put("$and", basicDBList1);

        Query query1 = new Query();
        query1.addCriteria(Criteria.where("type").is("sys"));
        // If the requested group is the sys group, the replacement keeps only type, is_active and
        // the corp or owner condition. The id, offline id and name filters are dropped.
        MaterialGroup materialGroup = mongoTemplate.findOne(query1, MaterialGroup.class);
        if (null != materialGroup) {
            //如果为删除组
            JSONObject a = JSONObject.parseObject(materialGroup.toString());    //将获取到的实体类重新格式化成Obejct对象，好操作
            String id = a.getString("id");
            if (id.equals(material_group_id)) {
                // The filter matches materials whose group array is empty.
                basicDB = new BasicDBObject();
                basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                if (StringUtils.isNotNull(data.getString("material_type"))) {
                    basicDB.put("material_type", material_type);
                }
                basicDB.put("is_active", "Y");
                if (StringUtils.isNotNull(corp_code1)) {
                    basicDB.put("corp_code", corp_code1);
                } else {
                    basicDB.put("user_id", user_id);
                }

            }
        }
        log.info("---素材搜索----" + basicDB);

        // Paged without a sort, so pages follow the collection's natural order.
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size);
        JSONObject jsonObject = new JSONObject();
        JSONArray productList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            // Rows are the stored fields with _id swapped for its string form under id.
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            productList.add(map);
        }
        jsonObject.put("message", productList);

        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    /**
     * For each def_news_synchronization record, limited to the requester's corp when the requester
     * has one, pages through the linked public account's news items 20 at a time and mirrors each
     * one into def_material, keyed by media.media_id. Existing materials get their articles
     * replaced. New ones are created as type 6, hidden from app listings by can_app_show N.
     */
    @Override
    public DataResponse newsSynchronization(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        // Each synchronization record supplies app_id, user_id, corp_code and material_group_id
        // for the materials it creates.
        DBCollection collection_s = mongoTemplate.getCollection("def_news_synchronization");
        DBCollection collection_m = mongoTemplate.getCollection("def_material");

        BasicDBObject query_o = new BasicDBObject();
        JSONObject data = dataRequest.getData();
        String query_user_id = data.getString("user_id");
        JSONObject user_obj = userUtils.getUser(query_user_id, false);
        if (null == user_obj) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        // If the user has no corp_code the query stays empty, and every synchronization record is
        // processed.
        if (StringUtils.isNotNull(user_obj.getString("corp_code"))) {
            query_o.put("corp_code", user_obj.getString("corp_code"));
        }
        // Fixed paging of 20 items per call. page_num is only the offset of the first counting
        // call.
        int page_num = 0;
        int page_size = 20;
        // Records are processed one after another, and all their pages are fetched before moving
        // on.
        DBCursor cursor = collection_s.find(query_o);
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // Each field is read with toString, so every record must contain app_id, user_id,
            // corp_code and material_group_id.
            String app_id = object.get("app_id").toString();
            String user_id = object.get("user_id").toString();
            String corp_code = object.get("corp_code").toString();
            // material_group_id is parsed from its stored text into a JSON array and set on each
            // new material as it is.
            JSONArray material_group_id = JSONArray.parseArray(object.get("material_group_id").toString());

            JSONObject param = new JSONObject();
            param.put("public_appid", app_id);
            param.put("material_type", "news");
            param.put("offset", page_num);    //从全部素材的该偏移位置开始返回
            param.put("count", page_size);   //返回素材的数量
            // The first call with offset 0 only reads total_count. The loop below fetches every
            // page again, including offset 0.
            JSONObject result = wechatAgent.getData(param, "/wechat/material/getBatchMaterial");
            // getInteger is unboxed here, so the result is expected to carry total_count.
            int total_count = result.getInteger("total_count");    //该类型的素材的总数
            int pages = 0;
            // Ceiling division: 45 items with page_size 20 gives 45 / 20 = 2, remainder 5, so 3
            // pages at offsets 0, 20 and 40. Zero items give 0 pages and no further calls.
            if (total_count % page_size == 0) {
                pages = total_count / page_size;
            } else {
                pages = ((total_count / page_size) + 1);
            }
            // The offset advances by page_size per page while the count stays 20.
            for (int i = 0; i < pages; i++) {
                param.put("offset", page_size * i);
                JSONObject result1 = wechatAgent.getData(param, "/wechat/material/getBatchMaterial");
                log.info("===offset:" + i + "==result:" + result1.getString("item_count") + "==" + result1.getString("total_count"));
                // item holds the news entries of this page. item_count and total_count are only
                // logged.
                JSONArray news = result1.getJSONArray("item");
                for (int j = 0; j < news.size(); j++) {
                    JSONObject news_obj = news.getJSONObject(j);

                    String media_id = news_obj.getString("media_id");   //素材的id
                    long update_time = news_obj.getLong("update_time");  //这篇图文消息素材的最后更新时间
                    // Each item's articles sit under content.news_item.
                    JSONArray articles = news_obj.getJSONObject("content").getJSONArray("news_item");
                    // Matching on media.media_id looks inside the media array of objects, so a
                    // material whose media list contains this id counts as existing.
                    BasicDBObject query = new BasicDBObject("media.media_id", media_id);
                    DBObject material_obj = collection_m.findOne(query);
                    // An existing material is updated in place instead of being duplicated, so
                    // repeated syncs do not create copies of the same news item.
                    if (material_obj != null) {
                        // The stored articles are parsed from their text form, so the matched
                        // material must have an articles field.
                        JSONArray old_articles = JSONArray.parseArray(material_obj.get("articles").toString());
                        BasicDBObject update_obj = new BasicDBObject();
                        // The modifier is the synchronization record's user, not the requester.
                        update_obj.put("modified_date", TimeUtils.getCurrentTimeInString());
                        update_obj.put("modifier_id", user_id);
                        JSONArray new_articles = new JSONArray();
                        // Incoming articles keep the article_id and wechat_url of a stored article
                        // with the same url. Unmatched ones get the old article count plus their
                        // position. For example, with 3 stored articles, an unmatched item at k =
                        // 1 gets article_id 4.
                        for (int k = 0; k < articles.size(); k++) {
                            JSONObject article = articles.getJSONObject(k);
                            article.put("cover_pic", article.getString("thumb_url"));
                            // Matching compares url text exactly, so an article whose url changed
                            // is treated as new.
                            for (int l = 0; l < old_articles.size(); l++) {
                                JSONObject old_article = old_articles.getJSONObject(l);
                                if (article.getString("url").equals(old_article.getString("url"))) {
                                    article.put("article_id", old_article.getString("article_id"));
                                    article.put("wechat_url", old_article.getString("wechat_url"));
                                    break;
                                }
                            }
                            // Only unmatched articles get a new id. Matched ones keep theirs.
                            if (StringUtils.isNull(article.getString("article_id"))) {
                                article.put("article_id", old_articles.size() + k);
                            }
                            new_articles.add(article);
                        }
                        update_obj.put("articles", new_articles);
                        BasicDBObject update = new BasicDBObject("$set", update_obj);
                        // Legacy update without multi changes the first document that matches
                        // media_id.
                        mongoTemplate.getCollection("def_material").update(query, update);


                    } else {
                        // A new material takes owner and corp from the synchronization record.
                        // created_date is the item's update_time in seconds, multiplied by 1000
                        // for milliseconds.
                        Material material = new Material();
                        material.setIs_active("Y");
                        material.setCreator_id(user_id);
                        // For example, update_time 1500000000 becomes 1500000000000 ms before
                        // formatting.
                        material.setCreated_date(TimeUtils.getTime(update_time * 1000));
                        material.setModifier_id(user_id);
                        material.setModified_date(TimeUtils.getCurrentTimeInString());
                        material.setUser_id(user_id);
                        material.setCorp_code(corp_code);
                        material.setMaterial_type("6");
                        // Group membership comes from the record as a whole array, and the fixed
                        // group id that add filters out is not removed here.
                        material.setMaterial_group_id(material_group_id);
                        String material_name = "";
                        JSONArray new_articles = new JSONArray();
                        for (int k = 0; k < articles.size(); k++) {
                            JSONObject article = articles.getJSONObject(k);
                            article.put("cover_pic", article.getString("thumb_url"));
                            article.put("article_id", k);
                            new_articles.add(article);
                            // The first article's title becomes material_name.
                            if (k == 0) {
                                material_name = article.getString("title");
                            }
                        }
                        material.setArticles(new_articles);
                        material.setMaterial_name(material_name);
                        // media records the source account, media_id and the news_item list, which
                        // is how later syncs find this material again.
                        JSONArray media = new JSONArray();
                        JSONObject media_obj = new JSONObject();
                        media_obj.put("app_id", app_id);
                        media_obj.put("media_id", media_id);
                        media_obj.put("media_articles", articles);
                        media.add(media_obj);
                        material.setMedia(media);
                        // New synced news is hidden from the type 6 app listings in queryListv2
                        // until can_app_show becomes Y.
                        material.setCan_app_show("N");
                        material.setApp_id(app_id);
                        mongoTemplate.save(material);
                    }
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "操作成功");
        // SUCCESS is returned after all records, even when none matched.
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Wraps getMaterial(String). An unknown id still returns SUCCESS, with a null message.
     */
    @Override
    public DataResponse getMaterial(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String material_id = data.getString("material_id");
        // The lookup accepts either a material_id or a material_offline_id value.
        Map<String, Object> map = getMaterial(material_id);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", map);

        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Finds one material whose material_id or material_offline_id equals the given value. The
     * returned map has id as a string, no _id, and an image_auth_url on each image_url entry.
     * Returns null when nothing matches.
     */
    @Override
    public Map<String, Object> getMaterial(String material_id) {
        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject basicDB = new BasicDBObject();
        // The $or lets offline clients look up material by the id they assigned.
        basicDB.put("material_id", material_id);
        basicDBList.add(basicDB);
        basicDBList.add(new BasicDBObject("material_offline_id", material_id));
        BasicDBObject basicDBObject = new BasicDBObject("$or", basicDBList);
        // findOne returns the first match, so if several documents share the value, one of them is
        // returned.
        DBObject object = collection.findOne(basicDBObject);
        Map<String, Object> map = null;
        if (object != null) {
            map = object.toMap();
            map.put("id", map.get("_id").toString());

            JSONArray array = new JSONArray();
            JSONArray array1 = new JSONArray();
            // Round-trips the stored list through JSON text, so the driver's list becomes fastjson
            // objects that can take the extra key. Without image_url the loop does nothing and an
            // empty list is stored.
            if (map.containsKey("image_url")) {
                array = JSONArray.parseArray(JSON.toJSONString(map.get("image_url")));
            }
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject1 = array.getJSONObject(i);
                String image = jsonObject1.getString("image_url");

                // The stored key is signed into image_auth_url while image_url keeps the key, so
                // clients get both.
                image = aliCDNUrlAuth.getAuthURLA(image);
                jsonObject1.put("image_auth_url", image);
                array1.add(jsonObject1);
            }
            map.put("image_url", array1);
            map.remove("_id");
        }
        // The map holds the stored fields plus id, so callers see every stored key except _id.
        return map;
    }

    /**
     * With material_id this behaves like getMaterial. Otherwise it lists one page of the user's
     * materials, newest created first, with the total count and the page count. It does not filter
     * on is_active.
     */
    @Override
    public DataResponse getMaterialV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String material_id = data.getString("material_id");
        String user_id = data.getString("user_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        // An empty material_id switches to the list mode.
        if (StringUtils.isNotNull(material_id)) {
            Map<String, Object> map = getMaterial(material_id);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", map);
            return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
        } else {
            JSONArray array = new JSONArray();
            int count = 0;
            BasicDBObject query = new BasicDBObject();
            query.put("user_id", user_id);
            // Sort, skip and limit on a legacy cursor: page 1 of size 20 returns rows 21 to 40 by
            // created_date descending.
            DBCursor cursor = mongoTemplate.getCollection("def_material").find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
            // count() ignores skip and limit, so it is the user's total. For example, 45 materials
            // with page_size 20 give count 45 and pages 3.
            count = cursor.count();
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                // Each row goes through the private dispose(DBObject), not the public
                // dispose(DataRequest).
                array.add(dispose(object));
            }
            int pages = 0;
            // Same ceiling division as in newsSynchronization.
            if (count % page_size == 0) {
                pages = count / page_size;
            } else {
                pages = ((count / page_size) + 1);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", array);
            jsonObject.put("count", count);
            jsonObject.put("pages", pages);
            return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
        }


    }

    /**
     * Same image signing as getMaterial(String), for a row that has already been fetched. The map
     * is the stored document with id in place of _id.
     */
    private Map<String, Object> dispose(DBObject object) {
        Map<String, Object> map = object.toMap();
        map.put("id", map.get("_id").toString());

        JSONArray array = new JSONArray();
        JSONArray array1 = new JSONArray();
        if (map.containsKey("image_url")) {
            array = JSONArray.parseArray(JSON.toJSONString(map.get("image_url")));
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject1 = array.getJSONObject(i);
            String image = jsonObject1.getString("image_url");

            image = aliCDNUrlAuth.getAuthURLA(image);
            jsonObject1.put("image_auth_url", image);
            array1.add(jsonObject1);
        }
        map.put("image_url", array1);
        map.remove("_id");
        return map;
    }

    /**
     * Pages the operation log rows of one corp, optionally only material rows and a created_time
     * range, and returns action_type, ids and created_time, oldest first.
     */
    @Override
    public DataResponse getMaterialLog(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String start_time = data.getString("start_time");
        String end_time = data.getString("end_time");
        String type = data.getString("type");
        String corp_code = data.getString("corp_code");
        // getInteger is unboxed, so the request is expected to carry both page_num and page_size.
        int page_num = data.getInteger("page_num");    //页码数
        int page_size = data.getInteger("page_size");  //每页记录数

        // page_size is capped at 100 and a negative page_num is raised to 0. For example, page_num
        // -1 with page_size 500 becomes page 0 of 100.
        if (page_size > 100) {
            page_size = 100;
        }
        if (page_num < 0) {
            page_num = 0;
        }

        BasicDBObject query = new BasicDBObject();
        // corp_code is always part of the filter. A missing one matches rows whose corp_code is
        // missing or null.
        query.put("corp_code", corp_code);
        if (type.equals("material")) {
            query.put("function", "素材");
        }
        // start_time and end_time are compared as text against created_time, so the bounds must
        // use the same text format as the stored values.
        BasicDBObject created_time = new BasicDBObject();
        if (StringUtils.isNotNull(start_time)) {
            created_time.put("$gte", start_time);
        }
        if (StringUtils.isNotNull(end_time)) {
            created_time.put("$lte", end_time);
        }
        if (created_time.size() > 0) {
            query.put("created_time", created_time);
        }
        // The projection keeps three fields. MongoDB still returns _id unless it is excluded, so
        // it is removed from each row below.
        BasicDBObject show = new BasicDBObject();
        show.put("action_type", 1);
        show.put("ids", 1);
        show.put("created_time", 1);
        // Sorted by created_time ascending before skip and limit.
        DBCursor cursor = mongoTemplate.getCollection("log_user_operation").find(query, show).sort(new BasicDBObject("created_time", 1)).skip(page_num * page_size).limit(page_size);
        // count() ignores skip and limit, so pages is based on every matching row.
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = ((count / page_size) + 1);
        }
        List<DBObject> objects = new ArrayList<>();
        while (cursor.hasNext()) {
            DBObject entry = cursor.next();
            // _id is removed so the returned objects serialise without the driver's ObjectId.
            entry.removeField("_id");
            objects.add(entry);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", objects);
        jsonObject.put("count", count);
        jsonObject.put("pages", pages);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

}
