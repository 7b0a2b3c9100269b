/*
 * Renders a label for each CodeType value into PNG bytes and reads it back with ZXing's
 * MultiFormatReader. The test checks that the format found matches the type's own BarcodeFormat
 * and that the decoded text is the code's id. Each label gets its own Word document, into which it
 * is expected to place exactly one picture.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import ru.selreria.odgassist.model.trace.GeneratedCode;

public class XLabelTest {

    /**
     * Reads the PNG through ImageIO into a luminance source and a hybrid binarizer; TRY_HARDER
     * makes ZXing search more thoroughly, and decode throws when no code is found, which fails the
     * test.
     */
    private static Result decode(byte[] png) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))), hints);
    }

    @Test
    public void everyCodeTypeDecodesToTheCodeText() throws Exception {
        for (CodeType codeType : CodeType.values()) {
            GeneratedCode generatedCode = new GeneratedCode();
            generatedCode.setId(4242L);
            generatedCode.setLineOne("Этанол 96%");
            XWPFDocument document = new XWPFDocument();
            XLabel label = new XLabel(generatedCode, document);
            label.setCodeType(codeType);
            label.setDrawStrings(true);

            Result result = decode(label.convert());

            assertEquals(codeType.toString(), codeType.getBarcodeFormat(), result.getBarcodeFormat());
            // The decoded text is expected to be the id 4242, not the line-one text, even with
            // strings drawn on the label.
            assertEquals(codeType.toString(), "4242", result.getText());
            // A fresh document is made for each type, so one picture means convert adds the image
            // to its document once.
            assertEquals(1, document.getAllPictures().size());
        }
    }
}
