/*
 * Exposes the team material group operations as JSON-over-POST endpoints under /teamMaterial,
 * covering creating, deleting, reordering and renaming groups, adding or removing material
 * references, moving materials between groups, paged queries and searches, plus back-end hooks
 * that keep team references in step with personal material changes. Each handler takes the whole
 * DataRequest from the request body and passes it unchanged to one TeamMaterialGroupService
 * method, then returns that method's DataResponse as is. The controller holds no state of its own
 * beyond the injected service and a logger, so no call order is needed between endpoints. The
 * Swagger notes on each method document the request envelope (id, method, sign, source, timestamp,
 * access_key) and the shape of the data object the service reads.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.TeamMaterialGroupService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 团队素材接口
 */
@Api(value = "团队素材管理", description = "团队素材管理", tags = "teammaterial")
@RestController
@RequestMapping("/teamMaterial")
public class TeamMaterialGroupController {

    /**
     * Static logger for this controller; among the handlers below only queryMaterial writes to it.
     */
    private static final Logger log = LogManager.getLogger(TeamMaterialGroupController.class);

    /**
     * Package-private field filled by Spring field injection after construction, and the only
     * collaborator every handler relies on; with the default required autowiring the application
     * context does not start if no TeamMaterialGroupService bean exists.
     */
    @Autowired TeamMaterialGroupService teamMaterialGroupService;

    /**
     * 创建团队素材组
     */
    @ApiOperation(value = "创建团队素材组", notes = "测试参数<br>"
            + "{\n"
            + "<br>    \"id\":\"string\",\n"
            + "<br>    \"method\":\"string\",\n"
            + "<br>    \"sign\":\"string\",\n"
            + "<br>    \"source\":\"WHALE\",\n"
            + "<br>    \"timestamp\":\"string\",\n"
            + "<br>    \"access_key\":\"string\",\n"
            + "<br>    \"data\":{\n"
            + "<br>       \"team_id\":\"5ad9935175c4af42e81a896d\",\n"
            + "<br>       \"name\":\"面膜类\",\n"
            + "<br>       \"level\":\"0\",\n"
            + "<br>       \"user_id\":\"abc13144qrqr\",\n"
            + "<br>      \"materials\":[\n"
            + "<br>            {\n"
            + "<br>           \"def_material_id\":\"5a532deeca2d3c364afee370\",\n"
            + "<br>           \"def_user_id\":\"abc13144qrqr\",\n"
            + "<br>           \"from_team_id\":\"选择自己创建的素材，该字段则为空\",\n"
            + "<br>           \"create_time\":\"2018-02-01 09:48:26\",\n"
            + "<br>           \"material_name\":\"近期顾客反馈\"\n"
            + "<br>           注：def_material_id\":\"素材主键\",\"def_user_id\":\"发布人主键\",\"create_time\":\"发布时间\",\"from_team_id\":\"来源团主键\",\"material_name\":\"素材名称\",\"name\":\"素材组名称\",\"level\":\"组排序\"<br>        }\n"
            + "<br>    ]\n"
            + "<br>   }\n"
            + "<br>}"
    )
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse createTeamMaterialGroup(@RequestBody DataRequest dataRequest) {
        // The notes describe data as the owning team_id, the group name, its sort level and the
        // creating user_id, plus an optional materials list whose entries carry the material id,
        // publisher, publish time, name and from_team_id, left empty when the material was created
        // by the user rather than taken from another team.
        return teamMaterialGroupService.create(dataRequest);
    }

    /**
     * 删除团队素材组
     */
    @ApiOperation(value = "删除团队素材组", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"id\": \"需删除的素材组id\",<br>"
            + "\"team_id\": \"团队id\",<br>"
            + "\"user_id\": \"用户id\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        // Per the documented sample, data.id names the group to delete while team_id and user_id
        // identify the team and the acting user; this controller performs no checks on these
        // fields before delegating.
        return teamMaterialGroupService.del(dataRequest);
    }

    /**
     * 修改团队素材组（修改排序、组名称）
     */
    @ApiOperation(value = "修改团队素材组(修改排序、组名称)", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"用户id\",<br>"
            + "\"team_id\": \"团队id\",<br>"
            + "\"content\": [{\"id\":\"\",\"level\":\"1\",\"name\":\"面膜类\"},{\"id\":\"\",\"level\":\"2\",\"name\":\"面膜类\"},{\"id\":\"\",\"level\":\"3\",\"name\":\"面膜类\"}]<br>"
            + "}<br>"
            + "}") @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // The documented content field is an array of {id, level, name} objects, so one request
        // can rename and reorder several groups at once, for example three groups at levels 1, 2
        // and 3.
        return teamMaterialGroupService.mod(dataRequest);
    }

    /**
     * 修改团队素材组素材（引用、删除引用）
     */
    @ApiOperation(value = "修改团队素材组素材（引用，删除引用）", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "       \"id\":\"被操作素材组\",\n"
            + "<br>"
            + "       \"team_id\":\"5ae2e87e9bfc5f2580f92abc\",\n"
            + "<br>"
            + "       \"user_id\":\"abc13144qrqr\",\n"
            + "<br>"
            + "       \"type\":\"add/del\",\n"
            + "<br>"
            + "       \"is_all\":\"Y/N\",\n"
            + "<br>"
            + "       \"group_type\":\"被复制素材组类型 user:个人 corp:企业 team:团队\",\n"
            + "<br>"
            + "       \"group_ids\":[\"素材组id\",\"素材组id\"] 被复制的素材组id,\n"
            + "<br>"
            + "       \"materials\":[\n"
            + "<br>"
            + "            {\n"
            + "<br>"
            + "           \"def_material_id\":\"5a532deeca2d3c364afee370\",\n"
            + "<br>"
            + "           \"from_team_id\":\"选择自己创建的素材，该字段则为空\"//删除引用时可不传\n"
            + "<br>"
            + "            }\n"
            + "<br>"
            + "    ]\n"
            + "<br>"
            + "   }\n"
            + "<br>"
            + "}\n"
            + "<br>"
            + "           注：def_material_id\":\"素材主键\",\"from_team_id\":\"来源团主键\"\n"
            + "<br>"
            + "               参数二选一 group_ids\":\"发布素材支持组\",\"materials\":\"支持明细\"\n"
            + "\n"
            + "") @RequestMapping(value = "/modifyMaterials", method = RequestMethod.POST)
    public DataResponse modifyMaterials(@RequestBody DataRequest dataRequest) {
        // The notes document type add or del to add or drop references, is_all as Y or N, and
        // group_type as user, corp or team for the source groups; the caller supplies either
        // group_ids, copying whole groups, or materials, listing single materials, and
        // from_team_id may be left out when deleting references.
        return teamMaterialGroupService.modMaterials(dataRequest);
    }

    /**
     * 修改团队中素材的分组
     */
    @ApiOperation(value = "修改团队中素材的分组", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "       \"material_id\":\"5ae3e7cbd6e67a480ce6fedf\",\n"
            + "<br>"
            + "       \"team_id\":\"5ae2e87e9bfc5f2580f92abc\",\n"
            + "<br>"
            + "       \"user_id\":\"abc13144qrqr\",\n"
            + "<br>"
            + "       \"old_material_group_id\":\"5ae2e87e9bfc5f2580f92abc\",\n"
            + "<br>"
            + "       \"new_material_group_id\":\"5ae2e87e9bfc5f2580f92abc\"\n"
            + "<br>"
            + "   }\n"
            + "<br>"
            + "}\n")
    @RequestMapping(value = "/changeMaterialsGroup", method = RequestMethod.POST)
    public DataResponse changeMaterialsGroup(@RequestBody DataRequest dataRequest) {
        // Moves one material, given by material_id within team_id, from old_material_group_id to
        // new_material_group_id, all read by the service from the data object.
        return teamMaterialGroupService.changeMaterialsGroup(dataRequest);
    }

    /**
     * 查询团队素材组
     */
    @ApiOperation(value = "查询团队素材组", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"team_id\": \"0001 团队\",<br>"
            + "\"page_num\": \"1\",<br>"
            + "\"page_size\": \"10\"<br>"
            + "}<br>"
            + "}") @RequestMapping(value = "/querylist", method = RequestMethod.POST)
    public DataResponse queryList(@RequestBody DataRequest dataRequest) {
        // Pages the team's groups using page_num and page_size, which the sample passes as strings
        // such as "1" and "10", so any numeric parsing is up to the service.
        return teamMaterialGroupService.queryList(dataRequest);
    }

    /**
     * 根据素材类型查询素材组
     */
    @ApiOperation(value = "根据素材类型查询素材组", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"team_id\": \"0001 团队\",<br>"
            + "\"material_type\": \";素材类型（1-文字，2-图片，3-二维码，4-合成）\",<br>"
            + "\"page_num\": \"1\",<br>"
            + "\"page_size\": \"10\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/queryByMaterialType", method = RequestMethod.POST)
    public DataResponse queryByMaterialType(@RequestBody DataRequest dataRequest) {
        // Same paging fields as querylist plus material_type, documented as 1 for text, 2 for
        // image, 3 for QR code and 4 for composite, to limit the listed groups to that kind of
        // material.
        return teamMaterialGroupService.queryByMaterialType(dataRequest);
    }

    /**
     * 查询素材组素材列表
     */
    @ApiOperation(value = "查询素材组内素材", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"team_id\": \"5ae2e87e9bfc5f2580f92abc\",<br>"
            + "\"user_id\": \"abc13144qrqr\",<br>"
            + "\"material_type\": \"素材类型（1-文字，2-图片，3-二维码，4-合成）\",<br>"
            + "\"group_id\": \"5ae3e7cbd6e67a480ce6fedf\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/queryMaterial", method = RequestMethod.POST)
    public DataResponse queryMaterial(@RequestBody DataRequest dataRequest) {
        // The message is built by string concatenation, so DataRequest's toString runs on every
        // call whatever the configured log level, and the whole request, envelope fields included,
        // goes to the info log.
        log.info("queryMaterial:"+dataRequest);
        // Lists the materials of one group, found by group_id within team_id and filtered by
        // material_type for the given user_id.
        return teamMaterialGroupService.queryMaterial(dataRequest);
    }

    /**
     * 查询素材组素材列表
     */
    @ApiOperation(value = "查询素材组内素材", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"team_id\": \"5ae2e87e9bfc5f2580f92abc\",<br>"
            + "\"user_id\": \"abc13144qrqr\",<br>"
            + "\"material_type\": \"素材类型（1-文字，2-图片，3-二维码，4-合成）\",<br>"
            + "\"group_id\": \"5ae3e7cbd6e67a480ce6fedf\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/queryMaterialV2", method = RequestMethod.POST)
    public DataResponse queryMaterialV2(@RequestBody DataRequest dataRequest) {
        // Takes the same documented payload as queryMaterial but calls the service's
        // queryMaterialv2 and writes no log line, so the two endpoints can return different
        // results for the same request.
        return teamMaterialGroupService.queryMaterialv2(dataRequest);
    }

    /**
     * 素材库首页查询该用户素材（我的、团队）情况
     */
    @ApiOperation(value = "素材库首页查询该用户素材（我的、团队）情况", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"abc13144qrqr\",<br>"
            + "\"page_num\": \"1\",<br>"
            + "\"page_size\": \"10\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/queryTeamMaterials", method = RequestMethod.POST)
    public DataResponse queryTeamMaterials(@RequestBody DataRequest dataRequest) {
        // Keyed only by user_id and paged; per the notes it backs the material library home page,
        // summarizing both the user's own materials and those of the user's teams.
        return teamMaterialGroupService.queryTeamMaterials(dataRequest);
    }

    /**
     * 素材搜索
     */
    @ApiOperation(value = "搜索素材（个人、团队）", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"abc13144qrqr\",<br>"
            + "\"material_name\": \"material_name\",<br>"
            + "\"page_num\": \"1\",<br>"
            + "\"page_size\": \"10\"<br>"
            + "}<br>"
            + "}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest) {
        // Searches by material_name over both personal and team materials for the given user_id,
        // with page_num and page_size for paging.
        return teamMaterialGroupService.search(dataRequest);
    }

    /**
     * 搜索团队素材
     */
    @ApiOperation(value = "搜索团队素材", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"user_id\": \"abc13144qrqr\",<br>"
            + "\"team_id\": \"abc13144qrqr\",<br>"
            + "\"material_name\": \"面膜使用须知\",<br>"
            + "\"page_num\": \"1\",<br>"
            + "\"page_size\": \"10\"<br>"
            + "}<br>"
            + "}")

    @RequestMapping(value = "/searchTeamMaterial", method = RequestMethod.POST)
    public DataResponse searchTeamMaterial(@RequestBody DataRequest dataRequest) {
        // Unlike search, the documented data carries a team_id, so the lookup by material_name is
        // limited to that one team.
        return teamMaterialGroupService.searchTeamMaterial(dataRequest);
    }

    /**
     * 修改素材名称时修改团队内引用记录（ 后端接口使用）
     */
    @ApiOperation(value = "修改素材名称时修改团队内引用记录（后端接口使用）", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"id\": \"abc13144qrqr\",<br>"
            + "\"material_name\": \"面膜使用须知\"<br>"
            + "}<br>"
            + "}")

    @RequestMapping(value = "/modTeamMaterialName", method = RequestMethod.POST)
    public DataResponse modTeamMaterialName(@RequestBody DataRequest dataRequest) {
        // Documented for back-end callers only: data.id names the material and material_name is
        // its new name, which the service is expected to copy into the team reference records that
        // point to that material.
        return teamMaterialGroupService.modTeamMaterialName(dataRequest);
    }

    /**
     * 删除个人素材时清空团队(所有团队)内引用记录（ 后端接口使用）
     */
    @ApiOperation(value = "删除个人素材时清空团队(所有团队)内引用记录（后端接口使用）", notes = "测试参数<br>"
            + "{<br>"
            + "\"id\": \"string\",<br>"
            + "\"method\": \"string\",<br>"
            + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>"
            + "\"timestamp\": \"string\",<br>"
            + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>"
            + "\"id\": \"abc13144qrqr\"<br>"
            + "}<br>"
            + "}")

    @RequestMapping(value = "/delTeamMaterial", method = RequestMethod.POST)
    public DataResponse delTeamMaterial(@RequestBody DataRequest dataRequest) {
        // Documented for back-end callers only: given the id of a deleted personal material, the
        // service clears the references to it held in all teams so no group keeps pointing at it.
        return teamMaterialGroupService.delTeamMaterial(dataRequest);
    }

    /**
     * The notes describe publishing from a parent team to its child teams: for a one-click sync
     * only parent_team_id and user_id are needed, while a custom publish lists child_team entries
     * with their own is_batch_set flag, sets the top-level is_batch_set when all teams are chosen,
     * and passes either group_ids, copying whole team groups, or team_material, naming single
     * materials and the group names they land in.
     */
    @ApiOperation(value = "一键发布团队素材", notes = "测试参数<br>"
            + "{<br>" + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
            + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>" + "\"access_key\": \"string\",<br>"
            + "\"data\": {<br>\"user_id\": \"用户主键\",<br>" + "\"parent_team_id\": \"父团队主键\",<br>"
            + "\"is_batch_set\": \"Y/N自定义发布全选团队时，此字段必传\",<br>"
            + "\"child_team\": [{\"team_id\":\"子团队主键\",\"is_batch_set\":\"是否同步子团队Y/N\"}],<br>"
            + "\"group_ids\":[\"团队素材组id\",\"团队素材组id\"] 被复制的团队素材组id,\n" + "<br>"
            +  "\"team_material\":[{\"material_group_name\":\"素材组1\","
            +  "\"material_id\":\"素材id1\",\"\"}，{\"material_group_name\":\"素材组1\";"
            +  "\"material_id\":\"素材id2\"}]"
            + "<br>" + "}" + "<br>" + "}" + "<br>" + "注："
            +  "如一键同步则只需要传parent_team_id和user_id<br>  group_ids：支持团队素材组   team_material：到素材明细"
    ) @RequestMapping(value = "/batchSetTeamMaterial",
            method = RequestMethod.POST)
    public DataResponse batchSetTeamMateral(@RequestBody DataRequest request) {
        // The request is forwarded as is; the choice between one-click sync and custom publish,
        // and between group-level and material-level copying, is made by the service from the
        // fields above.
        return teamMaterialGroupService.batchSetTeamMateral(request);
    }

}
