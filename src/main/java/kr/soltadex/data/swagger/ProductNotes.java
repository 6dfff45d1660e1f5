/*
 * Holds sample request bodies for product operations as string constants. Each one wraps
 * operation-specific fields in a data object inside the shared envelope of access_key, id, method,
 * sign, source "WHALE" and timestamp. The insert and modify samples show a full nested product
 * with image, link and description arrays, while the others carry only ids, paging fields or a
 * search name. The last three place data after the envelope fields instead of second.
 */
package kr.soltadex.data.swagger;

/**
 * Fields are public static constants and the class has no methods or state, so a new sample is one
 * more constant in the same envelope form.
 */
public class ProductNotes {
	/**
	 * The data block is indented with spaces and split by bare newlines instead of <br>, so it
	 * reads as formatted JSON in plain text but runs together in an HTML view. <br> resumes at the
	 * envelope field after it, and pay_type holds a description of its choices rather than one
	 * value.
	 */
	public static final String Product_INSERT = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": "+" {\n"+"    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n"+"    \"pay_type\" : \"0:不限 1：仅限在线支付 2：仅限现货交易\",\n"+"    \"product_name\" : \"棒球服\",\n"+"    \"product_price\" : \"259\",\n"+"    \"product_num\" : \"1\",\n"+"    \"product_image_url\" : [ \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n"+"        }\n"+"    ],\n"+"    \"product_url\" : [ \n"+"        {\n"+"            \"url\" : \"https://www.baidu.com/\",\n"+"            \"title\" : \"百度\"\n"+"        }\n"+"    ],\n"+"    \"product_description\" : [ \n"+"        {\n"+"            \"title\" : \"短款上衣\",\n"+"            \"content\" : \"秋季新款 时尚棒球服\"\n"+"        }, \n"+"        {\n"+"            \"title\" : \"多色可选\",\n"+"            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n"+"        }, \n"+"        {\n"+"            \"title\" : \"时尚\",\n"+"            \"content\" : \"热卖新品  赶紧抢购吧\"\n"+"        }\n"+"    ]\n"+"},\n" +
			"<br>\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	/**
	 * Same nested shape as Product_INSERT, with an id added for the product to change and no
	 * pay_type field. The two literals are separate, so they must be edited one by one to stay
	 * alike.
	 */
	public static final String Product_MOD = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": "+" {\n"+"    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n"+"    \"id\" : \"5a4ca2d3c2a3fa64f9d\",\n"+"    \"product_name\" : \"棒球服\",\n"+"    \"product_price\" : \"259\",\n"+"    \"product_num\" : \"1\",\n"+"    \"product_image_url\" : [ \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n"+"        }, \n"+"        {\n"+"            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n"+"        }\n"+"    ],\n"+"    \"product_url\" : [ \n"+"        {\n"+"            \"url\" : \"https://www.baidu.com/\",\n"+"            \"title\" : \"百度\"\n"+"        }\n"+"    ],\n"+"    \"product_description\" : [ \n"+"        {\n"+"            \"title\" : \"短款上衣\",\n"+"            \"content\" : \"秋季新款 时尚棒球服\"\n"+"        }, \n"+"        {\n"+"            \"title\" : \"多色可选\",\n"+"            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n"+"        }, \n"+"        {\n"+"            \"title\" : \"时尚\",\n"+"            \"content\" : \"热卖新品  赶紧抢购吧\"\n"+"        }\n"+"    ]\n"+"},\n" +
			"<br>\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	public static final String Product_DEL = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"id\":\"123123123213\",\"user_id\":\"123213\""+"\"team_id\":\"123213\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	/**
	 * Besides the paging fields, quoted as strings, this list sample also carries an id.
	 */
	public static final String Product_QUERYLIST = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	
	/**
	 * product_name is the search input, sent with the same paging fields as Product_QUERYLIST.
	 */
	public static final String Product_Search = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"user_id\":\"00001\",\"product_name\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";
	/**
	 * Ties a product_id to a user_id and a vip_id. In MaterialNotes.Material_Save_Log the vip_id
	 * sample is an empty string instead.
	 */
	public static final String PRODUCT_LOG = "测试参数<br>{ \n<br>" +
			"\"access_key\": \"string\", \n<br>" +
			"\"data\": {"+"\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\""+
			"},\n<br>" +
			"\"id\": \"string\", \n<br>" +
			"\"method\": \"string\", \n<br>" +
			"\"sign\": \"string\", \n<br>" +
			"\"source\": \"WHALE\", \n<br>" +
			"\"timestamp\": \"string\" \n<br>}";

	/**
	 * Here data comes last, after timestamp, and a bare newline rather than <br> separates user_id
	 * from product_id.
	 */
	public static final String QUERYPRODUCTSIMPLEINFO = "测试参数<br>{ " +
			"\n<br>\"access_key\": \"string\", " +
			"\n<br>\"id\": \"string\", " +
			"\n<br>\"method\": \"string\", " +
			"\n<br>\"sign\": \"string\"," +
			" \n<br>\"source\": \"WHALE\"," +
			" \n<br>\"timestamp\": \"string\", " +
			"\n<br>\"data\": "+"{\"user_id\":\"00001\""+"\n"+",\"product_id\":\"10\""+
			"\n<br>}" +
			"<br>}";
	/**
	 * Same layout as QUERYPRODUCTSIMPLEINFO, with corp_code in place of product_id.
	 */
	public static final String queryMode = "测试参数<br>{ " +
			"\n<br>\"access_key\": \"string\", " +
			"\n<br>\"id\": \"string\", " +
			"\n<br>\"method\": \"string\", " +
			"\n<br>\"sign\": \"string\"," +
			" \n<br>\"source\": \"WHALE\"," +
			" \n<br>\"timestamp\": \"string\", " +
			"\n<br>\"data\": "+"{\"user_id\":\"00001\""+"\n"+",\"corp_code\":\"C10055\""+
			"\n<br>}" +
			"<br>}";
	/**
	 * The smallest product sample, whose data holds only user_id.
	 */
	public static final String QUERYMYPRODUCTSIMPLEINFO = "测试参数<br>{ " +
			"\n<br>\"access_key\": \"string\", " +
			"\n<br>\"id\": \"string\", " +
			"\n<br>\"method\": \"string\", " +
			"\n<br>\"sign\": \"string\"," +
			" \n<br>\"source\": \"WHALE\"," +
			" \n<br>\"timestamp\": \"string\", " +
			"\n<br>\"data\": "+"{\"user_id\":\"00001\""+
			"\n<br>}" +
			"<br>}";
}
