/*
 * Holds the settings of one process server instance and converts them to and from an XML instance
 * element. ReadXml starts from a reader already positioned on that element and copies each
 * attribute that is present into a new object through its setters. It then walks the child nodes
 * by depth, turning each repetitive-task element into a ConfigurationRepetitiveTask. WriteXml does
 * the reverse: it always writes port and directory, but writes the other attributes only when they
 * differ from the Default constants, so ReadXml restores the omitted ones from the field
 * initializers. ConvertToXml wraps WriteXml to produce an indented string.
 */
package Dlya.ProcessServer.Common;

import Dlya.Pal.InvariantFormater;
import Dlya.Pal.InvariantParser;
import Dlya.Pal.Xml.PalXmlException;
import Dlya.Pal.Xml.PalXmlNodeType;
import Dlya.Pal.Xml.PalXmlReader;
import Dlya.Pal.Xml.PalXmlWriter;

import java.util.Vector;

public class ConfigurationInstance
{
	/**
	 * Each Default constant serves two purposes: it initializes the matching field, and WriteXml
	 * omits the attribute when the field still equals it. Changing a constant therefore also
	 * changes what an omitted attribute means when the XML is read back.
	 */
	public static final String DefaultConfigFile                         = "web.config";
	private static final boolean DefaultConfigFileUseDefault             = true;
	private static final String DefaultPrivatePath                       = "";
	private static final boolean DefaultPrivatePathUseWebConfig          = true;
	private static final String DefaultCapabilities                      = "Default";
	private static final String DefaultGxNamespace                       = "GeneXus.Programs";
	/**
	 * DefaultLoadFactor is an int but is assigned to and compared with the double m_loadFactor;
	 * Java widens it, so a load factor of exactly 1.0 counts as the default and is not written.
	 */
	private static final int DefaultLoadFactor                           = 1;
	private static final int DefaultCopies                               = 1;
	private static final boolean DefaultDebugMode                        = false;
	private static final int DefaultMaxThreads                           = 5;

	/**
	 * m_directory has no Default constant, and WriteXml writes it even when it is empty, so an
	 * instance with no directory is written as directory="" and reads back unchanged.
	 */
	private String m_directory                                           = "";
	private String m_gxNamespace                                         = DefaultGxNamespace;
	private String m_configFile                                          = DefaultConfigFile;
	private boolean m_configFileUseDefault                               = DefaultConfigFileUseDefault;
	private String m_privatePath                                         = DefaultPrivatePath;
	private boolean m_privatePathUseWebConfig                            = DefaultPrivatePathUseWebConfig;
	private String m_capabilities                                        = DefaultCapabilities;
	private double m_loadFactor                                          = DefaultLoadFactor;
	private boolean m_debugMode                                          = DefaultDebugMode;
	private int m_copies                                                 = DefaultCopies;
	private int m_maxThreads                                             = DefaultMaxThreads;
	/**
	 * The 9000 default has no constant, and WriteXml always writes the port, so an instance read
	 * back keeps its port even if this literal changes.
	 */
	private int m_port                                                   = 9000;
	/**
	 * Stays null until ReadXml meets a repetitive-tasks element or set_RepetitiveTasks is called;
	 * WriteXml treats null and an empty array alike and writes nothing, so an empty array comes
	 * back as null after a round trip.
	 */
	private ConfigurationRepetitiveTask[] m_repetitiveTasks              = null;

	public ConfigurationInstance()
	{
	}
		
	/**
	 * Serializes only this object's instance element; WriteXml does the formatting, and this
	 * method owns the writer, turning on indentation before anything is written and closing it
	 * before reading the text back.
	 */
	public String ConvertToXml() throws PalXmlException
	{
		PalXmlWriter xmlWriter = new PalXmlWriter(false, "");
		xmlWriter.set_Indented(true);
		WriteXml(xmlWriter, this);
		xmlWriter.Close();
		return xmlWriter.GetXml();
	}

	/**
	 * Precondition: the reader must sit on an element named instance; otherwise the reader is not
	 * moved and a default instance is returned. Attributes are looked up by name, so their order
	 * does not matter, and any missing attribute keeps its field default.
	 */
	public static ConfigurationInstance ReadXml(PalXmlReader xmlReader) throws PalXmlException
	{
		String s;
		boolean eofReached = false;
		ConfigurationInstance instance = new ConfigurationInstance();
		if (xmlReader.get_NodeType() == PalXmlNodeType.Element && xmlReader.get_Name().equals("instance"))
		{
			s = xmlReader.GetAttribute("port");
			if (s != null)
			{
				instance.set_Port(InvariantParser.ParseInt(s));
			}
			s = xmlReader.GetAttribute("capabilities");
			if (s != null)
			{
				instance.set_Capabilities(s);
			}
			s = xmlReader.GetAttribute("maxThreads");
			if (s != null)
			{
				instance.set_MaxThreads(InvariantParser.ParseInt(s));
			}
			s = xmlReader.GetAttribute("loadFactor");
			if (s != null)
			{
				instance.set_LoadFactor(InvariantParser.ParseDouble(s));
			}
			s = xmlReader.GetAttribute("debug");
			if (s != null)
			{
				instance.set_DebugMode(InvariantParser.ParseBool(s));
			}
			s = xmlReader.GetAttribute("directory");
			if (s != null)
			{
				instance.set_Directory(s);
			}
			s = xmlReader.GetAttribute("namespace");
			if (s != null)
			{
				instance.set_Namespace(s);
			}
			s = xmlReader.GetAttribute("configFile");
			if (s != null)
			{
				instance.set_ConfigFile(s);
			}
			s = xmlReader.GetAttribute("configFileUseDefault");
			if (s != null)
			{
				instance.set_ConfigFileUseDefault(InvariantParser.ParseBool(s));
			}
			s = xmlReader.GetAttribute("privatePath");
			if (s != null)
			{
				instance.set_PrivatePath(s);
			}
			s = xmlReader.GetAttribute("privatePathUseWebConfig");
			if (s != null)
			{
				instance.set_PrivatePathUseWebConfig(InvariantParser.ParseBool(s));
			}
			s = xmlReader.GetAttribute("copies");
			if (s != null)
			{
				instance.set_Copies(InvariantParser.ParseInt(s));
			}
			// The outer loop runs only while the reader is strictly deeper than this level, that
			// is, inside the instance element; e.g. with instance at depth 0, any child at depth 1
			// or deeper keeps it going.
			int instanceDepth = xmlReader.get_Depth();
			xmlReader.Read(); // Read beyond main configuration element
			while (!eofReached && !xmlReader.get_EOF() && xmlReader.get_Depth() > instanceDepth)
			{
				boolean readNext;
				// An element named repetitive-tasks is recognized at any depth inside instance;
				// any other element or node just advances the reader one node through the readNext
				// path below.
				if (xmlReader.get_NodeType() == PalXmlNodeType.Element)
				{
					// readNext stays false on this path because the inner loop has already moved
					// the reader past the content it handled, and reading again would skip a node.
					readNext = false;
					String elementName = xmlReader.get_Name();
					if (elementName.equals("repetitive-tasks"))
					{
						Vector repetitiveTasks;
						repetitiveTasks = new Vector();
						// If this Read returns false, eofReached skips the inner loop and ends the
						// outer one, and the instance gets an empty task array.
						if (!xmlReader.Read()) // Read beyond 'repetitive-tasks' element
						{
							eofReached = true;
						}
						// The condition is depth at least one below instance, not below
						// repetitive-tasks, so this loop consumes all the remaining content of the
						// instance element and collects a repetitive-task element wherever it
						// appears there. It stops on the first node no deeper than instance, after
						// which the outer loop's depth test also ends.
						while (!eofReached && !xmlReader.get_EOF() && xmlReader.get_Depth() >= instanceDepth + 1)
						{
							if (xmlReader.get_NodeType() == PalXmlNodeType.Element)
							{
								if (xmlReader.get_Name().equals("repetitive-task"))
								{
									ConfigurationRepetitiveTask repetitiveTask = new ConfigurationRepetitiveTask();
									s = xmlReader.GetAttribute("enabled");
									if (s != null)
									{
										repetitiveTask.set_Enabled(InvariantParser.ParseBool(s));
									}
									s = xmlReader.GetAttribute("objectName");
									if (s != null)
									{
										repetitiveTask.set_ObjectName(s);
									}
									s = xmlReader.GetAttribute("parameters");
									if (s != null)
									{
										repetitiveTask.set_Parameters(s);
									}
									s = xmlReader.GetAttribute("delayAfterInvoke");
									if (s != null)
									{
										repetitiveTask.set_DelayAfterInvoke(InvariantParser.ParseInt(s));
									}
									s = xmlReader.GetAttribute("delayAfterError");
									if (s != null)
									{
										repetitiveTask.set_DelayAfterError(InvariantParser.ParseInt(s));
									}
									s = xmlReader.GetAttribute("delayAfterConsecutiveErrors");
									if (s != null)
									{
										repetitiveTask.set_DelayAfterConsecutiveErrors(InvariantParser.ParseInt(s));
									}
									s = xmlReader.GetAttribute("consecutiveErrors");
									if (s != null)
									{
										repetitiveTask.set_ConsecutiveErrors(InvariantParser.ParseInt(s));
									}
									repetitiveTasks.addElement(repetitiveTask);
								}
							}
							// Every node, including end elements, text and unrecognized elements,
							// advances the reader once here; the return value is not checked, and
							// the loop relies on get_EOF to stop at the end of input.
							xmlReader.Read();
						}
						// Copies the untyped Vector into a typed array in document order; a
						// repetitive-tasks element with no task children yields a zero-length
						// array, not null.
						ConfigurationRepetitiveTask[] repetitiveTasksArray = new ConfigurationRepetitiveTask[repetitiveTasks.size()];
						for (int i = 0; i < repetitiveTasks.size(); i++)
						{
							repetitiveTasksArray[i] = (ConfigurationRepetitiveTask) repetitiveTasks.elementAt(i);
						}
						instance.set_RepetitiveTasks(repetitiveTasksArray);
					}
					else
					{
						readNext = true;
					}
				}
				else
				{
					readNext = true;
				}
				if (readNext)
				{
					if (!xmlReader.Read())
					{
						eofReached = true;
					}
				}
			}
			// After this while, we are at the element after the end element (because the Depth decreases and reaches outside the element).
		}
		return instance;
	}

	/**
	 * Writes one instance element with attributes in a fixed order. It reads the fields directly,
	 * and calls equals on the string fields and on each task's objectName and parameters, so none
	 * of these may be null when it is called.
	 */
	public static void WriteXml(PalXmlWriter xmlWriter, ConfigurationInstance instance) throws PalXmlException
	{
		xmlWriter.WriteStartElement("instance");
		xmlWriter.WriteAttributeString("port", InvariantFormater.ToString(instance.m_port));
		if (!instance.m_capabilities.equals(DefaultCapabilities))
		{
			xmlWriter.WriteAttributeString("capabilities", instance.m_capabilities);
		}
		if (instance.m_maxThreads != DefaultMaxThreads)
		{
			xmlWriter.WriteAttributeString("maxThreads", InvariantFormater.ToString(instance.m_maxThreads));
		}
		// This is an exact double comparison: 1.0 is omitted, while any other value, even
		// 1.0000001, is written through InvariantFormater.
		if (instance.m_loadFactor != DefaultLoadFactor)
		{
			xmlWriter.WriteAttributeString("loadFactor", InvariantFormater.ToString(instance.m_loadFactor));
		}
		if (instance.m_debugMode != DefaultDebugMode)
		{
			xmlWriter.WriteAttributeString("debug", InvariantFormater.ToString(instance.m_debugMode));
		}
		xmlWriter.WriteAttributeString("directory", instance.m_directory);
		if (!instance.m_gxNamespace.equals(DefaultGxNamespace))
		{
			xmlWriter.WriteAttributeString("namespace", instance.m_gxNamespace);
		}
		if (!instance.m_configFile.equals(DefaultConfigFile))
		{
			xmlWriter.WriteAttributeString("configFile", instance.m_configFile);
		}
		if (instance.m_configFileUseDefault != DefaultConfigFileUseDefault)
		{
			xmlWriter.WriteAttributeString("configFileUseDefault", InvariantFormater.ToString(instance.m_configFileUseDefault));
		}
		if (!instance.m_privatePath.equals(DefaultPrivatePath))
		{
			xmlWriter.WriteAttributeString("privatePath", instance.m_privatePath);
		}
		if (instance.m_privatePathUseWebConfig != DefaultPrivatePathUseWebConfig)
		{
			xmlWriter.WriteAttributeString("privatePathUseWebConfig", InvariantFormater.ToString(instance.m_privatePathUseWebConfig));
		}
		if (instance.m_copies != DefaultCopies)
		{
			xmlWriter.WriteAttributeString("copies", InvariantFormater.ToString(instance.m_copies));
		}
		// A null or empty array writes no repetitive-tasks element at all.
		if (instance.m_repetitiveTasks != null && instance.m_repetitiveTasks.length > 0)
		{
			xmlWriter.WriteStartElement("repetitive-tasks");
			for (int i = 0; i < instance.m_repetitiveTasks.length; i++)
			{
				ConfigurationRepetitiveTask repetitiveTask = instance.m_repetitiveTasks[i];
				xmlWriter.WriteStartElement("repetitive-task");
				// Each task attribute is written only when it differs from the
				// ConfigurationRepetitiveTask field defaults, which are repeated here as literals
				// (enabled true, empty strings, 10, 5, 5, 3). For example, a default task changed
				// only to consecutiveErrors 4 writes just consecutiveErrors="4".
				if (!repetitiveTask.get_Enabled())
				{
					xmlWriter.WriteAttributeString("enabled", InvariantFormater.ToString(repetitiveTask.get_Enabled()));
				}
				if (!repetitiveTask.get_ObjectName().equals(""))
				{
					xmlWriter.WriteAttributeString("objectName", repetitiveTask.get_ObjectName());
				}
				if (!repetitiveTask.get_Parameters().equals(""))
				{
					xmlWriter.WriteAttributeString("parameters", repetitiveTask.get_Parameters());
				}
				if (repetitiveTask.get_DelayAfterInvoke() != 10)
				{
					xmlWriter.WriteAttributeString("delayAfterInvoke", InvariantFormater.ToString(repetitiveTask.get_DelayAfterInvoke()));
				}
				if (repetitiveTask.get_DelayAfterError() != 5)
				{
					xmlWriter.WriteAttributeString("delayAfterError", InvariantFormater.ToString(repetitiveTask.get_DelayAfterError()));
				}
				if (repetitiveTask.get_DelayAfterConsecutiveErrors() != 5)
				{
					xmlWriter.WriteAttributeString("delayAfterConsecutiveErrors", InvariantFormater.ToString(repetitiveTask.get_DelayAfterConsecutiveErrors()));
				}
				if (repetitiveTask.get_ConsecutiveErrors() != 3)
				{
					xmlWriter.WriteAttributeString("consecutiveErrors", InvariantFormater.ToString(repetitiveTask.get_ConsecutiveErrors()));
				}
				// The end elements close repetitive-task, then repetitive-tasks, then instance,
				// giving the nesting whose depths ReadXml walks.
				xmlWriter.WriteEndElement();
			}
			xmlWriter.WriteEndElement();
		}
		xmlWriter.WriteEndElement();
	}
	
	/**
	 * The accessors store and return values as given, with no range or null checks; ReadXml fills
	 * the object through these setters.
	 */
	public final int get_Port()
	{
		return m_port;
	}
	
	public final void set_Port(int value)
	{
		m_port = value;
	}

	public final String get_Capabilities()
	{
		return m_capabilities;
	}
	
	public final void set_Capabilities(String value)
	{
		m_capabilities = value;
	}

	public final int get_MaxThreads()
	{
		return m_maxThreads;
	}
	
	public final void set_MaxThreads(int value)
	{
		m_maxThreads = value;
	}

	public final double get_LoadFactor()
	{
		return m_loadFactor;
	}
	
	public final void set_LoadFactor(double value)
	{
		m_loadFactor = value;
	}

	public final boolean get_DebugMode()
	{
		return m_debugMode;
	}
	
	public final void set_DebugMode(boolean value)
	{
		m_debugMode = value;
	}

	public final String get_Directory()
	{
		return m_directory;
	}
	
	public final void set_Directory(String value)
	{
		m_directory = value;
	}

	public final String get_Namespace()
	{
		return m_gxNamespace;
	}
	
	public final void set_Namespace(String value)
	{
		m_gxNamespace = value;
	}

	public final String get_PrivatePath()
	{
		return m_privatePath;
	}
	
	public final void set_PrivatePath(String value)
	{
		m_privatePath = value;
	}

	public final boolean get_PrivatePathUseWebConfig()
	{
		return m_privatePathUseWebConfig;
	}
	
	public final void set_PrivatePathUseWebConfig(boolean value)
	{
		m_privatePathUseWebConfig = value;
	}

	public final boolean get_ConfigFileUseDefault()
	{
		return m_configFileUseDefault;
	}
	
	public final void set_ConfigFileUseDefault(boolean value)
	{
		m_configFileUseDefault = value;
	}

	public final String get_ConfigFile()
	{
		return m_configFile;
	}
	
	public final void set_ConfigFile(String value)
	{
		m_configFile = value;
	}

	public final int get_Copies()
	{
		return m_copies;
	}
	
	public final void set_Copies(int value)
	{
		m_copies = value;
	}

	/**
	 * Returns the stored array itself, so changes to its elements affect this instance and the
	 * next WriteXml.
	 */
	public final ConfigurationRepetitiveTask[] get_RepetitiveTasks()
	{
		return m_repetitiveTasks;
	}
	
	public final void set_RepetitiveTasks(ConfigurationRepetitiveTask[] value)
	{
		m_repetitiveTasks = value;
	}
}
