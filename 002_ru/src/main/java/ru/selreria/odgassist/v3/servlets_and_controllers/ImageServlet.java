/*
 * Returns a small HTML page holding one img element that points at the static host plus this
 * request's path, drawn as a bordered box sized in centimetres. The size defaults to 3 cm wide and
 * 2 cm high. A size part in the path can override it.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.HtmlUtils;

import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.view.resource_view.CodeGenerator;

@WebServlet(urlPatterns = "/dynamic/img/*", name = "ImageServletServlet", asyncSupported = true)
public class ImageServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        response.setCharacterEncoding("Utf-8");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html>");
        stringBuilder.append("<head>");
        stringBuilder.append("<body>");

        String pathInfo = request.getPathInfo();
        String staticHost = CodeGenerator.cutStaticHost(ApplicationOdgAssist.getStaticHost());
        int width = 3;
        int height = 2;
        // Pixel values from the path are divided by this density with integer division, so 100
        // becomes 1 and anything under 80 becomes 0.
        int imageDensity = 80;
        // Path may carry the image size as "{height|width}" in pixels
        if (pathInfo.contains("|")) {
            // The substring runs from "{" up to, but not including, the last "}": /a{160|240}.png
            // gives "{160|240", so height is 160 / 80 = 2 and width is 240 / 80 = 3.
            String sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}"));
            height = Integer.parseInt(sizePart.substring(sizePart.indexOf("{") + 1, sizePart.indexOf("|"))) / imageDensity;
            width = Integer.parseInt(sizePart.substring(sizePart.indexOf("|") + 1)) / imageDensity;
        }

        String style = "style=\"width:" + width + "cm;height:" + height + "cm;border: 1px solid black;\"";

        // The full path, size part included, is added to the static host and escaped so that
        // quotes cannot close the src attribute early.
        String src = staticHost + pathInfo;
        stringBuilder
                .append("<img src=\"")
                .append(HtmlUtils.htmlEscape(src))
                .append("\"")
                .append(style)
                .append(">");

        stringBuilder.append("</body>");
        stringBuilder.append("</head>");
        stringBuilder.append("</html>");

        byte[] bytes = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
        response.getOutputStream().write(bytes);
    }

    /**
     * Matches the servlet's mapping by putting /dynamic/img before a path such as /x.png.
     */
    public static String getPath(String path) {
        return "/dynamic/img" + path;
    }


}
