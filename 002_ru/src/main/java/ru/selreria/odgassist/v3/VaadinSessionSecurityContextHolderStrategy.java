/*
 * Spring Security holder strategy that keeps the security context per thread and touches the
 * current Vaadin session only when clearing. getContext creates and stores an empty context on
 * first use on a thread, and setContext rejects null. clearContext removes the thread's context
 * and, when a session is current, sets that session's SecurityContext attribute to null under the
 * session lock.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.server.VaadinSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.util.Assert;

public class VaadinSessionSecurityContextHolderStrategy implements
        SecurityContextHolderStrategy {

    /**
     * Static, so one holder serves every instance, yet each thread still sees only its own value.
     */
    private static final ThreadLocal<SecurityContext> contextHolder = new ThreadLocal<>();

    private static final Logger logger = LoggerFactory.getLogger(VaadinSessionSecurityContextHolderStrategy.class);

    public VaadinSessionSecurityContextHolderStrategy() {
    }

    public void clearContext() {
        contextHolder.remove();
        VaadinSession session = getSession();
        if (session != null) {
            // access runs the update while holding the session lock, possibly later rather than at
            // once.
            session.access(() -> session.setAttribute(SecurityContext.class, null));
        }
    }

    @Override
    public SecurityContext getContext() {
        SecurityContext ctx = getThreadLocalContext();
        if (ctx == null) {
            ctx = createEmptyContext();
            contextHolder.set(ctx);
        }
        return ctx;
    }

    /**
     * Returns null when nothing has been set on this thread, unlike getContext, which creates an
     * empty context.
     */
    public SecurityContext getThreadLocalContext() {
        SecurityContext ctx = contextHolder.get();
        return ctx;
    }

    @Override
    public void setContext(SecurityContext context) {
        getSession();
        Assert.notNull(context, "Only non-null SecurityContext instances are permitted");
        contextHolder.set(context);
    }

    @Override
    public SecurityContext createEmptyContext() {
        return new SecurityContextImpl();
    }

    private static VaadinSession getSession() {
        // Null on a thread that is not serving a Vaadin request, which makes clearContext skip the
        // session.
        VaadinSession session = VaadinSession.getCurrent();
        return session;
    }
}
