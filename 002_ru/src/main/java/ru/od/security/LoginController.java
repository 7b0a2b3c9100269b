/*
 * Serves the login page for GET /login as hand-built HTML. Redirect query parameters select one
 * message: error, tma, tooMuchActiveUsers or logged-out are checked in that order, so only the
 * first one present is shown. The form carries the CSRF token when the request has one, and every
 * piece of text placed in the page, including translated strings and token values, passes through
 * HTML escaping.
 */
package ru.od.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

import static ru.od.I18nSupport.i18n_str;

/**
 * The form login page of the security configuration: posts {@code username} and {@code password} to {@code /login}.
 */
@Controller
public class LoginController {

    @RequestMapping(value = "/login", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public String login(HttpServletRequest request) {
        // Stays null when none of the known parameters is present, which leaves the message block
        // out of the page.
        String message = null;
        // Every message is styled as an error except the logout notice, which switches to info.
        String messageClass = "error";
        // Only the parameter's presence matters; "?error" with no value still shows the message.
        if (request.getParameter("error") != null) {
            message = i18n_str("Неверное имя пользователя или пароль");
        } else if (request.getParameter("tma") != null) {
            message = i18n_str("Слишком много неудачных попыток входа. Попробуйте позже");
        } else if (request.getParameter("tooMuchActiveUsers") != null) {
            message = i18n_str("Превышено допустимое количество активных пользователей");
        } else if (request.getParameter("logged-out") != null) {
            message = i18n_str("Вы вышли из системы");
            messageClass = "info";
        }

        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>").append(escape(i18n_str("Вход в систему"))).append("</title>\n")
                .append("<style>\n")
                .append("body{font-family:Arial,Helvetica,sans-serif;background:#f2f2f2;margin:0;}\n")
                .append(".login{width:320px;margin:120px auto;padding:24px;background:#fff;border-radius:4px;")
                .append("box-shadow:0 2px 6px rgba(0,0,0,.2);}\n")
                .append(".login h1{font-size:20px;margin:0 0 16px 0;}\n")
                .append(".login label{display:block;margin:8px 0 4px 0;font-size:14px;}\n")
                .append(".login input[type=text],.login input[type=password]{width:100%;box-sizing:border-box;")
                .append("padding:8px;font-size:14px;}\n")
                .append(".login button{margin-top:16px;width:100%;padding:8px;font-size:14px;}\n")
                .append(".error{color:#b00020;margin-bottom:8px;}\n")
                .append(".info{color:#1b5e20;margin-bottom:8px;}\n")
                .append("</style>\n</head>\n<body>\n<div class=\"login\">\n")
                .append("<h1>").append(escape(i18n_str("Вход в систему"))).append("</h1>\n");
        if (message != null) {
            page.append("<div id=\"message\" class=\"").append(messageClass).append("\">")
                    .append(escape(message)).append("</div>\n");
        }
        // The onsubmit handler appends the browser's URL fragment to the action; the fragment is
        // never sent to the server, so without this it would be lost across the login post.
        page.append("<form method=\"post\" onsubmit=\"this.action += location.hash\" action=\"").append(escape(request.getContextPath())).append("/login\">\n")
                .append("<label for=\"username\">").append(escape(i18n_str("Имя пользователя"))).append("</label>\n")
                .append("<input type=\"text\" id=\"username\" name=\"username\" autofocus required>\n")
                .append("<label for=\"password\">").append(escape(i18n_str("Пароль"))).append("</label>\n")
                .append("<input type=\"password\" id=\"password\" name=\"password\" required>\n");
        // Spring Security exposes the current token as a request attribute under the CsrfToken
        // class name; when it is absent, no hidden field is written.
        Object csrf = request.getAttribute(CsrfToken.class.getName());
        if (csrf instanceof CsrfToken) {
            CsrfToken token = (CsrfToken) csrf;
            // The field name comes from the token itself, so the form uses whatever parameter name
            // the token reports.
            page.append("<input type=\"hidden\" name=\"").append(escape(token.getParameterName()))
                    .append("\" value=\"").append(escape(token.getToken())).append("\">\n");
        }
        page.append("<button type=\"submit\">").append(escape(i18n_str("Войти"))).append("</button>\n")
                .append("</form>\n</div>\n</body>\n</html>\n");
        return page.toString();
    }

    /**
     * Turns null into an empty string before escaping, so a missing value writes nothing rather
     * than the text "null".
     */
    private static String escape(String text) {
        return HtmlUtils.htmlEscape(text == null ? "" : text);
    }
}
