/*
 * Holds one assessment parameter as a mutable bean: where it sits in a division, its four alarm
 * thresholds, which kind of value it takes, its answer options and the last results stored for it.
 * Fields are public and also reachable through getters and setters, so callers can write fields
 * directly and skip the setter logic. Used through setters only, the flag, float-value and
 * text-list kinds have at most one switched on at a time. Equality and hashing cover the same core
 * subset of fields, while ordering uses only the id, so compareTo can return 0 for points that
 * equals calls different.
 */
package ru.selreria.odgassist.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.KnowBase;
import ru.selreria.odgassist.model.ParameterStringParameters;

/**
 * Элемент параметра режима оценки
 */
@XmlTransient
public class MPoint implements Serializable, Comparable<MPoint> {

	/**
	 * Objects written with Java serialization can be read back only while this value stays the
	 * same on both sides.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The only field compareTo looks at; it is also the first field checked by equals and hashed
	 * by hashCode.
	 */
	public long id;

	/**
	 * Дивизион в котором расположен параметр
	 */
	public MDivision division;
	/**
	 * Номер параметра на экране
	 */
	public int number = 0;
	public int secret = 0;
	/**
	 * Имя параметра
	 */
	public String name = "";
	/**
	 * Порядок отображения в дивизионе
	 */
	public int orderInDivision = 0;
	public double loActionLevel = 0;// Выделение точки когда значение меньше или
									// равно (fault - regulated2(<,=),
									// workRedFault и вылет за шкалу); Если 0 -
									// значит не используется
	public double loWarningLevel = 0;// Выделение точки когда значение меньше или
										// равно (fault - regulated2(<,=),
										// workRedFault и попадание на шкалу); Если 0 -
										// значит не используется
	public double hiWarningLevel = 0;// Выделение точки когда значение больше или
										// равно (fault - regulated2(<,=),
										// workRedFault и попадание на шкалу);
	// Если 0 - значит не используется
	public double hiActionLevel = 0;// Выделение точки когда значение больше или
									// равно (fault - regulated2(<,=),
									// workRedFault и вылет за шкалу); Если 0 -
									// значит не используется
	public boolean equalsOk = false;// Если результат выходит за пределы
									// допустимого интервала, то используется иное
									// (нежели диапазон 0...3 4...9 10) форматирование;
									// Если не используется, то 0
	public boolean flag = false;//логический параметр
	/**
	 * Unlike alarm, this field takes no part in equals, hashCode or toString.
	 */
	public boolean alarmFlagState = false;// Тревога флага
	/**
	 * dateValue and imageValue are not cleared by setFlag, setFloatValue or setTextList, so either
	 * can be true alongside one of those kinds; neither enters equals or hashCode.
	 */
	public boolean dateValue = false;//дата
	public boolean imageValue = false;//есть изображение
	public boolean textList = false;//выбор из списка текстовых вариантов
	/**
	 * Starts as an empty list; setParameters stores whatever list it is given, including null, and
	 * equals compares it through the list's own equals, element by element for an ArrayList.
	 */
	public List<ParameterStringParameters> parameters = new ArrayList<ParameterStringParameters>();//типовые варианты ответов
	public boolean multipleSelection = false;//допускается выбор нескольких вариантов
	public boolean customText = false;//допускается произвольный текст
	/**
	 * Starts as null and is not part of equals, hashCode or toString.
	 */
	public String parameterQuery;//запрос для параметра
	public boolean byQuery = false;//варианты получаются по запросу
	public boolean floatValue = false;// Вещественное значние
	public double lastValue = 0;// Последнее значение
	public String dimensions = "";// размерность
	public boolean alarm;// тревога флага
	/**
	 * Being transient and ignored by Jackson, it is written by neither Java serialization nor
	 * JSON, so a deserialized point has kb null; equals still compares it by reference and
	 * hashCode still includes it.
	 */
	@JsonIgnore
	public transient KnowBase kb;//база

	/**
	 * Boxed so it can hold null, which happens through setValidatedByCode(Boolean);
	 * isValidatedByCode turns that null into false.
	 */
	public Boolean validatedByCode = false;//параметр прошёл проверку на пользовательском коде

	/**
	 * The three stored results stay null until set and take no part in equals, hashCode or
	 * toString.
	 */
	public Double storedDouble;//сохранившийся вещественный результат
	public String storedString;//сохранившийся текстовый результат
	public Boolean storedBoolean;//сохранившийся логический результат

	public MPoint() {

	}

	/**
	 * Sets only number, secret and name; every other field keeps its default, so all value kinds
	 * are off and all thresholds are 0.
	 */
	public MPoint(int number, int secret, String name) {
		this.number = number;
		this.secret = secret;
		this.name = name;
	}

	public KnowBase getKb() {
		return kb;
	}

	public void setKb(KnowBase kb) {
		this.kb = kb;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isByQuery() {
		return byQuery;
	}

	public void setByQuery(boolean byQuery) {
		this.byQuery = byQuery;
	}

	public MDivision getDivision() {
		return division;
	}

	public void setDivision(MDivision division) {
		this.division = division;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getSecret() {
		return secret;
	}

	public void setSecret(int secret) {
		this.secret = secret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderInDivision() {
		return orderInDivision;
	}

	public void setOrderInDivision(int orderInDivision) {
		this.orderInDivision = orderInDivision;
	}

	public double getLoActionLevel() {
		return loActionLevel;
	}

	public void setLoActionLevel(double loActionLevel) {
		this.loActionLevel = loActionLevel;
	}

	public double getLoWarningLevel() {
		return loWarningLevel;
	}

	public void setLoWarningLevel(double loWarningLevel) {
		this.loWarningLevel = loWarningLevel;
	}

	public boolean isAlarmFlagState() {
		return alarmFlagState;
	}

	public void setAlarmFlagState(boolean alarmFlagState) {
		this.alarmFlagState = alarmFlagState;
	}

	public double getHiWarningLevel() {
		return hiWarningLevel;
	}

	public void setHiWarningLevel(double hiWarningLevel) {
		this.hiWarningLevel = hiWarningLevel;
	}

	public double getHiActionLevel() {
		return hiActionLevel;
	}

	public void setHiActionLevel(double hiActionLevel) {
		this.hiActionLevel = hiActionLevel;
	}

	public boolean isEqualsOk() {
		return equalsOk;
	}

	public void setEqualsOk(boolean equalsOk) {
		this.equalsOk = equalsOk;
	}

	public boolean isFlag() {
		return flag;
	}

	public boolean isFloatValue() {
		return floatValue;
	}

	/**
	 * setFlag(true) calls setFloatValue(false) and setTextList(false); those setters cascade only
	 * when given true, so the chain stops after one step instead of recursing. Passing false
	 * changes only flag and leaves the other two kinds as they are.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
		if (flag) {
			setFloatValue(false);
			setTextList(false);
		}
	}

	/**
	 * The parameter is named number but is the float-value switch; true clears flag and textList
	 * the same way setFlag does.
	 */
	public void setFloatValue(boolean number) {
		this.floatValue = number;
		if (number) {
			setFlag(false);
			setTextList(false);
		}
	}

	public boolean isTextList() {
		return textList;
	}

	/**
	 * Same pattern: true clears floatValue and flag, and false touches nothing else.
	 */
	public void setTextList(boolean textList) {
		this.textList = textList;
		if (textList) {
			setFloatValue(false);
			setFlag(false);
		}
	}

	/**
	 * Writes false into the field when it is null, so after this call getValidatedByCode also
	 * returns false instead of null.
	 */
	public boolean isValidatedByCode() {

		if (validatedByCode == null) {
			validatedByCode = false;
		}

		return validatedByCode;
	}

	/**
	 * The primitive overload always stores a non-null value through autoboxing; the Boolean
	 * overload further down can store null.
	 */
	public void setValidatedByCode(boolean validatedByCode) {
		this.validatedByCode = validatedByCode;
	}

	public Double getStoredDouble() {
		return storedDouble;
	}

	public void setStoredDouble(Double storedDouble) {
		this.storedDouble = storedDouble;
	}

	public String getStoredString() {
		return storedString;
	}

	public void setStoredString(String storedString) {
		this.storedString = storedString;
	}

	public Boolean getStoredBoolean() {
		return storedBoolean;
	}

	public void setStoredBoolean(Boolean storedBoolean) {
		this.storedBoolean = storedBoolean;
	}

	public List<ParameterStringParameters> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterStringParameters> parameters) {
		this.parameters = parameters;
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	public void setMultipleSelection(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public boolean isDateValue() {
		return dateValue;
	}

	public void setDateValue(boolean dateValue) {
		this.dateValue = dateValue;
	}

	public boolean isImageValue() {
		return imageValue;
	}

	public void setImageValue(boolean imageValue) {
		this.imageValue = imageValue;
	}

	/**
	 * Returns the raw field, which may be null, unlike isValidatedByCode.
	 */
	public Boolean getValidatedByCode() {
		return validatedByCode;
	}

	public void setValidatedByCode(Boolean validatedByCode) {
		this.validatedByCode = validatedByCode;
	}

	public boolean isCustomText() {
		return customText;
	}

	public void setCustomText(boolean customText) {
		this.customText = customText;
	}

	public double getLastValue() {
		return lastValue;
	}

	public void setLastValue(double lastValue) {
		this.lastValue = lastValue;
	}

	public String getDimensions() {
		return dimensions;
	}

	public void setDimensions(String dimensions) {
		this.dimensions = dimensions;
	}

	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}

	@Override
	public int hashCode() {
		// Accumulates in a long with multiplier 23, and the final cast keeps only the low 32 bits.
		// Each double is folded as its bit pattern XOR its upper 32 bits, the same folding
		// Double.hashCode uses, and booleans count as 1 or 0. Example: the seed 5 and id 2 give
		// 23*5+2 = 117 before division is mixed in.
		long hash = 5;
		hash = 23 * hash + this.id;
		hash = 23 * hash + Objects.hashCode(this.division);
		hash = 23 * hash + this.number;
		hash = 23 * hash + this.secret;
		hash = 23 * hash + Objects.hashCode(this.name);
		hash = 23 * hash + this.orderInDivision;
		hash = 23 * hash
				+ (int) (Double.doubleToLongBits(this.loActionLevel) ^ (Double.doubleToLongBits(this.loActionLevel) >>> 32));
		hash = 23 * hash
				+ (int) (Double.doubleToLongBits(this.loWarningLevel) ^ (Double.doubleToLongBits(this.loWarningLevel) >>> 32));
		hash = 23 * hash
				+ (int) (Double.doubleToLongBits(this.hiWarningLevel) ^ (Double.doubleToLongBits(this.hiWarningLevel) >>> 32));
		hash = 23 * hash
				+ (int) (Double.doubleToLongBits(this.hiActionLevel) ^ (Double.doubleToLongBits(this.hiActionLevel) >>> 32));
		hash = 23 * hash + (this.equalsOk ? 1 : 0);
		hash = 23 * hash + (this.flag ? 1 : 0);
		hash = 23 * hash + (this.textList ? 1 : 0);
		hash = 23 * hash + Objects.hashCode(this.parameters);
		hash = 23 * hash + (this.multipleSelection ? 1 : 0);
		hash = 23 * hash + (this.customText ? 1 : 0);
		hash = 23 * hash + (this.floatValue ? 1 : 0);
		hash = 23 * hash + (int) (Double.doubleToLongBits(this.lastValue) ^ (Double.doubleToLongBits(this.lastValue) >>> 32));
		hash = 23 * hash + Objects.hashCode(this.dimensions);
		// kb is hashed even though it is transient, so the hash of a point changes when kb is lost
		// or reassigned.
		hash = 23 * hash + Objects.hashCode(this.kb);
		hash = 23 * hash + (this.alarm ? 1 : 0);
		return (int) hash;
	}

	public String getParameterQuery() {
		return parameterQuery;
	}

	public void setParameterQuery(String query) {
		this.parameterQuery = query;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MPoint other = (MPoint) obj;
		if (this.id != other.id) {
			return false;
		}
		// division and kb are compared by reference, not through their equals, so two points
		// holding distinct but identical-looking division objects are unequal.
		if (this.division != other.division) {
			return false;
		}
		if (this.kb != other.kb) {
			return false;
		}
		if (this.number != other.number) {
			return false;
		}
		if (this.secret != other.secret) {
			return false;
		}
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		if (this.orderInDivision != other.orderInDivision) {
			return false;
		}
		// Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0, unlike ==.
		if (Double.doubleToLongBits(this.loActionLevel) != Double.doubleToLongBits(other.loActionLevel)) {
			return false;
		}
		if (Double.doubleToLongBits(this.loWarningLevel) != Double.doubleToLongBits(other.loWarningLevel)) {
			return false;
		}
		if (Double.doubleToLongBits(this.hiWarningLevel) != Double.doubleToLongBits(other.hiWarningLevel)) {
			return false;
		}
		if (Double.doubleToLongBits(this.hiActionLevel) != Double.doubleToLongBits(other.hiActionLevel)) {
			return false;
		}
		if (this.equalsOk != other.equalsOk) {
			return false;
		}
		if (this.flag != other.flag) {
			return false;
		}
		if (this.floatValue != other.floatValue) {
			return false;
		}
		if (this.textList != other.textList) {
			return false;
		}
		if (!Objects.equals(this.parameters, other.parameters)) {
			return false;
		}
		if (this.multipleSelection != other.multipleSelection) {
			return false;
		}
		if (this.customText != other.customText) {
			return false;
		}
		if (Double.doubleToLongBits(this.lastValue) != Double.doubleToLongBits(other.lastValue)) {
			return false;
		}
		if (!Objects.equals(this.dimensions, other.dimensions)) {
			return false;
		}
		if (this.alarm != other.alarm) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// floatValue is printed under the label numeric; kb, the date and image kinds, the stored
		// results and the validation state are not printed, and division is printed through its
		// own toString.
		return "Point{"
				+ "id=" + id
				+ ", division=" + division
				+ ", number=" + number
				+ ", secret=" + secret
				+ ", name=" + name
				+ ", orderInDivision=" + orderInDivision
				+ ", loActionLevel=" + loActionLevel
				+ ", loWarningLevel=" + loWarningLevel
				+ ", hiWarningLevel=" + hiWarningLevel
				+ ", hiActionLevel=" + hiActionLevel
				+ ", equalsOk=" + equalsOk
				+ ", flag=" + flag
				+ ", numeric=" + floatValue
				+ ", textList=" + textList
				+ ", parameters=" + parameters
				+ ", multipleSelection=" + multipleSelection
				+ ", customText=" + customText
				+ ", lastValue=" + lastValue
				+ ", dimensions=" + dimensions
				+ ", alarm=" + alarm
				+ '}';
	}

	@Override
	public int compareTo(MPoint o) {
		// Orders ascending by id using the id difference cast to int; for example, ids 7 and 3
		// give 4, so the first point sorts after the second.
		return (int) (this.id - o.id);
	}

}
