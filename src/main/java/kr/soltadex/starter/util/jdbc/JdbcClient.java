package kr.soltadex.starter.util.jdbc;

import org.springframework.stereotype.Component;

/**
 * 主数据源的 JDBC 客户端 bean（本服务只注入，不调用）
 */
@Component("primaryJdbcClient")
public class JdbcClient {
}
