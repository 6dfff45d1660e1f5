/*
 * Signs image URLs for CDN access. getAuthUrl and getAuthURLA sign with rand "0", while
 * getAuthURLAV2 uses a random rand. Both go through sign, which strips any old auth_key with
 * cleanAuthUrl, puts ossDomain in front of relative paths, takes the path with getUri, hashes it
 * with the expiry time and the secret, and appends the new auth_key. All three settings are
 * injected by Spring, so signing needs the container-managed instance; an instance made with new
 * has a null key and a null domain.
 */
package kr.soltadex.common.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

/**
 * 阿里云 CDN URL 鉴权（A 方式）：给图片地址加上
 * {@code auth_key={timestamp}-{rand}-{uid}-{md5hash}}，md5hash = md5("{uri}-{timestamp}-{rand}-{uid}-{privateKey}")。
 * 不以 http 开头的相对路径先拼上 oss 域名；已带 auth_key 的地址先去掉旧签名再重新签。
 */
@Component
public class AliCDNUrlAuth {
    /**
     * The same parameter name is used both to strip old signatures and to build new ones, so the
     * two always match.
     */
    private static final String AUTH_KEY = "auth_key";

    /**
     * The secret goes into the hash input only; the returned URL carries just its digest.
     */
    @Value("${cdn.auth.key}")
    private String privateKey;
    /** 签名的有效时长（秒），timestamp = 当前时间 + 有效时长 */
    @Value("${cdn.auth.expire-seconds}")
    private long expireSeconds;
    /**
     * Used only for relative paths; a trailing slash is optional because sign adds one when it is
     * missing.
     */
    @Value("${oss.oss_domain}")
    private String ossDomain;

    /**
     * 图片地址加鉴权（与 getAuthURLA 相同）
     */
    public String getAuthUrl(String url) {
        return getAuthURLA(url);
    }

    /**
     * A 方式鉴权，rand 与 uid 都取 0
     */
    public String getAuthURLA(String url) {
        // With rand fixed, the same path signed in the same second with the same settings always
        // gives the same URL; only the timestamp changes it.
        return sign(url, "0");
    }

    /**
     * A 方式鉴权，rand 取随机的 UUID（去掉中划线），每次签出的地址都不同
     */
    public String getAuthURLAV2(String url) {
        // The 32-hex-character rand makes two calls in the same second differ. The same rand
        // string goes into both the hash input and the auth_key value.
        return sign(url, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 去掉地址中的 auth_key 参数，还原为签名前的地址
     */
    public String cleanAuthUrl(String url) {
        if (url == null) {
            return null;
        }
        // Only the first '?' splits the path from the query, so a '#' fragment after the query
        // stays inside the last parameter.
        int question = url.indexOf('?');
        if (question < 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (String param : url.substring(question + 1).split("&")) {
            if (param.isEmpty() || param.startsWith(AUTH_KEY + "=")) {
                continue;
            }
            query.append(query.length() == 0 ? "" : "&").append(param);
        }
        return query.length() == 0 ? url.substring(0, question) : url.substring(0, question + 1) + query;
    }

    private String sign(String url, String rand) {
        // null, blank text and the text "null" are returned unchanged instead of being signed.
        if (StringUtils.isNull(url)) {
            return url;
        }
        // Stripping first means that re-signing a signed URL replaces its auth_key instead of
        // adding a second one.
        String fullUrl = cleanAuthUrl(url.trim());
        if (!fullUrl.startsWith("http")) {
            String path = fullUrl.startsWith("/") ? fullUrl.substring(1) : fullUrl;
            fullUrl = (ossDomain.endsWith("/") ? ossDomain : ossDomain + "/") + path;
        }
        // Only the path is hashed, so the host and any remaining query parameters do not affect
        // the signature.
        String uri = getUri(fullUrl);
        String uid = "0";
        // The timestamp is the expiry moment in seconds, not the signing time. With expireSeconds
        // 1800, a URL signed at 1000000 carries 1001800.
        long timestamp = System.currentTimeMillis() / 1000 + expireSeconds;
        // md5DigestAsHex returns 32 lowercase hex characters. The fields in the hash input appear
        // in the same order as in the auth_key value.
        String md5hash = DigestUtils.md5DigestAsHex(
                (uri + "-" + timestamp + "-" + rand + "-" + uid + "-" + privateKey).getBytes(StandardCharsets.UTF_8));
        String authKey = AUTH_KEY + "=" + timestamp + "-" + rand + "-" + uid + "-" + md5hash;
        // The new auth_key is joined with '&' when other query parameters remain, and with '?'
        // otherwise.
        return fullUrl + (fullUrl.indexOf('?') < 0 ? "?" : "&") + authKey;
    }

    /**
     * 地址中域名之后、参数之前的路径，如 http://host/a/b.jpg?x=1 得 /a/b.jpg
     */
    private static String getUri(String fullUrl) {
        int hostStart = fullUrl.indexOf("://");
        int pathStart = indexOfAny(fullUrl, "/?#", hostStart < 0 ? 0 : hostStart + 3);
        // A host with no path, or one followed directly by '?' or '#', is signed with the path
        // "/".
        if (pathStart < 0 || fullUrl.charAt(pathStart) != '/') {
            return "/";
        }
        int end = indexOfAny(fullUrl, "?#", pathStart);
        return end < 0 ? fullUrl.substring(pathStart) : fullUrl.substring(pathStart, end);
    }

    /**
     * Returns the first index at or after from that holds any character of chars, or -1 if there
     * is none.
     */
    private static int indexOfAny(String str, String chars, int from) {
        for (int i = from; i < str.length(); i++) {
            if (chars.indexOf(str.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
