/*
 * Serves schematic views over HTTP. A container record, looked up by numeric id, supplies a width
 * and a height, and its id names an SVG file on disk. The /mnemo endpoint renders an HTML page
 * from htmlTemplate whose embed element points back at /svg with the same id, so a browser loads
 * the page first and then fetches the SVG through getSvg. Both id-based endpoints share only the
 * injected repository, and readFile loads a whole SVG file into memory. A separate /photo_by_path
 * endpoint returns file bytes as JPEG from a fixed base directory.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.util.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.service.spring_implementation.repository.MnemoSchematicContainerRepository;

@RestController
public class MnemoSchematicController {

    /**
     * Set once in the constructor and used by getSvg and getMnemo to fetch the container for a
     * requested id.
     */
    private final MnemoSchematicContainerRepository mnemoSchematicContainerRepository;

    public MnemoSchematicController(MnemoSchematicContainerRepository mnemoSchematicContainerRepository) {
        this.mnemoSchematicContainerRepository = mnemoSchematicContainerRepository;
    }

    /**
     * svg_id is parsed with Long.parseLong, so a non-numeric value throws NumberFormatException.
     * When the parameter is absent, the default "-1" is looked up as id -1. An unknown id returns
     * null rather than a response entity.
     */
    @RequestMapping(value = "/svg")
    public
    @ResponseBody
    ResponseEntity<String> getSvg(@RequestParam(value = "svg_id", defaultValue = "-1") String point_id) {
        MnemoSchematicContainer mnemoSchematicContainer = mnemoSchematicContainerRepository.findOne(Long.parseLong(point_id));

        if (mnemoSchematicContainer == null) {
            return null;
        }

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("content-type", "image/svg+xml");

        String svg = null;
        ResponseEntity<String> responseEntity = null;
        try {
            // The file name comes from the stored container id, not from the raw parameter:
            // svg_id=7 loads /srv/7.svg, which is read whole and decoded as UTF-8.
            svg = readFile("/srv/" + mnemoSchematicContainer.getId() + ".svg", Charset.forName("utf8"));
            // Status is 202 ACCEPTED, and the explicit image/svg+xml content-type makes the
            // browser treat the body as an SVG image.
            responseEntity = new ResponseEntity<String>(svg, headers, HttpStatus.ACCEPTED);
        } catch (IOException e) {
            // A read failure is only printed, so responseEntity stays null and null is returned.
            e.printStackTrace();
        }
        return responseEntity;
    }

    @ResponseBody
    @RequestMapping(value = "/photo_by_path", method = RequestMethod.GET, produces = "image/jpeg")
    public byte[] testphoto(@RequestParam(value = "path", defaultValue = "-1") String path) throws IOException {
        // Both the base and the requested file are made absolute and normalized before they are
        // compared, so any ".." segments are resolved first. For example, path "../etc/x" becomes
        // /etc/x, which does not start with /var/www and is rejected with FileNotFoundException.
        // The default "-1" resolves to /var/www/-1.
        Path baseDir = Paths.get("/var/www/").toAbsolutePath().normalize();
        Path file = Paths.get("/var/www/" + path).toAbsolutePath().normalize();
        if (!file.startsWith(baseDir)) {
            throw new FileNotFoundException(path);
        }
        // try-with-resources closes the stream even if copying fails. The whole file is buffered
        // into one byte array and declared as image/jpeg whatever its real format.
        try (InputStream in = new FileInputStream(file.toFile())) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Reads the entire file in one call and decodes it with the given charset. Any I/O error
     * propagates to the caller, which here is getSvg.
     */
    static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }



    /**
     * Uses the same id parsing and the same null-on-unknown rule as getSvg, but needs the
     * container only for its width and height.
     */
    @RequestMapping(value = "/mnemo")
    public
    @ResponseBody
    ResponseEntity<String> getMnemo(@RequestParam(value = "id", defaultValue = "-1") String point_id) {
        MnemoSchematicContainer mnemoSchematicContainer = mnemoSchematicContainerRepository.findOne(Long.parseLong(point_id));

        if (mnemoSchematicContainer == null) {
            return null;
        }

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("content-type", "text/html");

        // String.format fills the template's slots in order: width goes into the first %d, height
        // into the second, and the SVG URL into %s. The %d slots require integer values. The URL
        // reuses point_id exactly as given, so id=12 yields src /svg?svg_id=12.
        ResponseEntity<String> responseEntity = new ResponseEntity<String>(String.format(htmlTemplate, mnemoSchematicContainer.getWidth(), mnemoSchematicContainer.getHeight(), "/svg?svg_id=" + point_id), headers, HttpStatus.ACCEPTED);

        return responseEntity;
    }

    /**
     * The page has exactly three format slots, so any literal percent sign added here must be
     * written as %%. Its script defines window.svgload_html, which, given an SVG load event, walks
     * the SVG's direct children every 1000 ms. For each child whose id starts with remote_point,
     * it takes the segment after the first $ as the point address. updateElement then fetches JSON
     * for that address and sets the element text to value rounded to one decimal and the element
     * fill to the returned color.
     */
    private final String htmlTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
            "        \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
            "\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "<link rel=\"stylesheet\" href=\"colorbox.css\">\n" +
            "    <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
            "    <title>Мнемосхема</title>\n" +
            "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.3/jquery.min.js\"></script>\n" +
            "<script src=\"jquery.colorbox-min.js\"></script>\n" +
            "<script type=\"text/javascript\">\n" +
            "function myFunction() {\n" +
            "   // $(\"#h01\").html(\"Hello jQuery\");\n" +
            "   }\n" +
            "$(document).ready(myFunction);\n" +
            "\n" +
            "window.svgload_html = function(evt) {\n" +
            "\n" +
            "\n" +
            "\n" +
            "  var svg = $(evt.target),\n" +
            "     f = false;\n" +
            "\t \n" +
            "  setInterval(function() {\n" +
            "    f = !f;\n" +
            "    //svg.children(\"#place_for_trick\").text(Math.random());\n" +
            "\t//svg.children(\"#place_for_trick\").text(Math.random());\n" +
            "\t\t//console.log(svg.children());\n" +
            "\t\tsvg.children().each(function() {\n" +
            "\t/*console.log($( this ));\n" +
            "\tconsole.log($(this).context().id);*/\n" +
            "\tid = $(this).context.id;\n" +
            "\tif (id.startsWith(\"remote_point\")){\n" +
            "\t\tconsole.log(id);\n" +
            "\t\taddress = id.split(\"$\")[1];\n" +
            "\t\tconsole.log(address);\n" +
            "\t\telement = $(this);\n" +
            "\t\tupdateElement(address, element);\n" +
            "\t\t//clickListener(address, element);\n" +
            "\t}\n" +
            "\t\t\t/*$.getJSON( \"http://localhost:3265/fast_float_result?point_id=-2\", function( data ) {\n" +
            "\t\t\tsvg.children(\"#place_for_trick\").text(data.value);\n" +
            "\t\t});*/\n" +
            "\t\t});\n" +
            "\t\t\n" +
            "  }, 1000);\n" +
            "};\n" +
            "\n" +
            "function updateElement(address, element){\n" +
            "\t$.getJSON( \"http://localhost:3265/fast_float_result?point_id=\"+address, function( data ) {\n" +
            "\t\tconsole.log(\"put json to \" + \"#\"+id);\n" +
            "\t\t\telement.text(data.value.toFixed(1));\n" +
            "\t\t\telement.attr('fill', data.color);\n" +
            "\t\t\t//element.css('color', data.color);\n" +
            "\t\t});\n" +
            "}\n" +
            "\n" +
            "/*function clickListener(address,element){\n" +
            "element.unbind();\n" +
            "element.click(function() {\n" +
            "\twindow.open(\"http://localhost:3265/plot?point_id=\" + address, \"\");\n" +
            " });\n" +
            "}*/\n" +
            "\n" +
            "</script>\n" +
            "\n" +
            "</head>\n" +
            "\n" +
            "<body>\n" +
            "\n" +
            "<embed width=\"%d\" height=\"%d\" src=\"%s\" />\n" +
            "\n" +
            "<!--<a class='ajax' href='http://google.com'>This is my web page</a>\n" +
            "<h1 id=\"h01\"></h1>-->\n" +
            "</body>\n" +
            "<script>\n" +
            "//jQuery('.ajax').colorbox();\n" +
            "</script>\n" +
            "</html>\n";
}
