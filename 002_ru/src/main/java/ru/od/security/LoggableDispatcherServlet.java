/*
 * Wraps each request and response in Spring's content-caching wrappers before dispatch, so that
 * their bodies can still be read after the handler has run. After dispatch, whether it succeeded
 * or threw, it stores the URI of any request whose path contains "external_process_open" in the
 * HTTP session. It then flushes the buffered response body to the client. getResponsePayload
 * decodes up to 5120 cached response bytes as text for the message that log assembles.
 */
package ru.od.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.WebUtils;

public class LoggableDispatcherServlet extends DispatcherServlet {
    /**
     * Session attribute key under which doDispatch stores the most recent matching request URI.
     */
    public static final String OPEN_SESSION_ID = "external_process_open_session_Id";

    private final Logger logger = LoggerFactory.getLogger(LoggableDispatcherServlet.class);

    public LoggableDispatcherServlet() {
        super();
    }

    @Override
    protected void doDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpServletRequest requestToUse = request;
        HttpServletResponse responseToUse = response;

        // Wrapping is skipped when an earlier layer already wrapped the request, so a single cache
        // holds the body.
        if (!(requestToUse instanceof ContentCachingRequestWrapper)) {
            requestToUse = new ContentCachingRequestWrapper(requestToUse);
        }
        if (!(responseToUse instanceof ContentCachingResponseWrapper)) {
            responseToUse = new ContentCachingResponseWrapper(responseToUse);
        }

        getHandler(requestToUse);

        // The finally block runs even when the handler throws, so the URI is still recorded and
        // the buffered body is still written out.
        try {
            super.doDispatch(requestToUse, responseToUse);
        } finally {
            // remember the requested external process URI in the session
            String requestUri = requestToUse.getRequestURI();
            if (requestUri.contains("external_process_open")) {
                // The session comes from the request bound to RequestContextHolder, and
                // getSession(true) creates one if none exists yet.
                ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpSession session = attr.getRequest().getSession(true);

                session.setAttribute(OPEN_SESSION_ID, requestUri);
            }

            // ContentCachingResponseWrapper keeps the body in memory, so without this copy the
            // client would receive an empty body.
            updateResponse(responseToUse);
        }
    }

    /**
     * Builds one line each for status, method, URI, client address, handler and payload, separated
     * by CRLF.
     */
    private void log(HttpServletRequest requestToCache, HttpServletResponse responseToCache, HandlerExecutionChain handler) {
        StringBuilder log = new StringBuilder();
        log.append(responseToCache.getStatus()).append("\r\n");
        log.append(requestToCache.getMethod()).append("\r\n");
        log.append(requestToCache.getRequestURI()).append("\r\n");
        log.append(requestToCache.getRemoteAddr()).append("\r\n");
        log.append(handler.toString()).append("\r\n");
        log.append(getResponsePayload(responseToCache)).append("\r\n");
    }

    /**
     * Decodes the cached bytes with the response's charset, capped at 5120, so an 8000-byte body
     * yields only its first 5120 bytes. Returns "[unknown]" when no caching wrapper is found, the
     * body is empty or the charset is unsupported.
     */
    private String getResponsePayload(HttpServletResponse response) {
        ContentCachingResponseWrapper wrapper = WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class);
        if (wrapper != null) {
            byte[] buf = wrapper.getContentAsByteArray();
            if (buf.length > 0) {
                int length = Math.min(buf.length, 5120);
                try {
                    return new String(buf, 0, length, wrapper.getCharacterEncoding());
                } catch (UnsupportedEncodingException ex) {
                    return "[unknown]";
                }
            }
        }
        return "[unknown]";
    }

    /**
     * Finds the caching wrapper in the response chain and writes its buffered content to the
     * underlying response.
     */
    private void updateResponse(HttpServletResponse response) throws IOException {
        ContentCachingResponseWrapper responseWrapper =
                WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class);
        responseWrapper.copyBodyToResponse();
    }
}
