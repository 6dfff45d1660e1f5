/*
 * Checks that a string is an absolute http or https URL with a host, and returns either the string
 * or an error text.
 */
package kr.soltadex.common.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 链接地址校验
 */
public class UrlUtil {

    /**
     * 空地址原样返回；不是有效的 http/https 地址时返回 "地址无效"，否则返回地址本身
     */
    public String urlCheck(String url) {
        if (StringUtils.isNull(url)) {
            return url;
        }
        try {
            // The URL constructor also accepts other protocols such as ftp or file, which is why
            // the protocol is checked next.
            URL parsed = new URL(url.trim());
            if (("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && StringUtils.isNotNull(parsed.getHost())) {
                // The original, untrimmed string is returned, not the trimmed one that was parsed.
                return url;
            }
        } catch (MalformedURLException e) {
            // 落到下面的无效地址
        }
        return "地址无效";
    }
}
