/*
 * Writes XML text straight to a wrapped Writer, with nothing buffered in between. openElement
 * writes a start tag and pushes its name, and closeElement pops that name to write the matching
 * end tag, so closes must come in reverse order of opens. writeElement writes a whole element in
 * one call and leaves the stack alone. Element text and attribute values pass through xmlEscape;
 * element names, attribute names and text given to write go out as they are.
 */
package Dlya.Pal.Xml;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Writes XML text as it is told, with no indentation of its own; PalXmlWriter holds start tags
 * back and does the indentation.
 */
public class XmlWriter
{
    private Writer writer;

    /**
     * Names of the elements opened by openElement and not closed yet, innermost on top.
     */
    private Stack openElements;

    public XmlWriter(Writer writer)
    {
        this.writer = writer;
        this.openElements = new Stack();
    }

    public void writeStartDocument() throws IOException
    {
        this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public void openElement(String name, HashMap attributes) throws IOException
    {
        this.writeTag(name, attributes);
        this.writer.write(">");
        this.openElements.push(name);
    }

    public void closeElement() throws IOException
    {
        // With no element open, Stack.pop throws EmptyStackException and nothing is written.
        this.writer.write("</" + this.openElements.pop() + ">");
    }

    public void writeElement(String name, String value) throws IOException
    {
        this.writeElement(name, value, null);
    }

    /**
     * An empty or null value gives an empty element.
     */
    public void writeElement(String name, String value, HashMap attributes) throws IOException
    {
        this.writeTag(name, attributes);
        if ( value == null || value.length() == 0 )
            this.writer.write("/>");
        else
            this.writer.write(">" + xmlEscape(value) + "</" + name + ">");
    }

    public void write(String text) throws IOException
    {
        this.writer.write(text);
    }

    /**
     * Replaces each of the five XML special characters by its entity and copies every other
     * character, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null text throws
     * NullPointerException.
     */
    public static String xmlEscape(String text)
    {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt(i);
            switch ( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public void flush() throws IOException
    {
        this.writer.flush();
    }

    public void close() throws IOException
    {
        this.writer.close();
    }

    /**
     * Leaves the start tag open, and the caller adds ">" or "/>". Attributes come in the HashMap's
     * iteration order, not the order they were put in, and each value must be a non-null String.
     */
    private void writeTag(String name, HashMap attributes) throws IOException
    {
        this.writer.write("<" + name);
        if ( attributes != null )
        {
            Iterator it = attributes.entrySet().iterator();
            while ( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                this.writer.write(" " + entry.getKey() + "=\"" + xmlEscape((String)entry.getValue()) + "\"");
            }
        }
    }
}
