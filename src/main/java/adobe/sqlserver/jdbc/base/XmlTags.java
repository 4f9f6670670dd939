/*
 * Holds the XML version string and the tag names for table, row and column elements and their
 * attributes, as package-visible, non-final static strings.
 */
package adobe.sqlserver.jdbc.base;

/**
* XmlTags contains the XML names used by the driver.
*/
class XmlTags {
    /**
     * A version value, not a tag name like the fields below.
     */
    static String version = "1.0";      // XML version
    static String tableTag = "table";
    static String codepageTag = "codepage";
    static String externalFileCodepageTag = "externalfilecodepage";
    static String sourceCodepageTag = "sourcecodepage";
    static String rowTag = "row";
    static String columnTag = "column";
    static String datatypeTag = "datatype";
    static String lengthTag = "length";
    static String precisionTag = "precision";
    static String scaleTag = "scale";
    static String nullableTag = "nullable";
    static String ordinalTag = "ordinal";
}
