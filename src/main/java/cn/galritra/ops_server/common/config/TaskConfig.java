/*
 * Registers a ThreadSafeExecutor bean and, when the Spring context is destroyed, calls the static
 * ThreadSafeExecutor.shutdown() rather than a method on the bean instance.
 */
package cn.galritra.ops_server.common.config;

import cn.galritra.ops_server.api.component.ThreadSafeExecutor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskConfig implements DisposableBean {

    @Bean
    public ThreadSafeExecutor threadSafeExecutor() {
        return new ThreadSafeExecutor();
    }

    @Override
    public void destroy() throws Exception {
        ThreadSafeExecutor.shutdown();
    }
}
