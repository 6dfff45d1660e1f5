/*
 * Holds one sample request body, a hierarchy query keyed by team_id, with each field led by a <br>
 * tag.
 */
package kr.soltadex.data.swagger;

public final class PaymentAccountNotes {
	
	/**
	 * 查询租户层次结构数据
	 */
	public static final String GETHIERARCHYPAYMENTACCOUNT = "测试参数<br>{" +
		"<br>\"id\": \"string\"," +
		"<br>\"method\": \"string\"," +
		"<br>\"sign\": \"string\"," +
		"<br>\"source\": \"WHALE\"," +
		"<br>\"timestamp\": \"string\"," +
		"<br>\"access_key\": \"string\"," +
		"<br>\"data\": {" +
		"<br>\"team_id\": \"团队id\"," +	
		"<br>}" +
		"<br>}";

}
