/*
 * Serializable holder that pairs an integer id with a formatted text string through plain getters
 * and setters. The class-level XmlTransient annotation tells JAXB not to map this class as a type
 * of its own.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlTransient @XmlType(name="know_base_m", namespace = "http://odgassist.ru/odgassist")
public class KnowBase implements Serializable {
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFormattedText() {
		return formattedText;
	}
	public void setFormattedText(String formattedText) {
		this.formattedText = formattedText;
	}
	int id;
	String formattedText;
	
	private static final long serialVersionUID = 0L;
}
