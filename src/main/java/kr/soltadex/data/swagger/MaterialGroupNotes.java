/*
 * Holds fixed sample request bodies for material-group operations as string constants. Each one
 * wraps operation-specific fields in a data object inside a shared envelope of access_key, id,
 * method, sign, source and timestamp, with <br> tags so an HTML view shows one field per line.
 */
package kr.soltadex.data.swagger;

/**
 * The class holds only static constants, with no state or methods. Some of the same field names
 * appear in MaterialNotes with different text, so the import decides which sample is used.
 */
public class MaterialGroupNotes {
	/**
	 * Each constant is built only from literals joined with +, which makes it a compile-time
	 * constant that the compiler copies into any class reading it. After editing the text,
	 * recompile those classes too.
	 */
	public static final String Material_Group_Query_Detail = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"id\":\"00001\"" +
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	public static final String Material_Group_Query_List = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"" +
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	/**
	 * The material_type value is a description of the type codes, not a sample code.
	 */
	public static final String Material_Group_Query_By_Type = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"query_type\":\"user/corp\",\"material_type\": \"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"page_size\":\"10\",\"page_num\":\"0\"" +
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	/**
	 * Inside data the fields are split by bare newlines with no <br>, so an HTML view keeps them
	 * on one line while the envelope fields below still break.
	 */
	public static final String Material_Group_INSERT = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00010\",\"image_url\":\"00010\",\n"+
			"\"cover_color\":1,\n"+
			"\"material_group_name\":\"素材组名\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	public static final String Material_Group_MOD = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"id\":\"00001\",\"material_group_name\":\"素材组名\""+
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
