/*
 * A single GET endpoint returns a fixed JavaScript snippet that assigns window.zESettings and
 * places a web widget at the bottom-left corner. The string is sent as the response body
 * unchanged.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ZabbixScriptController {

    // Serves the widget settings script
    @RequestMapping(value = "zabbix_script.js", method = RequestMethod.GET)
    public String addTextToDoc() {
        return "window.zESettings = {\n" +
                "  webWidget: {\n" +
                "    position: { horizontal: 'left', vertical: 'bottom' }\n" +
                "  }\n" +
                "};\n";
    }
}
