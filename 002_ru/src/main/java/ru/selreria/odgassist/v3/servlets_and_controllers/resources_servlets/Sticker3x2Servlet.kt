/*
 * Serves an HTML sticker page for one resource installation. doGet takes the resource id and
 * optional size and font values from the request path, fills the placeholders of a bundled HTML
 * template, and writes the result as UTF-8. The template receives a script URL built from a
 * configured host property, the escaped code text, and paragraph markup from generateImageText,
 * which runs an XLabel conversion and then reads the installation's lines. getPath builds the path
 * form that doGet parses for the id.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets

import com.google.zxing.WriterException

import java.io.IOException

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.apache.poi.openxml4j.exceptions.InvalidFormatException
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.springframework.context.ApplicationContext

import ru.od.odg_assist.resource_type_process_ui.util.CodeType
import ru.od.odg_assist.resource_type_process_ui.util.XLabel
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.DefaultService

@WebServlet(urlPatterns = ["/dynamic/Sticker3x2Servlet/*"], name = "Sticker3x2Servlet", asyncSupported = true)
class Sticker3x2Servlet : HttpServlet() {
    /**
     * Each placeholder is a literal substring of the template, and String.replace substitutes
     * every occurrence of it.
     */
    private val pathToCodeGenPlace = "pathToCodeGen"
    private val widthPlace = "widthPlace"
    private val heightPlace = "heightPlace"
    private val fontSizePlace = "fontSizePlace"
    private val codeValuePlace = "codeValuePlace"
    private val textPartPlace = "textPartPlace"
    private val charset = Charsets.UTF_8

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        resp!!.contentType = "text/html"
        resp.characterEncoding = charset.toString()

        val pathInfo: String = req!!.pathInfo
        // The id is the text between "code" and the first dot, with slashes removed, so "/code42."
        // gives 42; a path without "code" passes a null id to the lookup.
        val resourceId: Long? = if(pathInfo.contains("code")){
            pathInfo.substring(pathInfo.indexOf("code") + "code".length, pathInfo.indexOf(".")).replace("/", "").toLong()
        } else {
            null
        }

        val resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceId)


        // Defaults apply when the path has no size part: 6.0 wide, 4.0 high, font 7.0.
        var width = 6.0
        var height = 4.0
        var fontSize = width + 1
        val imageDensity = 10

        if(pathInfo.contains("|")){
            // For "/code42.{40|60}7-" the size part is "{40|60", because lastIndexOf excludes the
            // closing brace. Height is 40/10 = 4.0, width is 60/10 = 6.0, and the font is the "7"
            // between "}" and the first "-". The font is not divided by the density.
            val sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}")) //{height|width}fontSize-
            height = sizePart.substring(sizePart.indexOf("{") + 1, sizePart.indexOf("|")).toDouble() / imageDensity //height
            width = sizePart.substring(sizePart.indexOf("|") + 1).toDouble() / imageDensity //width
            fontSize = pathInfo.substring(pathInfo.lastIndexOf("}") + 1,pathInfo.indexOf("-")).toDouble()
        }


        // The template is read from the classpath on every request, and the !! throws if it is
        // absent.
        var text = javaClass.getResource("/stickers/sticker3x2.html")!!.readText(charset)

        val pathToCodeGeneratorScript = getPathToCodeGeneratorScript()
        text = text.replace(pathToCodeGenPlace, pathToCodeGeneratorScript)
        text = text.replace(widthPlace, width.toString())
        text = text.replace(heightPlace, height.toString())
        text = text.replace(fontSizePlace, fontSize.toString())
        text = text.replace(codeValuePlace, escapeHtml(resourceInstallation.codeText ?: ""))
        // The generated lines are already escaped in generateImageText, so they are inserted
        // unchanged.
        text = text.replace(textPartPlace, generateImageText(resourceInstallation).toString())

        resp.outputStream.write(text.toByteArray(charset))
    }

    private fun getPathToCodeGeneratorScript(): String{
            val applicationContext: ApplicationContext = DefaultService.getApplicationContext()
            val hostAddressEnvVar = "ru.selreria.odgassist.v3.domain"
            var hostAddress = applicationContext.environment.getProperty(hostAddressEnvVar)

            // drop a trailing slash so the script path is not doubled
            if(hostAddress[hostAddress.length - 1] == '/' || hostAddress[hostAddress.length - 1] == '\\'){
                hostAddress = hostAddress.substring(0, hostAddress.length - 1)
            }


            // For a property value of "host/", the result is
            // "host/VAADIN/themes/mytheme/codegen.js".
            return  hostAddress + "/VAADIN/themes/mytheme/codegen.js"
    }


    @Throws(IOException::class, InvalidFormatException::class, WriterException::class)
    private fun generateImageText(resourceInstallation: ResourceInstallation): StringBuilder {
        val xLabel = XLabel(resourceInstallation, XWPFDocument())


        val resourceManagementService = DefaultService.getResourceManagementService()
        val resourceType = resourceInstallation.resourceType
        val properties = resourceManagementService.findResourceTypePropertiesByDivGroup(resourceType.divGroup)

        // With properties and a started creation process, every formula is kept. With properties
        // but no process, the filtered list is used. Without properties, the list is empty.
        val additionalFormulas: List<String> = if (properties != null && resourceInstallation.startedCreationProcessInstance != null) {
            properties.formulasToGenerateAdditionalLines
        } else if (properties != null) {
            properties.formulasToGenerateAdditionalLines.filter { it -> it != "clear_all_lines" } //все формулы кроме очистки
                    .filter { it -> !it.contains("<{") } //все формулы кроме формул начала процесса.
        } else {
            ArrayList()
        }

        // The formulas, QR code type and string drawing are all set before convert() runs.
        xLabel.formulasToCreateLines = additionalFormulas
        xLabel.codeType = CodeType.QR
        xLabel.drawStrings = true
        xLabel.convert()


        // Each line becomes a paragraph, and the first one is wrapped in bold. Because the check
        // uses indexOf, any later line equal to the first line is also bolded.
        val lines = resourceInstallation.getLines(false)

        val text = StringBuilder()
        for(line in lines){
           if(lines.indexOf(line) == 0){
               text.append("<p>").append("<b>").append(escapeHtml(line.toString())).append("</b>").append("</p>\n")
           } else {
               text.append("<p>").append(escapeHtml(line.toString())).append("</p>\n")
           }
        }

        return text
    }

    /**
     * Each of the five special characters is replaced one character at a time, so an existing
     * "&amp;" becomes "&amp;amp;" and "a<b" becomes "a&lt;b".
     */
    private fun escapeHtml(value: String): String {
        val out = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }


    companion object {
        @JvmStatic
        fun getPath(resourceInstallation: ResourceInstallation): String? {
            // Produces, for example, "/dynamic/Sticker3x2Servlet/code42.", whose path info
            // "/code42." matches doGet's id parsing. It has no size part, so the defaults apply.
            return String.format("/dynamic/Sticker3x2Servlet/code%d.", resourceInstallation.id)
        }
    }
}
