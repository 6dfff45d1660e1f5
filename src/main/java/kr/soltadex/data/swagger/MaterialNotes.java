/*
 * Holds sample request bodies for material operations as string constants: queries, search,
 * insert, modify, delete, save log, and group insert and modify. Each one wraps its operation's
 * fields in a data object inside the same envelope of access_key, id, method, sign, source "WHALE"
 * and timestamp. The envelope values are shown as the placeholder "string". Lines are joined with
 * "\n<br>", so both plain-text and HTML views break between envelope fields.
 */
package kr.soltadex.data.swagger;

/**
 * Several names here, such as Material_Group_INSERT and Material_Group_MOD, also exist in
 * MaterialGroupNotes with different data fields, so which class is imported changes the sample
 * shown.
 */
public class MaterialNotes {
	public static final String Material_Query = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"id\":\"00001\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * Besides page_size "10" and page_num "0", both quoted as strings, this sample carries
	 * query_type, material_type and material_group_id together.
	 */
	public static final String Material_Query_List = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"query_type\":\"user/corp\",\"material_type\": \";素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"page_size\":\"10\",\"page_num\":\"0\",\"material_group_id\":\"00001\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	public static final String Material_Search = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * Same text as MaterialGroupNotes.Material_Group_Query_List, but it is a separate literal, so
	 * an edit to one leaves the other unchanged.
	 */
	public static final String Material_Group_Query_List = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * material_theme, material_type and the two address fields hold descriptive text rather than
	 * sample values, so this body shows what each field means, not a ready payload.
	 */
	public static final String Material_INSERT = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"material_theme\":\"默认素材{2}、用户素材{1}\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	public static final String Material_Save_Log = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"vip_id\":\"\",\"material_id\":\"00001\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	/**
	 * Unlike the MaterialGroupNotes version, this insert sample carries only user_id and
	 * material_group_name, with no image_url or cover_color.
	 */
	public static final String Material_Group_INSERT = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00010\",\"material_group_name\":\"素材组名\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * Adds user_id to the id and material_group_name that MaterialGroupNotes.Material_Group_MOD
	 * shows.
	 */
	public static final String Material_Group_MOD = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00010\",\"id\":\"00001\",\"material_group_name\":\"素材组名\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * Matches Material_INSERT field for field, plus the id of the material to change. Here
	 * material_theme has no bracketed markers.
	 */
	public static final String Material_MOD = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"material_theme\":\"默认素材、用户素材\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"id\":\"00001\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	public static final String Material_DEL = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"id\":\"00001\""+"\"group_id\":\"00001\""+"\"team_id\":\"00001\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	public static final String levelMod = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"content\":\"[{:},{}]\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
}
