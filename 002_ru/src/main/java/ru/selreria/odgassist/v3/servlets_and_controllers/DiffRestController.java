/*
 * Stores and returns plain text kept in one file per numeric document id, through a POST that
 * overwrites the file and a GET that reads it back. Both endpoints build the file name as the docs
 * directory plus the id plus "body.txt". Both refuse ids that isNumeric rejects before touching
 * the file system.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DiffRestController {

    private String prevStepValue;
    private String secretKey = "YOUR_SECRET_KEY";
    private String environmentId = "YOUR_ENVIRONMENT_ID";
    private static final Logger logger = LoggerFactory.getLogger(DiffRestController.class);

    @RequestMapping(value = "saveText", method = RequestMethod.POST)
    public String addTextToDoc(@RequestParam(value = "docId", defaultValue = "") String docId,
                        @RequestParam(value = "body", defaultValue = "") String body,
                        @RequestParam(value = "title", defaultValue = "") String title) {
        // Returns the string "true" or "false". A write failure is printed and turned into "false"
        // rather than thrown.
        Boolean successfully = true;

        String path;
        // Only ids that parse as an int reach the path, e.g. "12" names 12body.txt, while "12a" or
        // "" returns "false".
        if (isNumeric(docId)) {
            path = "/srv/assist/docs/" + docId + "body.txt";
        } else {
            return Boolean.FALSE.toString();
        }
        logger.debug("Path is {} ", path);
        try {
            changeTextInFile(path, body);
        } catch (IOException e) {
            e.printStackTrace();
            successfully = false;
        }
        return successfully.toString();
    }

    @RequestMapping(value = "getText", method = RequestMethod.GET)
    public String getTextToDoc(@RequestParam(value = "value", defaultValue = "") String value,
                        @RequestParam(value = "docId", defaultValue = "") String docId) {
        String path;

        if (isNumeric(docId)) {
            path = "/srv/assist/docs/"
                    .concat(docId)
                    .concat("body")
                    .concat(".txt");
        } else {
            return "Ошибка не удалось загрузить файл с сервера.";
        }

        logger.debug("Path is {} ", path);
        // A read failure comes back as the error text itself, so the caller cannot tell it apart
        // from stored content.
        String text = readFromFile(path);
        logger.debug("File is {} ", text);
        return text;
    }

    private void changeTextInFile(String path1, String body) throws IOException {
        Path path = Paths.get(path1);
        Charset charset = StandardCharsets.UTF_8;
        String content = body;
        logger.debug("Write bytes to file {} ", path);
        // Files.write with no options creates or truncates the file, so each save replaces all of
        // the previous text. The directory must already exist.
        Files.write(path, content.getBytes(charset));
    }

    private String readFromFile(String fileName)  {
        String value;

        try {
            // Lines are joined with no separator, so line breaks are lost: a file holding "a" and
            // "b" on two lines reads back as "ab".
            value = Files.readAllLines(Paths.get(fileName), Charset.forName("utf-8"))
                    .stream().collect(Collectors.joining());
        } catch (IOException e) {
            logger.error("Не удалось прочитать файл с сервера", e);
            value = "Ошибка не удалось загрузить файл с сервера.";
        }

        return value;

    }

    /**
     * Accepts any string that Integer.parseInt accepts, including one with a leading minus sign.
     * Null, empty and out-of-range values such as "2147483648" give false.
     */
    public boolean isNumeric(String strNum) {
        boolean ret = true;
        try {

            Integer.parseInt(strNum);

        } catch (NumberFormatException | NullPointerException nfe) {
            ret = false;
        }
        return ret;
    }

}
