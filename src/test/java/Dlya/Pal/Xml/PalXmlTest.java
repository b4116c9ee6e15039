/*
 * Checks three parts of the XML layer. A ConfigurationInstance written by ConvertToXml and read by
 * ReadXml comes back with every value set, plus defaults for unset task fields. PalXmlReader keeps
 * Depth and ReadElementString gathers nested text, and PalXmlWriter indents, escapes and closes an
 * element with no content as an empty tag. Readers here get false with XML text, where Program
 * passes true with a file path.
 */
package Dlya.Pal.Xml;

import static org.junit.Assert.assertEquals;

import Dlya.ProcessServer.Common.ConfigurationInstance;
import Dlya.ProcessServer.Common.ConfigurationRepetitiveTask;

import org.junit.Test;

public class PalXmlTest
{
	@Test
	public void ConfigurationInstanceComesBackFromItsXml() throws Exception
	{
		ConfigurationInstance instance = new ConfigurationInstance();
		instance.set_Port(9500);
		instance.set_Capabilities("Reports");
		instance.set_MaxThreads(3);
		instance.set_LoadFactor(0.5);
		instance.set_DebugMode(true);
		instance.set_Directory("dir & <more>");
		instance.set_Namespace("app");
		instance.set_ConfigFile("my.config");
		instance.set_ConfigFileUseDefault(false);
		instance.set_PrivatePath("lib");
		instance.set_PrivatePathUseWebConfig(false);
		instance.set_Copies(2);
		ConfigurationRepetitiveTask first = new ConfigurationRepetitiveTask();
		first.set_ObjectName("sleep");
		first.set_Parameters("1");
		first.set_DelayAfterInvoke(7);
		ConfigurationRepetitiveTask second = new ConfigurationRepetitiveTask();
		second.set_Enabled(false);
		second.set_ObjectName("other");
		second.set_ConsecutiveErrors(9);
		instance.set_RepetitiveTasks(new ConfigurationRepetitiveTask[] { first, second });

		PalXmlReader reader = new PalXmlReader(false, instance.ConvertToXml());
		reader.Read();
		// Read and then MoveToContent put the reader on the instance element, where ReadXml
		// begins.
		reader.MoveToContent();
		ConfigurationInstance read = ConfigurationInstance.ReadXml(reader);

		assertEquals(9500, read.get_Port());
		assertEquals("Reports", read.get_Capabilities());
		assertEquals(3, read.get_MaxThreads());
		assertEquals(0.5, read.get_LoadFactor(), 0);
		assertEquals(true, read.get_DebugMode());
		// The ampersand and angle brackets survive the round trip through escaping.
		assertEquals("dir & <more>", read.get_Directory());
		assertEquals("app", read.get_Namespace());
		assertEquals("my.config", read.get_ConfigFile());
		assertEquals(false, read.get_ConfigFileUseDefault());
		assertEquals("lib", read.get_PrivatePath());
		assertEquals(false, read.get_PrivatePathUseWebConfig());
		assertEquals(2, read.get_Copies());
		ConfigurationRepetitiveTask[] tasks = read.get_RepetitiveTasks();
		assertEquals(2, tasks.length);
		// Enabled was never set on the first task and reads back as true.
		assertEquals(true, tasks[0].get_Enabled());
		assertEquals("sleep", tasks[0].get_ObjectName());
		assertEquals("1", tasks[0].get_Parameters());
		assertEquals(7, tasks[0].get_DelayAfterInvoke());
		assertEquals(false, tasks[1].get_Enabled());
		assertEquals("other", tasks[1].get_ObjectName());
		// Unset fields of the second task come back as an empty parameter string and a
		// DelayAfterError of 5.
		assertEquals("", tasks[1].get_Parameters());
		assertEquals(9, tasks[1].get_ConsecutiveErrors());
		assertEquals(5, tasks[1].get_DelayAfterError());

		// Written with no whitespace between the elements, the first task is read too.
		reader = new PalXmlReader(false, "<instance port=\"9501\"><repetitive-tasks><repetitive-task objectName=\"a\"/>"
				+ "<repetitive-task objectName=\"b\"/></repetitive-tasks></instance>");
		reader.Read();
		reader.MoveToContent();
		tasks = ConfigurationInstance.ReadXml(reader).get_RepetitiveTasks();
		assertEquals(2, tasks.length);
		assertEquals("a", tasks[0].get_ObjectName());
	}

	@Test
	public void ReaderTracksDepthAndReadsElementText() throws Exception
	{
		PalXmlReader reader = new PalXmlReader(false, "<?xml version=\"1.0\"?><a><b>x<c>y</c></b><d/></a>");
		reader.Read();
		// MoveToContent skips the XML declaration and lands on the root a at depth 0.
		reader.MoveToContent();
		assertEquals("a", reader.get_Name());
		assertEquals(0, reader.get_Depth());
		reader.Read();
		assertEquals("b", reader.get_Name());
		assertEquals(1, reader.get_Depth());
		// ReadElementString joins the text of b and of its child c, x then y, and leaves the
		// reader on the next sibling d at the same depth.
		assertEquals("xy", reader.ReadElementString());
		assertEquals(PalXmlNodeType.Element, reader.get_NodeType());
		assertEquals("d", reader.get_Name());
		assertEquals(1, reader.get_Depth());
		reader.Close();
	}

	@Test
	public void WriterIndentsEscapesAndWritesEmptyElements() throws Exception
	{
		// Built from an empty string, the writer's output is read back with GetXml after Close.
		PalXmlWriter writer = new PalXmlWriter(false, "");
		writer.set_Indented(true);
		writer.WriteStartElement("r");
		writer.WriteElementString("v", "a<b & \"c\"");
		writer.WriteStartElement("e");
		// The attribute still lands in e's start tag because the writer holds start tags back
		// until content or the end comes.
		writer.WriteAttributeString("k", "1");
		writer.WriteEndElement();
		writer.WriteEndElement();
		writer.Close();
		String nl = System.lineSeparator();
		// Each level indents four spaces, and every element ends its line with the platform line
		// separator; e, having only an attribute, is written as a self-closing tag.
		assertEquals("<r>" + nl + "    <v>a&lt;b &amp; &quot;c&quot;</v>" + nl + "    <e k=\"1\"/>" + nl + "</r>" + nl, writer.GetXml());
	}
}
