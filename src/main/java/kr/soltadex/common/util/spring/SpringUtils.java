/*
 * Spring calls setApplicationContext once at startup, which stores the context in a static field.
 * After that, getBean can be called from code that is not a bean.
 */
package kr.soltadex.common.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 从 Spring 容器中取 bean
 */
@Component
public class SpringUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Throws NullPointerException if called before the context is set. An unknown name makes
     * Spring throw NoSuchBeanDefinitionException.
     */
    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
