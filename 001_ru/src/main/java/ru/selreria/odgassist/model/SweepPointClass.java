package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The Class SweepPointClass.
 */
@Deprecated
@XmlTransient
public class SweepPointClass implements Serializable {

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The id.
	 */
	private int id;

	/**
	 * The ahl.
	 */
	private double AHL;

	/**
	 * The fhl.
	 */
	private double FHL;

	/**
	 * The fll.
	 */
	private double FLL;

	/**
	 * The all.
	 */
	private double ALL;

	/**
	 * The division.
	 */
	private int division;

	/**
	 * The sec code.
	 */
	private int secCode;

	/**
	 * The value.
	 */
	private Double value;

	/**
	 * The name.
	 */
	private String name;

	/**
	 * The initial string.
	 */
	private String initialString;

	/**
	 * The pace.
	 */
	private int pace;

	/**
	 * The description.
	 */
	private String description;

	/**
	 * The dimension.
	 */
	private String dimension;

	/**
	 * The problem.
	 */
	private String problem;

	/**
	 * The is analog.
	 */
	private boolean isAnalog;

	/**
	 * Возможность выбора ответа из предложенных.
	 */
	private boolean selectableTextItems = false;

	/**
	 * Возможность выбора ответов из предложенных X or Y?.
	 */
	private boolean oneSelection = false;

	/**
	 * Возможность свободного ввода текста.
	 */
	private boolean freeText = false;

	/**
	 * Заранее заготовленные варианты ответов.
	 */
	private ArrayList<String> items = new ArrayList<>();

	/**
	 * The s add.
	 */
	private String sAdd = "";

	/**
	 * The act complete.
	 */
	public transient boolean actComplete;

	/**
	 * The fault type.
	 */
	private transient FaultTypeEnum faultType;

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the division.
	 *
	 * @return the division
	 */
	public int getDivision() {
		return division;
	}

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public ArrayList<String> getItems() {
		return items;
	}

	/**
	 * Sets the items.
	 *
	 * @param items
	 *            the new items
	 */
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	/**
	 * Checks if is selectable text items.
	 *
	 * @return true, if is selectable text items
	 */
	public boolean isSelectableTextItems() {
		return selectableTextItems;
	}

	/**
	 * Sets the selectable text items.
	 *
	 * @param selectableTextItems
	 *            the new selectable text items
	 */
	public void setSelectableTextItems(boolean selectableTextItems) {
		this.selectableTextItems = selectableTextItems;
	}

	/**
	 * Checks if is one selection.
	 *
	 * @return true, if is one selection
	 */
	public boolean isOneSelection() {
		return oneSelection;
	}

	/**
	 * Sets the one selection.
	 *
	 * @param oneSelection
	 *            the new one selection
	 */
	public void setOneSelection(boolean oneSelection) {
		this.oneSelection = oneSelection;
	}

	/**
	 * Checks if is free text.
	 *
	 * @return true, if is free text
	 */
	public boolean isFreeText() {
		return freeText;
	}

	/**
	 * Sets the free text.
	 *
	 * @param freeText
	 *            the new free text
	 */
	public void setFreeText(boolean freeText) {
		this.freeText = freeText;
	}

	/**
	 * Instantiates a new sweep point class.
	 */
	public SweepPointClass() {
	}

	/**
	 * Instantiates a new sweep point class.
	 *
	 * @param dataString
	 *            the data string
	 * @param secCode
	 *            the sec code
	 * @throws Exception
	 *             the exception
	 */
	public SweepPointClass(String dataString, int secCode) throws Exception {
		this(dataString);
		this.secCode = secCode;
	}

	/**
	 * Instantiates a new sweep point class.
	 *
	 * @param dataString
	 *            the data string
	 * @throws Exception
	 *             the exception
	 */
	//Parser
	public SweepPointClass(String dataString) throws Exception {
		// Fields are semicolon-separated; indexes 0 and 1 are not read. 2 is division, 3 is id, 4
		// is dimension, 5 is name, and 6 is the ranges "ALL*FLL*FHL*AHL" with decimal commas.
		// Commas in dimension and name become ';' because getWritableString separates its fields
		// with commas.
		initialString = dataString;
		String[] data = dataString.split(";");

		problem = "---";
		description = "---";

		try {
			division = Integer.parseInt(data[2].trim());
			id = Integer.parseInt(data[3].trim());
			dimension = data[4].trim().replace(',', ';');
			name = data[5].replace(',', ';');

			String ranges = data[6];
			ranges = ranges.replace(',', '.');
			String[] rangesArray = ranges.split("\\*");

			// Any other number of '*' parts leaves isAnalog false and all four limits at 0.0.
			// Values are parsed as float and then widened, so "0.1" is stored as
			// 0.10000000149011612.
			if (rangesArray.length == 4) {
				isAnalog = true;
				ALL = Float.parseFloat(rangesArray[0]);
				FLL = Float.parseFloat(rangesArray[1]);
				FHL = Float.parseFloat(rangesArray[2]);
				AHL = Float.parseFloat(rangesArray[3]);
			}

			// Any extra field requires indexes up to 10; fewer than 11 fields end in "Invalid
			// code". Selectable text items turn off isAnalog even when ranges were parsed.
			if (data.length > 7) {
				if (data[7].equals("true")) {
					this.selectableTextItems = true;
					isAnalog = false;
				}
				if (data[8].equals("true")) {
					this.oneSelection = true;
				}
				if (data[9].equals("true")) {
					this.freeText = true;
				}
				String[] autotext = data[10].split("<>");
				for (String t : autotext) {
					items.add(t);
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new Exception("Invalid number");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Invalid code");
		}
	}

	/**
	 * Checks if is alarmed.
	 *
	 * @return true, if is alarmed
	 */
	public boolean isAlarmed() {
		// faultType is transient and starts null, so a new or deserialized point counts as not
		// alarmed until a value or state is set.
		if (faultType == FaultTypeEnum.ALARM || faultType == FaultTypeEnum.WARNING)
			return true;
		else
			return false;
	}

	/**
	 * Gets the dimension.
	 *
	 * @return the dimension
	 */
	public String getDimension() {
		return dimension;
	}

	/**
	 * Gets the initial string.
	 *
	 * @return the initial string
	 */
	public String getInitString() {
		return initialString;
	}

	/**
	 * Checks if is analog.
	 *
	 * @return true, if is analog
	 */
	public boolean isAnalog() {
		return isAnalog;
	}

	/**
	 * Gets the pace.
	 *
	 * @return the pace
	 */
	public int getPace() {
		return pace;
	}

	/**
	 * Sets the pace.
	 *
	 * @param pace
	 *            the new pace
	 */
	public void setPace(int pace) {
		this.pace = pace;
	}

	/**
	 * Sets the value.
	 *
	 * @param value
	 *            the new value
	 */
	public void setValue(double value) {
		// The outer limits are checked last, so WARNING wins over ALARM when both are crossed.
		// With limits 0, 10, 220 and 230, a value of 225 gives ALARM and 240 gives WARNING. A
		// value inside the limits leaves faultType and sAdd as earlier calls set them. When all
		// limits are 0.0, any nonzero value is flagged.
		this.value = value;
		description = "";

		if (this.value > FHL || this.value < FLL) {
			faultType = FaultTypeEnum.ALARM;
		}

		if (this.value > AHL || this.value < ALL) {
			faultType = FaultTypeEnum.WARNING;
		}

		if (value > FHL || value > AHL) {
			sAdd = "Выше нормы";
		}

		if (value < ALL || value < FLL) {
			sAdd = "Ниже нормы";
		}

	}

	/**
	 * Gets the str value.
	 *
	 * @return the str value
	 */
	public String getStrValue() {
		if (this.value != null) {
			return String.valueOf(value) + " ";

		} else
			return " ";
	}

	/**
	 * To fixed size.
	 *
	 * @param str
	 *            the str
	 * @param size
	 *            the size
	 * @param chr
	 *            the chr
	 * @return the string
	 */
	public static String toFixedSize(String str, int size, char chr) {
		// Left-pads to size and never truncates: ("7", 2, '0') gives "07", and "123" stays as it
		// is.
		String num = str;

		int count = str.length();
		while (count < size) {
			num = chr + num;
			count++;
		}

		return num;
	}

	/**
	 * Checks if is bool none.
	 *
	 * @return true, if is bool none
	 */
	public boolean isBoolNone() {
		return actComplete;
	}

	/**
	 * Sets the compl.
	 */
	public void setCompl() {
		problem = "";
		faultType = FaultTypeEnum.NORMAL;
		actComplete = true;
	}

	/**
	 * Gets the writable string.
	 *
	 * @return the writable string
	 */
	public String getWritableString() {
		// For example, secCode 3, division 1 and id 5 give "30105". Values above 99 widen their
		// field.
		String pointNumber = String.valueOf(this.secCode) + toFixedSize(String.valueOf(division), 2, '0') + toFixedSize(String.valueOf(id), 2, '0');
		String outString = "" + pointNumber + ", " + giveDandT() + "," + name + ",";

		if (isAnalog)
			outString += "" + getStrValue() + " " + dimension.trim() + "";
		else
			outString += "---";

		if (isAlarmed()) {
			outString += ", дефект, ";
		} else {
			outString += ", нет дефекта,";
		}

		outString += problem + ", " + sAdd + ". " + description;

		// Line breaks are flattened before the checksum, so the record ends only at the appended
		// "\r\n" and the code covers the exact text written.
		outString = outString.replace('\r', ' ').replace('\n', ' ');

		// The checksum is the sum of the line's code points; for example, "AB" gives 65 + 66 =
		// 131.
		outString += "," + getCode(outString) + "\r\n";
		return outString;
	}

	/**
	 * Gets the xml writable string.
	 *
	 * @return the xml writable string
	 */
	public String getXmlWritableString() {
		// The timestamp is taken once, so time_date and code use the same text.
		String datest = giveDandT();

		String xmlStr = String.format("<point id = \"%d\" division = \"%d\" secCode = \"%d\" isAlarmed = \"%b\">\r\n", this.id, this.division, this.secCode,
				isAlarmed());
		xmlStr += String.format("	<time_date>%s</time_date>\r\n", datest);
		if (isAnalog) {
			xmlStr += String.format("	<value>%s</value>\r\n", escapeXml(getStrValue() + " " + dimension.trim()));
		}
		if (isAlarmed()) {
			xmlStr += String.format("	<defect>%s</defect>\r\n", escapeXml(problem));
		}

		xmlStr += String.format("	<description>%s</description>\r\n", escapeXml(description));
		xmlStr += String.format("	<code>%d</code>\r\n", getCode(datest + id + division + secCode) * 3);
		xmlStr += "</point>\r\n";
		return xmlStr;
	}

	/**
	 * Escapes XML markup characters in element text; null is passed through.
	 *
	 * @param text
	 *            the text
	 * @return the escaped text
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// "&" is replaced first so that the entities added by the later replacements are not
		// escaped again. Quotes are left as they are, so the result fits element text only.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Gives the current date and time.
	 *
	 * @return the string
	 */
	public static String giveDandT() {
		// The default time zone is used. The comma inside the format makes the timestamp two
		// fields in the comma-separated record.
		String format = "dd.MM.yyyy,HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * Gets the code.
	 *
	 * @param str
	 *            the str
	 * @return the code
	 */
	public static int getCode(String str) {
		int result = 0;

		// codePointAt indexes by char, so a surrogate pair adds its full code point and then its
		// low surrogate again. An int overflow wraps, and Math.abs leaves Integer.MIN_VALUE
		// negative.
		for (int k = 0; k < str.length(); k++) {

			result += str.codePointAt(k);
		}

		result = Math.abs(result);
		return result;
	}

	/**
	 * Sets the value.
	 *
	 * @param value
	 *            the value
	 * @return true, if successful
	 */
	public boolean setValue(String value) {
		// On a parse failure the stored value is unchanged and false is returned. A null argument
		// throws NullPointerException, which is not caught here. "NaN" is accepted, and because
		// every NaN comparison is false, it flags no fault.
		try {
			this.value = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return false;
		}
		setValue(this.value.doubleValue());
		return true;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	public void setAlarmed() {
		faultType = FaultTypeEnum.WARNING;
	}


	public void setOff() {
		faultType = FaultTypeEnum.OFF;
	}

	/**
	 * Sets the description and fault.
	 *
	 * @param description
	 *            the description
	 * @param faultDesc
	 *            the fault desc
	 */
	public void setDescriptionAndFault(String description, String faultDesc) {
		this.description = description;
		this.problem = faultDesc;
	}


	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the bool none.
	 *
	 * @param isComplete
	 *            the new bool none
	 */
	public void setBoolNone(boolean isComplete) {
		// false sets a fixed problem text and WARNING; true clears the problem and sets NORMAL.
		if (!isComplete) {
			this.problem = "не подтверждено";
			this.actComplete = false;
			this.setAlarmed();
		} else
			this.setCompl();
	}
}
