/*
 * Sends a system message through MessageAgent on a new thread, so the caller does not wait for the
 * request to finish.
 */
package kr.soltadex.data.util;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.MessageAgent;
import kr.soltadex.common.exception.CommonException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendMessage {
    private static final Logger log = LogManager.getLogger(SendMessage.class);
    @Autowired
    MessageAgent messageAgent;

    public void sendBackground(final JSONObject param) {
        // A null or empty param fails fast with CommonException on the calling thread, before any
        // thread is started.
        if (param != null && !param.isEmpty()) {
            log.debug("message content:" + param);
            Runnable sendMessage = new Runnable() {
                @Override
                public void run() {
                    messageAgent.getData(param, "/sysMessage/sendMessage");
                }
            };
            //异步操作
            try {
                Thread t = new Thread(sendMessage);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
        } else {
            log.error("param can not be null");
            throw new CommonException("发送内容不能为空");
        }
    }


}
