/*
 * Holds sample request bodies, as HTML text, for the team news endpoints, one public string
 * constant per operation, in the same envelope-plus-data layout as TeamMaterialGroupNotes.
 */
package kr.soltadex.data.swagger;

public class TeamNewsNotes {
  /**
   * Paged news query for one user in one team; page_num and page_size are shown empty rather than
   * with sample numbers.
   */
  public static final String QUERY = "测试参数<br>{<br>" +
      "\"id\": \"string\",<br>" +
      "\"method\": \"string\",<br>" +
      "\"sign\": \"string\",<br>" +
      "\"source\": \"WHALE\",<br>" +
      "\"timestamp\": \"string\",<br>" +
      "\"access_key\": \"string\",<br>" +
      "\"data\": {<br>" +
      "\"page_num\": \"\",<br>" +
      "\"page_size\": \"\",<br>" +
      "\"user_id\": \"用户主键\",<br>" +
      "\"team_id\": \"团队主键\"" +
      "<br>}<br>}";

  /**
   * Paged query of the items under one record, chosen by data.id.
   */
  public static final String queryItems = "测试参数<br>{<br>" +
      "\"id\": \"string\",<br>" +
      "\"method\": \"string\",<br>" +
      "\"sign\": \"string\",<br>" +
      "\"source\": \"WHALE\",<br>" +
      "\"timestamp\": \"string\",<br>" +
      "\"access_key\": \"string\",<br>" +
      "\"data\": {<br>" +
      "\"page_num\": \"\",<br>" +
      "\"page_size\": \"\",<br>" +
      "\"id\": \"记录id\"" +
      "<br>}<br>}";

  /**
   * Publish sample: each product_ids entry pairs a product id with the parent team's product id it
   * came from, and from_team_id names that source team.
   */
  public static final String PUBLISHV2 = "测试参数<br>{<br>" +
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
      "\"product_ids\": [{\"product_id\":\"商品主键\",\"from_team_product_id\":\"上级团队的团队商品主键\"}]"+
      "<br>}<br>}";


}
