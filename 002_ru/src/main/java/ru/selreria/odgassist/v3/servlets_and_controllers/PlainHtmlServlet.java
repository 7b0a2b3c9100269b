package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(
        urlPatterns = {"/html/*"},
        name = "MyHtmlServlet",
        asyncSupported = true
)
public class PlainHtmlServlet extends HttpServlet {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(PlainHtmlServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // text/html is the default, and the suffix tests below may override it. Suffixes are
        // matched without a dot, so /a.cjs is also sent as JavaScript, and .map files get the
        // JavaScript type too.
        response.setContentType("text/html");


        String pathInfo = request.getPathInfo();
        if (pathInfo.endsWith("js")) {
            response.setContentType("application/javascript");
        }
        if (pathInfo.endsWith("css")) {
            response.setContentType("text/css");
        }
        if (pathInfo.endsWith("map")) {
            response.setContentType("application/javascript");
        }
        if (pathInfo.endsWith("json")) {
            response.setContentType("application/json");
        }
        if (pathInfo.endsWith("png")) {
            response.setContentType("image/png");
        }
        if (pathInfo.endsWith("jpg") || pathInfo.endsWith("jpeg")) {
            response.setContentType("image/jpeg");
        }
        if (pathInfo.endsWith("gif")) {
            response.setContentType("image/gif");
        }

        ServletOutputStream stream = response.getOutputStream();

        // A path starting with ../ ends the request with an empty body.
        if (pathInfo.startsWith("../")) {
            return;
        }

        // Normalizing removes . and .. segments. Where the platform separator is a backslash, the
        // result starts with one, and it is stripped so the path can be appended to a resource
        // prefix.
        Path path = Paths.get(pathInfo).normalize();
        String string = path.toString();
        if (string.startsWith("\\")) {
            string = string.substring(1, string.length());
        }

        // Lookup order: html/bpm_2/html/ plus the stripped path, then the same prefix with the
        // unstripped path, then html plus the path, and finally the file under
        // /srv/assist/html/bpm_2/html/. A 404 is sent only when all four lookups fail.
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("html/bpm_2/html/" + string);
        if (inputStream == null) {
            inputStream = this.getClass().getClassLoader().getResourceAsStream("html/bpm_2/html/" + path.toString());
        }
        if (inputStream == null) {
            inputStream = this.getClass().getClassLoader().getResourceAsStream("html" + path);
        }
        if (inputStream == null) {
            try {
                String pathname = "/srv/assist/html/bpm_2/html/" + string;
                System.out.println("Cannot find in resources " + pathname);
                inputStream = new FileInputStream(new File(pathname));
            } catch (Exception e) {
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }

        // Copies in 128000-byte chunks until read reports the end of the stream.
        byte[] buffer = new byte[128000];
        int len;
        while ((len = inputStream.read(buffer)) > 0) {
            stream.write(buffer, 0, len);
        }

        inputStream.close();

    }

}
