/*
 * Fetches user details through UserAgent and works out a user's roles in a team from the team
 * record returned by TeamUtils. getUserAuthority reports each role as a Y or N flag.
 */
package kr.soltadex.data.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserUtils {

	private static final Logger log = LogManager.getLogger(UserUtils.class);
	
	  @Autowired
	  RedisClient redisClient;
	  @Autowired
	  MongoTemplate mongoTemplate;
	  @Autowired
	  TeamUtils teamUtils;
	  @Autowired
	  UserAgent user_agent;
	  
	  public JSONObject getUser(String user_id, boolean is_refresh){
		  // A blank user_id or a failed agent call returns an empty object, not null.
		  JSONObject user_jo = new JSONObject();
		  if(StringUtils.isNull(user_id)){
			  return user_jo;
		  }
			  JSONObject user_param = new JSONObject();
			  user_param.put("user_id", user_id);
			  try {
				  user_jo = user_agent.getData(user_param, "/user/info");
			  } catch (Exception e) {
					log.error("get user error:"+e.getLocalizedMessage(), e);
					return user_jo;
			  }

				// The user data sits under the reply's user key. If that key is absent, the result
				// becomes null and the id step is skipped.
				if(user_jo !=null && !user_jo.isEmpty()){
					user_jo = user_jo.getJSONObject("user");
				}
			
		    if(user_jo != null){
		    	// Copies _id into id so callers can read the id under either key.
		    	user_jo.put("id", user_jo.getString("_id"));
		    }
		  return user_jo;
	  }
	  
	  /**
	   * 获取用户权限等信息
	   * @param param
	   * @return
	   */
	  public JSONObject getUserAuthority(JSONObject param){
		  JSONObject authority = new JSONObject();
		  String user_id = param.getString("user_id");
		  // A missing user_id or team_id throws CommonException with code -1.
		  if(StringUtils.isNull(user_id)){
			  log.error("not login");
			  throw new CommonException("-1", "必须先登陆");
		  }
		  
		  String team_id = param.getString("team_id");
		  if(StringUtils.isNull(team_id)){
			  log.error("team id can not be null");
			  throw new CommonException("-1", "请先选择要获取权限的团队");
		  }
		  
		  // Flags default to N, so a team that cannot be found yields all four as N.
		  String is_admin = "N";
		  String is_member = "N";
		  String is_material_admin = "N";
		  String is_leader = "N";
		  JSONObject team = teamUtils.getTeam(team_id);
		  
		  if(team==null){
			  log.error("not find team by id:"+team_id);
		  }else{
			  //判断是否是团队队长
			  is_leader = user_id.equals(team.getString("leader"))?"Y":"N";
			  //判断是否是团队管理员
			  JSONArray admins = team.getJSONArray("admins");
			  if(admins != null && !admins.isEmpty()){
				  is_admin=admins.contains(user_id)?"Y":"N";
			  }
			  //判断是否素材管理员
			  JSONArray materials = team.getJSONArray("material_admins");
			  if(materials != null && !materials.isEmpty()){
				  is_material_admin = materials.contains(user_id)?"Y":"N";
			  }
			  //判断是否团队成员
			  JSONArray members = team.getJSONArray("members");
			  if(members != null && !members.isEmpty()){
				  is_member=members.contains(user_id)?"Y":"N";
			  }
		  }
		  
		  authority.put("is_leader", is_leader);
		  authority.put("is_admin", is_admin);
		  authority.put("is_member", is_member);
		  authority.put("is_material_admin", is_material_admin);
		  log.info(authority.toString());
		  return  authority;
		  
	  }
}
