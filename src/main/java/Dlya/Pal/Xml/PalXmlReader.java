package Dlya.Pal.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PalXmlReader
{
    /**
     * Reader to handle the data source (file or memory)
     */
    private Reader reader;
    
    /**
     * Stream of the file, when the source is a file
     */
    private InputStream stream;
    
    /**
     * XmlPull Xml reader
     */
    private XmlPullParser xmlReader;
    
    /**
     * Whether the read was invoked
     */
    private boolean readInvoked;
    
    /**
     * Depth level
     */
    private int depth;
    
    /**
     * Constructor for Xml reader
     * @param file      Whether the source is a file or a string
     * @param source    Path of the file, or the xml string to parse
     */
    public PalXmlReader(boolean file, String source) throws PalXmlException
    {
        try
        {
            XmlPullParserFactory factory;
            
            factory = XmlPullParserFactory.newInstance(); 
            // Namespace-aware parsing, so element names come back without prefixes.
            factory.setNamespaceAware(true);
            
            this.xmlReader = factory.newPullParser();
            
            this.readInvoked = false;
            
            // The parser now sits at START_DOCUMENT; nothing has been consumed yet. A file is read
            // in the encoding its declaration names, UTF-8 when it names none.
            if ( file )
            {
                this.stream = new FileInputStream(source);
                this.xmlReader.setInput(this.stream, null);
            }
            else
            {
                this.reader = new StringReader(source);
                this.xmlReader.setInput(this.reader);
            }
            
            this.depth = 0;
        }
        catch ( FileNotFoundException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }            
        catch ( XmlPullParserException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }

    /**
     * Advances to the next node in the stream
     * @return Whether the reader could advance to the next node
     */
    public boolean Read() throws PalXmlException
    {
        try
        {
            boolean ret;
            
            // The first Read does not advance. It only exposes the START_DOCUMENT node, so the
            // node type changes from None to Document.
            if ( !this.readInvoked )
            {
                this.readInvoked = true;
                ret = !this.get_EOF();
            }
            else
            {
                if ( this.get_EOF() )
                {
                    ret = false;
                }
                else
                {                
                    // Depth rises when leaving a start tag and falls on arriving at an end tag, so
                    // an end tag reports the same depth as its start. For <a><b/></a>, a is 0, b
                    // is 1, /b is 1 and /a is 0.
                    if ( this.get_NodeType() == PalXmlNodeType.Element )
                        this.depth++;
                    
                    // false once the end of the document is reached.
                    ret = this.xmlReader.next() != XmlPullParser.END_DOCUMENT;
                    
                    if ( this.get_NodeType() == PalXmlNodeType.EndElement )
                        this.depth--;
                }                
            }
            
            return ret;            
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }        
        catch ( XmlPullParserException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }
    
    /**
     * Read all internal text and returns as a string.
     * @return Element text
     */
    public String ReadElementString() throws PalXmlException
    {
        // Steps past the start tag, so the local depth counts only nested elements.
        if ( this.get_NodeType() == PalXmlNodeType.Element )
            this.Read();
        
        // An element with no text yields an empty string.
        String ret = "";
        int depth = 0;
        boolean endOfRead;
        
        endOfRead = this.get_EOF();        
        while ( !endOfRead )
        {            
            // Text of nested elements is concatenated. Node kinds other than Text add nothing.
            switch ( this.get_NodeType() )
            {
                case PalXmlNodeType.Element:
                    depth++;
                    break;
                    
                case PalXmlNodeType.EndElement:
                    if ( depth > 0 )
                    {
                        depth--;
                    }
                    else
                    {
                        // Leaves the reader on the node after the closing tag.
                        this.Read();
                        endOfRead = true;
                    }
                    break;
                    
                case PalXmlNodeType.Text:
                    ret += this.xmlReader.getText();
                    break;
            }
            
            if ( !endOfRead )
                endOfRead = !this.Read();
        }
        
        return ret;
    }
    
    /**
     * Close file reader handle
     */
    public void Close() throws PalXmlException
    {
        try
        {
            // Closes the underlying reader, or the file's stream in file mode.
            if ( this.stream != null )
                this.stream.close();
            else
                this.reader.close();
        }
        catch ( IOException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }

    /**
     * Move to a node with content  
     */
    public void MoveToContent() throws PalXmlException
    {
        int nodeType;
        boolean endOfMove;
        
        endOfMove = this.get_EOF();
        
        while ( !endOfMove )
        {
            nodeType = this.get_NodeType();
            // Stops on the first content node. If the current node already qualifies, nothing is
            // read.
            endOfMove = nodeType == PalXmlNodeType.CDATA
                || nodeType == PalXmlNodeType.Text
                || nodeType == PalXmlNodeType.Element
                || nodeType == PalXmlNodeType.EndElement
                || nodeType == PalXmlNodeType.EntityReference;
            
            if ( !endOfMove )
                endOfMove = !this.Read();
        }
    }

    /**
     * Returns an attribute of current node
     * @param name  Name of the element's attribute
     * @return Value of attribute
     */
    public String GetAttribute(String name)
    {
        // Null when the attribute is absent.
        return this.xmlReader.getAttributeValue(null, name);
    }
    
    /**
     * @return the nodeType
     */
    public final int get_NodeType() throws PalXmlException
    {
        if ( !this.readInvoked )
        {
            // Reports None until the first Read.
            return PalXmlNodeType.None;
        }
        else
        {
            try
            {
                switch ( this.xmlReader.getEventType() )
                {
                    case XmlPullParser.CDSECT:
                        return PalXmlNodeType.CDATA;
                    
                    case XmlPullParser.COMMENT:
                        return PalXmlNodeType.Comment;
                        
                    case XmlPullParser.DOCDECL:
                        return PalXmlNodeType.DocumentType;

                    case XmlPullParser.END_DOCUMENT:
                        return PalXmlNodeType.EndDocument;

                    case XmlPullParser.END_TAG:
                        return PalXmlNodeType.EndElement;

                    case XmlPullParser.ENTITY_REF:
                        return PalXmlNodeType.EntityReference;

                    case XmlPullParser.IGNORABLE_WHITESPACE:
                        return PalXmlNodeType.Whitespace;

                    case XmlPullParser.PROCESSING_INSTRUCTION:
                        return PalXmlNodeType.ProcessingInstruction;

                    case XmlPullParser.START_DOCUMENT:
                        return PalXmlNodeType.Document;
                        
                    case XmlPullParser.START_TAG:
                        return PalXmlNodeType.Element;
                        
                    case XmlPullParser.TEXT:
                        return PalXmlNodeType.Text;
                        
                    default:
                        // Any other parser event is reported as an unchecked error.
                        throw new RuntimeException("Unknown node type");
                }
            }
            catch ( XmlPullParserException e )
            {
                throw new PalXmlException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Obtains the name of the current Xml element
     * @return the name to obtain
     */
    public final String get_Name()
    {
        return this.xmlReader.getName();
    }

    /**
     * @return the depth
     */
    public final int get_Depth()
    {
        // Depth as maintained by Read, not recomputed.
        return this.depth;
    }
    
    /**
     * @return whether the end of the Xml document was reached
     */
    public final boolean get_EOF() throws PalXmlException
    {
        try
        {
            if ( this.xmlReader.getEventType() == XmlPullParser.END_DOCUMENT )
                return true;
            else
                return false;
        }
        catch ( XmlPullParserException e )
        {
            throw new PalXmlException(e.getMessage(), e);
        }
    }
}
