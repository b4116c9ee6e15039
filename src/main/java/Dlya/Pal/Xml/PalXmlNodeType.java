/*
 * Integer codes for XML node kinds. PalXmlReader maps pull-parser events onto them, and reports
 * None before its first Read.
 */
package Dlya.Pal.Xml;

public class PalXmlNodeType
{
    public static final int CDATA = 1;
    public static final int Comment = 2;
    public static final int Document = 3;
    public static final int EndDocument = 4;
    public static final int DocumentType = 5;
    public static final int Element = 6;
    public static final int EndElement = 7;
    public static final int EntityReference = 8;
    public static final int None = 9;
    public static final int ProcessingInstruction = 10;
    public static final int Text = 11;
    public static final int Whitespace = 12;
}
