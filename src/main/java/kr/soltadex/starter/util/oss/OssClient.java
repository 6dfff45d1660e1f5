package kr.soltadex.starter.util.oss;

import org.springframework.stereotype.Component;

/**
 * OSS 客户端 bean（本服务只注入，不调用）
 */
@Component
public class OssClient {
}
