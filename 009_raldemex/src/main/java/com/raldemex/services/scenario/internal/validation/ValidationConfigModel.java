package com.raldemex.services.scenario.internal.validation;

import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.xml.jdom.AbstractObservableJDOMElement;
import com.raldemex.xml.jdom.JDOMUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Parsed model of Scenario Constraints Parameter Validation configuration XML.
 */
public class ValidationConfigModel extends AbstractObservableJDOMElement implements
        IValidationConstants {

    private static final long serialVersionUID = 1;

    /**
     * Private constructor for a root element with no children. Used when the xml is empty or
     * null.
     */
    private ValidationConfigModel() {
        this(new Element("validation"));
    }

    /**
     * Creates a model based upon the passed JDOM element.
     * 
     * @param element the corresponding JDOM element
     */
    public ValidationConfigModel(Element element) {
        super(element);
        // The stored type, or "string" when the attribute is absent, goes through the same check
        // that setType applies. The result is discarded; the call is made only for that check.
        ParameterTypeEnum.fromScenarioType(getType());
    }

    /**
     * Given a XML constraint validation string create a constraint model object.
     * 
     * @param constraintsXmlString An XML validation string
     * @param emptyIfNull if true and if the xml passed is null or empty return a constraint object
     *            with an empty validation element
     * @return The relevant constraints model
     */
    public static ValidationConfigModel parse(String constraintsXmlString, boolean emptyIfNull) {
        // A null string and an empty string are treated the same; only non-empty text is parsed as
        // XML.
        if (constraintsXmlString != null && constraintsXmlString.length() > 0) {

            Document jdomDoc =
                    JDOMUtilities.synchronizedCreateDocumentFromXMLString(constraintsXmlString);
            return new ValidationConfigModel(jdomDoc.getRootElement());
        } else {
            if (emptyIfNull) {
                // The empty model has a bare "validation" root, so every getter returns its
                // default: type "string", mutability "mutable", case "mixed", trim true.
                return new ValidationConfigModel();
            } else {
                return null;
            }
        }
    }

    /**
     * Given a XML constraint validation string create a constraint model object.
     * 
     * @param constraintsXmlString An XML validation string
     * @return The relevant constraints model
     */
    public static ValidationConfigModel parse(String constraintsXmlString) {
        return parse(constraintsXmlString, false);
    }

    /**
     * A check to establish whether two validation objects are the same.
     * 
     * @param vcm the object to compare with
     * @return true if both hold the same constraints
     */
    public boolean equals(Object vcm) {

        // Sanity cases.
        if (vcm == null)
            return false;

        if (!(vcm instanceof ValidationConfigModel))
            return false;

        ValidationConfigModel ovcm = (ValidationConfigModel) vcm;

        // Att on type.
        if (!ovcm.getType().equals(this.getType()))
            return false;

        // Att on unique
        if (ovcm.getUnique() ^ this.getUnique())
            return false;

        // Att on mutability.
        if (!ovcm.getMutability().equals(this.getMutability()))
            return false;

        // Att on minlength.
        if (ovcm.getMinimumLength() == null ^ this.getMinimumLength() == null)
            return false;

        // Reached only when both lengths are null or both are non-null. The outer test skips the
        // case where both are null, so equals is never called on a null here.
        if (!(ovcm.getMinimumLength() == null && this.getMinimumLength() == null))
            if (!ovcm.getMinimumLength().equals(this.getMinimumLength()))
                return false;

        // Att on maxlength.
        if (ovcm.getMaximumLength() == null ^ this.getMaximumLength() == null)
            return false;

        if (!(ovcm.getMaximumLength() == null && this.getMaximumLength() == null))
            if (!ovcm.getMaximumLength().equals(this.getMaximumLength()))
                return false;

        // Att on stringcase.
        if (!ovcm.getStringCase().equals(this.getStringCase()))
            return false;

        // Att on trim.
        if (ovcm.getTrimWhitespace() ^ this.getTrimWhitespace())
            return false;

        // Att on minvalue.
        if (ovcm.getMinimumValue() == null ^ this.getMinimumValue() == null)
            return false;

        // Values compare by class as well as by number: a Long 5 does not equal a Double 5.0. So
        // "5" and "5.0" give unequal models.
        if (!(ovcm.getMinimumValue() == null && this.getMinimumValue() == null))
            if (!ovcm.getMinimumValue().equals(this.getMinimumValue()))
                return false;

        // Att on maxvalue.
        if (ovcm.getMaximumValue() == null ^ this.getMaximumValue() == null)
            return false;

        if (!(ovcm.getMaximumValue() == null && this.getMaximumValue() == null))
            if (!ovcm.getMaximumValue().equals(this.getMaximumValue()))
                return false;

        // Element on type of enumeration.
        Object[] vEnum = ovcm.getEnumerationValues();
        Object[] myEnum = this.getEnumerationValues();

        // Both models lack an enumeration element, and every attribute already matched, so they
        // are equal.
        if (vEnum == null && myEnum == null) {
            return true;
        }

        if (vEnum == null ^ myEnum == null)
            return false;

        // Order matters: the same labels in a different order make the models unequal.
        if (vEnum.length != myEnum.length)
            return false;

        for (int i = 0; i < myEnum.length; i++) {
            // A null entry comes from an enumvalue without a "label" attribute. Two nulls in the
            // same position count as equal.
            if (vEnum[i] == null && myEnum[i] == null)
                continue;
            else if (vEnum[i] == null || !vEnum[i].equals(myEnum[i]))
                return false;
        }

        return true;
    }

    /**
     * @return the type of the parameter this validation is for.
     */
    public String getType() {
        String type = root.getAttributeValue("type");
        // A missing attribute is read as "string". Every other getter and mutator that tests the
        // type sees this default.
        return type == null ? "string" : type;
    }

    /**
     * @return the type of the parameter this validation is for.
     */
    public ParameterTypeEnum getParameterType() {
        return ParameterTypeEnum.fromScenarioType(getType());
    }

    public void setType(String newType) {
        // Validates the type before storing it
        ParameterTypeEnum.fromScenarioType(newType);
        root.setAttribute("type", newType);
    }

    /**
     * @return whether the parameter is unique.
     */
    public boolean getUnique() {
        String unique = root.getAttributeValue("unique");
        // Boolean.valueOf is true only for "true", ignoring case. Any other text, such as "yes",
        // reads as false.
        return unique == null ? false : Boolean.valueOf(unique).booleanValue();
    }

    /**
     * @return the mutability constraint of the parameter.
     */
    public String getMutability() {

        String mutability = root.getAttributeValue("mutability");

        if ("immutable".equals(mutability))
            return "immutable";
        if ("constant".equals(mutability))
            return "constant";
        if ("mutable".equals(mutability))
            return "mutable";

        // An absent or unrecognised value is reported as "mutable", so the result is always one of
        // the three known values.
        return "mutable";
    }

    /**
     * @return the minimum length.
     */
    public Integer getMinimumLength() {

        try {
            // A missing attribute (null) or the "" written for a null length both throw here.
            // Either case falls back to DEFAULT_MINIMUM_LENGTH, as does non-numeric text.
            return new Integer(root.getAttributeValue("minlength"));

        } catch (Exception e) {
        }

        return DEFAULT_MINIMUM_LENGTH;
    }

    /**
     * @return the maximum length.
     */
    public Integer getMaximumLength() {

        try {
            // Same fallback as the minimum: absent, "" or non-numeric text gives
            // DEFAULT_MAXIMUM_LENGTH.
            return new Integer(root.getAttributeValue("maxlength"));
        } catch (Exception e) {
        }

        return DEFAULT_MAXIMUM_LENGTH;
    }

    /**
     * @return the case constraint.
     */
    public String getStringCase() {

        String stringCase = root.getAttributeValue("stringcase");

        if ("upper".equals(stringCase))
            return "upper";
        if ("lower".equals(stringCase))
            return "lower";
        if ("mixed".equals(stringCase))
            return "mixed";

        // An absent or unrecognised case is reported as "mixed".
        return "mixed";
    }

    /**
     * @return the trim whitespace setting.
     */
    public boolean getTrimWhitespace() {

        String trim = root.getAttributeValue("trim");
        // Unlike unique, trim defaults to true when the attribute is absent. Any value other than
        // "true" means false.
        return trim == null ? true : Boolean.valueOf(trim).booleanValue();

    }

    /**
     * Convenience method to return the minimum allowed value of either an integer or float. Type
     * parsing errors are ignored and the method will return the default minimum value in this
     * instance.
     * 
     * @return the minimum value.
     */
    public Number getMinimumValue() {

        try {

            // Long is tried first, so "5" comes back as a Long. "5.0", which initializeForFloat
            // writes for 5, fails Long and is returned as a Double.
            return new Long(root.getAttributeValue("minvalue"));

        } catch (Exception e) {
            try {
                return new Double(root.getAttributeValue("minvalue"));
            } catch (Exception ex) {
                // Absent, "" or non-numeric text gives the default.
                return DEFAULT_MINIMUM_VALUE;
            }

        }

    }

    /**
     * Convenience method to return the maximum allowed value of either an integer or float. Type
     * parsing errors are ignored and the method will return the default maximum value in this
     * instance.
     * 
     * @return the maximum value.
     */
    public Number getMaximumValue() {
        try {
            return new Long(root.getAttributeValue("maxvalue"));
        } catch (Exception e) {
            try {
                return new Double(root.getAttributeValue("maxvalue"));
            } catch (Exception ex) {
                return DEFAULT_MAXIMUM_VALUE;
            }
        }
    }

    /**
     * @return the enumerated values a Scenario parameter can take.
     */
    public String[] getEnumerationValues() {

        // getChild returns only the first "enumeration" element, so any later ones are not read.
        Element e = root.getChild("enumeration");

        if (e != null) {

            // An enumeration element with no enumvalue children yields an empty array, not null.
            // Only a missing enumeration element yields null.
            List<Element> children = e.getChildren("enumvalue");

            if (children != null) {

                String[] values = new String[children.size()];
                int index = 0;

                for (Iterator<Element> iterator = children.iterator(); iterator.hasNext();) {
                    Element enumvalue = iterator.next();
                    values[index] = enumvalue.getAttributeValue("label");
                    index++;
                }

                return values;
            }
        }

        return null;
    }

    /**
     * Used to initialize a constraint model to string type.
     */
    public void initializeForString(boolean unique, String mutability, Integer minLength,
            Integer maxLength, String stringCase, boolean trim) {

        // The shorter overload sets type and the string attributes first. unique and mutability
        // are then added on top.
        initializeForString(minLength, maxLength, stringCase, trim);

        root.setAttribute("unique", unique + "");
        root.setAttribute("mutability", mutability);
    }

    /**
     * Used to initialize a constraint model to string type.
     */
    public void initializeForString(Integer minLength, Integer maxLength, String stringCase,
            boolean trim) {

        root.setAttribute("type", "string");
        // A null length is stored as "", which the getters read back as the default.
        root.setAttribute("minlength", minLength == null ? "" : minLength.toString());
        root.setAttribute("maxlength", maxLength == null ? "" : maxLength.toString());
        root.setAttribute("stringcase", stringCase);
        root.setAttribute("trim", trim + "");
    }

    /**
     * Used to initialize a constraint model to integer type.
     */
    public void initializeForInteger(boolean unique,
                                     String mutability,
                                     Number minValue,
                                     Number maxValue) {
        initializeForInteger(minValue, maxValue);

        root.setAttribute("unique", unique + "");
        root.setAttribute("mutability", mutability);
    }

    /**
     * Used to initialize a constraint model to integer type.
     */
    public void initializeForInteger(Number minValue, Number maxValue) {

        root.setAttribute("type", "integer");
        // longValue drops any fraction, so a minimum of 3.7 is stored as "3".
        root.setAttribute("minvalue", minValue == null ? "" : minValue.longValue() + "");
        root.setAttribute("maxvalue", maxValue == null ? "" : maxValue.longValue() + "");
    }

    /**
     * Used to initialize a constraint model to float type.
     */
    public void initializeForFloat(boolean unique, String mutability, Number minValue, Number maxValue) {
        initializeForFloat(minValue, maxValue);

        root.setAttribute("unique", unique + "");
        root.setAttribute("mutability", mutability);
    }

    /**
     * Used to initialize a constraint model to float type.
     */
    public void initializeForFloat(Number minValue, Number maxValue) {

        root.setAttribute("type", "float");
        // doubleValue always writes a decimal point, so 5 is stored as "5.0" and read back as a
        // Double.
        root.setAttribute("minvalue", minValue == null ? "" : minValue.doubleValue() + "");
        root.setAttribute("maxvalue", maxValue == null ? "" : maxValue.doubleValue() + "");
    }

    /**
     * Used to initialize a constraint model to Enumeration type.
     */
    public void initializeForEnumeration(boolean unique, String mutability, Object[] choices) {
        initializeForEnumeration(choices);

        root.setAttribute("unique", unique + "");
        root.setAttribute("mutability", mutability);
    }

    /**
     * Used to initialize a constraint model to Enumeration type.
     */
    public void initializeForEnumeration(Object[] choices) {

        root.setAttribute("type", "enumeration");

        // A null choices array leaves no enumeration element at all. getEnumerationValues then
        // returns null.
        if (choices != null) {

            Element enumeration = new Element("enumeration");

            for (int i = 0; i < choices.length; i++) {
                Element child = new Element("enumvalue");
                child.setAttribute("label", choices[i] + "");
                enumeration.addContent(child);
            }

            // This appends a new element without removing an existing one, unlike
            // setEnumerationChoices.
            root.addContent(enumeration);
        }
    }

    /**
     * Used to initialize a constraint model to boolean type.
     */
    public void initializeForBoolean(boolean unique, String mutability) {
        initializeForBoolean();

        root.setAttribute("unique", unique + "");
        root.setAttribute("mutability", mutability);
    }

    /**
     * Used to initialize a constraint model to boolean type.
     */
    public void initializeForBoolean() {

        // Only the type is set. Attributes already present from another type stay on the element.
        root.setAttribute("type", "boolean");
    }

    /**
     * @return JDOM element represented by this object
     */
    public Element getJDomElement() {
        return root;
    }

    /**
     * Output the object structure into an XML string
     */
    public String toXMLString() {

        // A new outputter is created on every call, so no formatter state is shared between
        // threads.
        XMLOutputter XML_OUTPUTTER = new XMLOutputter();
        return XML_OUTPUTTER.outputString(root);
    }

    /**
     * Writes normalised values from the getters, not the raw attributes. Defaults appear even when
     * an attribute is absent, and unique and mutability are always written.
     */
    public String toCustomXMLString() {

        StringBuffer buf = new StringBuffer();

        buf.append("<");
        buf.append("validation");
        buf.append(" ");
        buf.append("type");
        buf.append("=\"");
        buf.append(getType());
        buf.append("\" ");

        if (null != getMinimumLength()) {
            buf.append("minlength");
            buf.append("=\"");
            buf.append(getMinimumLength());
            buf.append("\" ");
        }

        if (null != getMaximumLength()) {
            buf.append("maxlength");
            buf.append("=\"");
            buf.append(getMaximumLength());
            buf.append("\" ");
        }

        if (null != getMinimumValue()) {
            buf.append("minvalue");
            buf.append("=\"");
            buf.append(getMinimumValue());
            buf.append("\" ");
        }

        if (null != getMaximumValue()) {
            buf.append("maxvalue");
            buf.append("=\"");
            buf.append(getMaximumValue());
            buf.append("\" ");
        }

        buf.append("unique");
        buf.append("=\"");
        buf.append(getUnique());
        buf.append("\" ");

        buf.append("mutability");
        buf.append("=\"");
        buf.append(getMutability());
        buf.append("\" ");

        // stringcase and trim are written only for the string type, even if the element carries
        // them.
        if ("string".equals(getType())) {

            if (null != getStringCase()) {
                buf.append("stringcase");
                buf.append("=\"");
                buf.append(getStringCase());
                buf.append("\" ");
            }
        }

        if ("string".equals(getType())) {

            buf.append("trim");
            buf.append("=\"");
            buf.append(getTrimWhitespace());
            buf.append("\" ");
        }

        if (!"enumeration".equals(getType())) {
            buf.append("/>");

        } else {

            Object[] enumValues = getEnumerationValues();

            // An enumeration type with no values, or with no enumeration element, is written as a
            // self-closing validation element.
            if (null != enumValues && 0 != enumValues.length) {

                buf.append(">");
                buf.append("<");
                buf.append("enumeration");
                buf.append(">");

                for (int i = 0; i < enumValues.length; i++) {

                    // The cast holds because getEnumerationValues returns a String array.
                    String value = (String) enumValues[i];

                    buf.append("<");
                    buf.append("enumvalue");
                    buf.append(" ");
                    buf.append("label");
                    buf.append("=\"");
                    buf.append(value == null ? value : new XMLOutputter()
                            .escapeAttributeEntities(value));
                    buf.append("\" />");
                }

                buf.append("</");
                buf.append("enumeration");
                buf.append(">");

                buf.append("</");
                buf.append("validation");
                buf.append(">");

            } else {

                buf.append("/>");
            }
        }

        return buf.toString();
    }

    public String toString() {

        return super.toString()
                + ": "
                + getMutability()
                + ","
                + getStringCase()
                + ","
                + getType()
                + ","
                + getMaximumLength()
                + ","
                + getMinimumLength()
                + ","
                + getMaximumValue()
                + ","
                + getMinimumValue()
                + ","
                + getTrimWhitespace()
                + ","
                + getUnique();
    }

    // Mutators
    public void setMaxLengthConstraint(Integer maxLength) {

        // The call is ignored unless the type is "string". A null length is stored as "", which
        // reads back as the default.
        if (getType().equals("string"))
            root.setAttribute("maxlength", maxLength == null ? "" : maxLength.toString());
    }

    public void setMinLengthConstraint(Integer minLength) {

        if (getType().equals("string"))
            root.setAttribute("minlength", minLength == null ? "" : minLength.toString());
    }

    public void setMaxValueConstraint(Number maxValue) {

        // Integer types store a truncated long and float types store a double. Any other type
        // ignores the call.
        if (getType().equals("float"))
            root.setAttribute("maxvalue", maxValue == null ? "" : maxValue.doubleValue() + "");

        else if (getType().equals("integer"))
            root.setAttribute("maxvalue", maxValue == null ? "" : maxValue.longValue() + "");
    }

    public void setMinValueConstraint(Number minValue) {

        if (getType().equals("float"))
            root.setAttribute("minvalue", minValue == null ? "" : minValue.doubleValue() + "");

        else if (getType().equals("integer"))
            root.setAttribute("minvalue", minValue == null ? "" : minValue.longValue() + "");

    }

    public void setUniqueConstraint(boolean unique) {
        root.setAttribute("unique", unique + "");
    }

    /**
     * No check is made here. An unrecognised value is stored but read back as "mutable".
     */
    public void setMutabilityConstraint(String mutability) {
        root.setAttribute("mutability", mutability);
    }

    public void setStringCaseConstraint(String stringCase) {
        // Only "mixed", "lower" and "upper" are stored, and only for string types. Because of the
        // type test, the value is examined only when the type is "string".
        if (getType().equals("string")
                && (stringCase.equals("mixed") || stringCase.equals("lower") || stringCase
                        .equals("upper")))
            root.setAttribute("stringcase", stringCase);
    }

    public void setStringTrimContraint(boolean trim) {
        if (getType().equals("string"))
            root.setAttribute("trim", trim + "");
    }

    public void setEnumerationChoices(Object[] choices) {

        if (getType().equals("enumeration")) {
            // A null choices array leaves any existing enumeration element unchanged.
            if (choices != null) {

                Element enumeration = new Element("enumeration");

                for (int i = 0; i < choices.length; i++) {
                    Element child = new Element("enumvalue");
                    child.setAttribute("label", choices[i] + "");
                    enumeration.addContent(child);
                }

                // The old enumeration element is removed first, so getEnumerationValues, which
                // reads the first one, sees the new choices.
                root.removeChild("enumeration");
                root.addContent(enumeration);
            }
        }
    }
}
