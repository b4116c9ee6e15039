/*
 * Builds XML into a file or into memory through XmlWriter, and can indent the output. A start tag
 * is not written at once: WriteStartElement only records a name, and WriteAttributeString collects
 * attributes for it. The header is written when child content, text or the document end follows.
 * If the element ends while its header is still pending, it goes out as one element with empty
 * content. Otherwise the indent level drops and a closing tag is written.
 */
package Dlya.Pal.Xml;

import Dlya.Pal.PalEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class PalXmlWriter
{
    private Writer writer;
    
    private StringWriter stringWriter;
    
    private XmlWriter xmlWriter;
        
    private String elementHeaderName;
    
    /**
     * Attributes for the pending start tag. A repeated name replaces the earlier value.
     */
    private HashMap elementHeaderAttributes;
    
    private boolean indented;
    
    /**
     * Number of open elements whose start tags have been written. Each level indents by four
     * spaces when indenting is on.
     */
    private int indentLevel;
    
    public PalXmlWriter(boolean file, String fileName) throws PalXmlException
    {
        try
        {            
            if ( file )
            {
                // Written in UTF-8, the encoding that the document's declaration names.
                this.writer = new FileWriter(fileName, StandardCharsets.UTF_8, false);
                // GetXml reads only stringWriter, so it has output only in string mode.
                this.stringWriter = null;
            }
            else
            {
                this.stringWriter = new StringWriter();
                this.writer = stringWriter;
            }
            
            this.xmlWriter = new XmlWriter(this.writer);
            this.elementHeaderName = null;
            this.elementHeaderAttributes = new HashMap();
            this.indented = false;
            this.indentLevel = 0;           
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }
    
    public void Close() throws PalXmlException
    {
        try
        {
            // The XmlWriter is closed before the Writer it writes to.
            this.xmlWriter.close();
            this.writer.close();            
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }         
    }
    
    public void WriteStartDocument() throws PalXmlException
    {
        try
        {
            this.xmlWriter.writeStartDocument();
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }        
    }
    
    public void WriteEndDocument() throws PalXmlException
    {
        try
        {
            // Writes a start tag that is still pending. Elements that are still open are not
            // closed here.
            this.WriteCurrentElementHeader();
            this.xmlWriter.flush();
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }
        
    public void WriteStartElement(String name) throws PalXmlException
    {
        // Flushes the previous pending tag first, so the new element becomes its child.
        this.WriteCurrentElementHeader();
        this.elementHeaderName = name;
    }
    
    public void WriteEndElement() throws PalXmlException
    {
        try
        {
            // Example: start "a", start "b", end, end. The second start writes a's tag and raises
            // the level to 1. The first end finds "b" pending and writes it whole at indent 1. The
            // second end drops to level 0 and closes "a".
            if ( this.elementHeaderName != null )
            {
                this.WriteIndetation();
                // A pending element was never opened, so the indent level is left as it is.
                this.xmlWriter.writeElement(this.elementHeaderName, "", this.elementHeaderAttributes);
                this.elementHeaderName = null;
                this.elementHeaderAttributes.clear();
            }
            else
            {
                this.indentLevel--;
                this.WriteIndetation();
                this.xmlWriter.closeElement();
            }
            
            if ( this.indented )
                this.xmlWriter.write(PalEnvironment.get_NewLine());
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }        
    }
    
    public void WriteElementString(String name, String value) throws PalXmlException
    {
        try
        {
            // Any pending parent tag must be written before this child element.
            this.WriteCurrentElementHeader();
            this.WriteIndetation();
            this.xmlWriter.writeElement(name, value);
            if ( this.indented )
                this.xmlWriter.write(PalEnvironment.get_NewLine());
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }        
    }
    
    public void WriteString(String text) throws PalXmlException
    {
        try
        {
            this.WriteCurrentElementHeader();
            // The text goes through XmlWriter.xmlEscape. No indent or line break is added, so the
            // text stays next to its tags.
            this.xmlWriter.write(XmlWriter.xmlEscape(text));
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }
    
    public void WriteAttributeString(String name, String value)
    {
        // Only collected here. Attributes given while no element is pending stay in the map and go
        // to the next element started.
        this.elementHeaderAttributes.put(name, value);
    }
    
    public String GetXml()
    {
        return this.stringWriter.toString();
    }

    /**
     * @return the indented
     */
    public boolean get_Indented()
    {
        return this.indented;
    }

    /**
     * @param value the indented to set
     */
    public void set_Indented(boolean value)
    {
        this.indented = value;
    }
    
    /**
     * Writes the pending start tag and its attributes, then clears both so they are written once.
     * Every later element and end tag depends on the indent level it raises.
     */
    private void WriteCurrentElementHeader() throws PalXmlException
    {
        if ( this.elementHeaderName != null )
        {
            try
            {
                this.WriteIndetation();
                this.xmlWriter.openElement(this.elementHeaderName, this.elementHeaderAttributes);
                this.elementHeaderName = null;
                this.elementHeaderAttributes.clear();

                this.indentLevel++;
                if ( this.indented )
                    this.xmlWriter.write(PalEnvironment.get_NewLine());
            }
            catch ( IOException e )
            {
                throw new PalXmlException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Indents at the current level, four spaces per level, only when set_Indented(true) was
     * called.
     */
    private void WriteIndetation() throws IOException
    {
        if ( this.indented )
        {
            for ( int i = 0; i < this.indentLevel; i++ )
                this.xmlWriter.write("    ");
        }
    }
}
