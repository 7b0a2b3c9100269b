/* Draws Code 128 (set B) barcodes into the elements of class "barcode": the text to encode is the element's
   data-code attribute; the bars fill the element (false: bars turned by 90 degrees). Pages that draw one code
   themselves call new Code128(text).insert(element). */
(function (global) {
    var PATTERNS = ["212222","222122","222221","121223","121322","131222","122213","122312","132212","221213","221312","231212","112232","122132","122231","113222","123122","123221","223211","221132","221231","213212","223112","312131","311222","321122","321221","312212","322112","322211","212123","212321","232121","111323","131123","131321","112313","132113","132311","211313","231113","231311","112133","112331","132131","113123","113321","133121","313121","211331","231131","213113","213311","213131","311123","311321","331121","312113","312311","332111","314111","221411","431111","111224","111422","121124","121421","141122","141221","112214","112412","122114","122411","142112","142211","241211","221114","413111","241112","134111","111242","121142","121241","114212","124112","124211","411212","421112","421211","212141","214121","412121","111143","111341","131141","114113","114311","411113","411311","113141","114131","311141","411131","211412","211214","211232","2331112"];
    var START_B = 104;
    var STOP = 106;
    var QUIET_ZONE = 10;

    function moduleWidths(text) {
        var codes = [START_B];
        var checksum = START_B;
        for (var i = 0; i < text.length; i++) {
            var c = text.charCodeAt(i);
            if (c < 32 || c > 127) {
                c = 63;
            }
            codes.push(c - 32);
            checksum += (c - 32) * (i + 1);
        }
        codes.push(checksum % 103);
        codes.push(STOP);
        var widths = [];
        for (var j = 0; j < codes.length; j++) {
            var pattern = PATTERNS[codes[j]];
            for (var k = 0; k < pattern.length; k++) {
                widths.push(parseInt(pattern.charAt(k), 10));
            }
        }
        return widths;
    }

    function barcodeSvg(text, vertical) {
        var widths = moduleWidths(text);
        var total = QUIET_ZONE * 2;
        for (var i = 0; i < widths.length; i++) {
            total += widths[i];
        }
        var ns = "http://www.w3.org/2000/svg";
        var svg = document.createElementNS(ns, "svg");
        svg.setAttribute("viewBox", vertical ? "0 0 1 " + total : "0 0 " + total + " 1");
        svg.setAttribute("preserveAspectRatio", "none");
        svg.setAttribute("width", "100%");
        svg.setAttribute("height", "100%");
        svg.setAttribute("shape-rendering", "crispEdges");
        var position = QUIET_ZONE;
        for (var j = 0; j < widths.length; j++) {
            if (j % 2 === 0) {
                var bar = document.createElementNS(ns, "rect");
                bar.setAttribute(vertical ? "y" : "x", position);
                bar.setAttribute(vertical ? "x" : "y", 0);
                bar.setAttribute(vertical ? "height" : "width", widths[j]);
                bar.setAttribute(vertical ? "width" : "height", 1);
                bar.setAttribute("fill", "#000");
                svg.appendChild(bar);
            }
            position += widths[j];
        }
        return svg;
    }

    function drawBarcode(element, text, vertical) {
        while (element.firstChild) {
            element.removeChild(element.firstChild);
        }
        element.appendChild(barcodeSvg(text, vertical));
    }

    /* new Code128(text).insert(element): appends the bars (horizontal) to the element; the page sizes them, but never
       wider than the element, so that the code stays on its label. */
    function Code128(text) {
        this.text = text;
    }

    Code128.prototype.insert = function (element) {
        var svg = barcodeSvg(this.text, false);
        svg.style.maxWidth = "100%";
        element.appendChild(svg);
    };

    function drawAll() {
        var elements = document.querySelectorAll(".barcode[data-code]");
        for (var i = 0; i < elements.length; i++) {
            var vertical = elements[i].hasAttribute("data-vertical") ? elements[i].getAttribute("data-vertical") === "true" : false;
            drawBarcode(elements[i], elements[i].getAttribute("data-code"), vertical);
        }
    }

    global.drawBarcode = drawBarcode;
    global.Code128 = Code128;
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", drawAll);
    } else {
        drawAll();
    }
})(window);
