package ru.selreria.odgassist.model;

import java.io.IOException;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.mobile.FastMobileSerializator;

@Deprecated
@XmlTransient
//Test class
public class Runner {

    /**
     * The Entry point of application.
     *
     * @param args the input arguments
     * @throws IOException Signals that an I/O exception has occurred
     * @throws ClassNotFoundException the class not found exception
     */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
        long nanos = System.nanoTime();
        System.out.println("begin");
        FastMobileSerializator.readFromFile("C:\\Users\\devuser\\Desktop\\serialized.sf");
        // Integer division by 10^9 truncates to whole seconds, so a run under one second prints 0.
        System.out.println("Finish in seconds " + ((System.nanoTime() - nanos) / 1000 / 1000 / 1000));

        System.out.println("Begin json");
        nanos = System.nanoTime();
        FastMobileSerializator.readJson("C:\\Users\\devuser\\Desktop\\serialized.sf.json");
        System.out.println("Finish in seconds " + ((System.nanoTime() - nanos) / 1000 / 1000 / 1000));

    }
}
