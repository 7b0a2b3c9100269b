/*
 * Serves a 6 by 4 cm HTML employee badge with a barcode, drawn by the Code128 script from the
 * theme's loginQr.js, and the employee's full name. getPath builds the badge link: the qrMark
 * property, a '|', then the badge text XOR-encrypted with a fixed key. doGet reverses this. It
 * takes the part after '|', appends the qrMark and then strips it again. It decrypts the rest and
 * reads the result as a MasterUser id, so the text given to getPath must be a decimal user id.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers

import java.nio.charset.Charset

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kotlin.jvm.JvmStatic

import org.springframework.context.ApplicationContext

import ru.selreria.odgassist.model.master_user.MasterUser
import ru.selreria.odgassist.model.utils.crypt.Crypt
import ru.selreria.odgassist.model.utils.crypt.XorCrypt
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.v3.ApplicationOdgAssist
import ru.selreria.odgassist.v3.view.resource_view.CodeGenerator

@WebServlet(urlPatterns = ["/dynamic/employee_badge/*"], name = "EmployeeBadgeImageGenerator", asyncSupported = true)
class EmployeeBadgeImageGenerator : HttpServlet() {

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        val responseBuilder: StringBuilder = StringBuilder()
        resp!!.setContentType("text/html")
        resp.setCharacterEncoding("Utf-8")
        val applicationContext: ApplicationContext = DefaultService.getApplicationContext()
        // The domain property must be non-null and non-empty, or this throws. One trailing '/' or
        // '\' is dropped so the script path has a single slash, e.g. "host/" gives
        // "host/VAADIN/themes/mytheme/loginQr.js".
        var hostAddress: String? = applicationContext.getEnvironment().getProperty("ru.selreria.odgassist.v3.domain")
        if (hostAddress!!.get(hostAddress.length - 1) == '/' || hostAddress.get(hostAddress.length - 1) == '\\') {
            hostAddress = hostAddress.substring(0, hostAddress.length - 1)
        }
        val pathToCodeGenScript = hostAddress + "/VAADIN/themes/mytheme/loginQr.js"
        val pathInfo: String = req!!.getPathInfo()
        // Despite its name, this is not yet an id: it holds the encrypted segment followed by the
        // qrMark.
        val userId: String = getBadgeTextFromPathInfo(pathInfo)
        val xorCrypt: XorCrypt = XorCrypt()
        val qrString: String? = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.qrMark")
        // Every occurrence of the qrMark is removed, leaving the delimited number string that
        // arrayToStringWithDelimiter produced in getPath.
        val replace: String = userId.replace(qrString!!, "")
        val stringToArray: IntArray = xorCrypt.stringToArray(replace)
        val key: String = "<XOR_KEY>"
        // The key must match the one in getPath. The decrypted text must parse as a Long, or
        // toLong throws NumberFormatException.
        val decrypt: String = xorCrypt.decrypt(stringToArray, key)
        // If no user has this id, the !! below throws a NullPointerException and no page is
        // written.
        val masterUser: MasterUser? = DefaultService.getMasterUserManagementService().getMasterUser(decrypt.toLong())
        // the name is put into the HTML page, so markup characters are escaped
        val userInfo = (masterUser!!.surname.toString() + " " + masterUser.firstName.toString() + " " + masterUser.secondName.toString())
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Pixel size used for both paragraphs on the badge.
        val fontSize = "14"
        // The barcode encodes userId, which is the encrypted text plus the qrMark, not the
        // decrypted id. After insertion, each child of the bar element is set to 200% width and
        // 15% height.
        val startPart: String = "\n" +
                "        <html>\n" +
                "        <head>\n" +
                "        <meta charset=\"UTF-8\">\n" +
                "        <style>\n" +
                "        @page {\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "        p {\n" +
                "            font-size: " + fontSize + "px;\n" +
                "            margin-bottom: 0px;\n" +
                "            margin-top: 0px;\n" +
                "            word-break: break-all\n" +
                "        }    </style>\n" +
                "        </head>\n" +
                "        <body>\n" +
                "        <script src=\"" + pathToCodeGenScript + "\"></script>\n" +
                "        <div style=\"width:6cm;height:4cm; border: 1px solid black; padding: 2px; margin-left: 5px; margin-top: 5px\">  \n" +
                "        <div id=\"bar\" style=\"width: 100%\"/>\n" +
                "        <script>\n" +
                "            (function() {\n" +
                "                var code = new Code128('" + escapeJsString(userId) + "')\n" +
                "                code.insert(document.getElementById(\"bar\"))\n" +
                "                const myElement = document.getElementById(\"bar\");\n" +
                "                for (let i = 0; i < myElement.children.length; i++) {\n" +
                "                    myElement.children[i].style.width = \"200%\";\n" +
                "                    myElement.children[i].style.height = \"15%\";\n" +
                "                }\n" +
                "            })();\n" +
                "        </script>\n" +
                "        </div>\n" +
                "        <p>" + userInfo + "</p> \n" +
                "        <p>Для входа в odgAssist</p> \n" +
                "        </body>\n" +
                "        </html>\n" +
                "        "
        responseBuilder.append(startPart)
        // The page is written as UTF-8 bytes to match the declared response encoding and the meta
        // charset.
        val charset: Charset = Charset.forName("UTF-8")
        val bytes: ByteArray = responseBuilder.toString().toByteArray(charset)
        resp.getOutputStream().write(bytes)
    }


    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            if (c.isLetterOrDigit()) {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c.code))
            }
        }
        return sb.toString()
    }

    /**
     * Takes everything after the first '|' and appends the qrMark, e.g. "/M|abc" with qrMark "M"
     * gives "abcM". Without a '|', indexOf returns -1, so the whole path info, leading '/'
     * included, is used.
     */
    public fun getBadgeTextFromPathInfo(pathInfo: String): String {
        val applicationContext: ApplicationContext = DefaultService.getApplicationContext()
        val qrString: String = applicationContext.getEnvironment().getProperty("ru.selreria.odgassist.v3.qrMark")!!
        val pguText: String = pathInfo.substring(pathInfo.indexOf("|") + 1, pathInfo.length)
        return (pguText + qrString)
    }

    companion object {
        @JvmStatic
        fun getPath(badgeText: String): String {
            val applicationContext: ApplicationContext = DefaultService.getApplicationContext()
            val qrString: String = applicationContext.getEnvironment().getProperty("ru.selreria.odgassist.v3.qrMark")!!
            val staticHost: String = CodeGenerator.cutStaticHost(ApplicationOdgAssist.getStaticHost())
            val crypt: Crypt = XorCrypt()
            val key: String = "<XOR_KEY>"
            val encrypt: IntArray = crypt.encrypt(badgeText, key)
            return staticHost + "/dynamic/employee_badge/" + qrString + '|' + crypt.arrayToStringWithDelimiter(encrypt)
        }
    }

}
