/*
 * Holds the settings of one repetitive task as plain fields with getters and setters and no
 * validation. ConfigurationInstance fills it from the attributes of a repetitive-task element and
 * writes back only the values that differ from these initial values.
 */
package Dlya.ProcessServer.Common;

public class ConfigurationRepetitiveTask
{
	private boolean m_enabled                          = true;
	private String m_objectName                        = "";
	private String m_parameters                        = "";
	/**
	 * These defaults (10, 5, 5, 3) are repeated as literals in ConfigurationInstance.WriteXml,
	 * which omits an attribute equal to them; if they are changed in only one place, a value can
	 * come back different after a write and read.
	 */
	private int m_delayAfterInvoke                     = 10;
	private int m_delayAfterError                      = 5;
	private int m_delayAfterConsecutiveErrors          = 5;
	private int m_consecutiveErrors                    = 3;
		
	public final boolean get_Enabled()
	{
		return m_enabled;
	}
	
	public final void set_Enabled(boolean value)
	{
		m_enabled = value;
	}

	public final String get_ObjectName()
	{
		return m_objectName;
	}
	
	public final void set_ObjectName(String value)
	{
		m_objectName = value;
	}

	public final String get_Parameters()
	{
		return m_parameters;
	}
	
	public final void set_Parameters(String value)
	{
		m_parameters = value;
	}

	public final int get_DelayAfterInvoke()
	{
		return m_delayAfterInvoke;
	}
	
	public final void set_DelayAfterInvoke(int value)
	{
		m_delayAfterInvoke = value;
	}

	public final int get_DelayAfterError()
	{
		return m_delayAfterError;
	}
	
	public final void set_DelayAfterError(int value)
	{
		m_delayAfterError = value;
	}

	public final int get_DelayAfterConsecutiveErrors()
	{
		return m_delayAfterConsecutiveErrors;
	}
	
	public final void set_DelayAfterConsecutiveErrors(int value)
	{
		m_delayAfterConsecutiveErrors = value;
	}

	public final int get_ConsecutiveErrors()
	{
		return m_consecutiveErrors;
	}
	
	public final void set_ConsecutiveErrors(int value)
	{
		m_consecutiveErrors = value;
	}
}
