// Stand-in for the knowledge-base program that starts a task: it runs the application's program
// app.<program name in lower case>.
package app;

import com.genexus.GXProcedure;

import java.lang.reflect.InvocationTargetException;

public class afrstatsk extends GXProcedure
{
	public afrstatsk(int remoteHandle)
	{
		super(remoteHandle);
	}

	/**
	 * errorText[0] is "" when the program returns; what the program throws is thrown on.
	 */
	public void execute(String userName, String workstation, int processId, int taskId, String programName,
			String[] arguments, byte outputFile, String[] errorText) throws Exception
	{
		Class program;
		try
		{
			program = Class.forName("app." + programName.toLowerCase());
		}
		catch (ClassNotFoundException e)
		{
			errorText[0] = "Program '" + programName + "' not found.";
			return;
		}
		Object instance = program.getConstructor(new Class[] { int.class }).newInstance(new Object[] { new Integer(-1) });
		try
		{
			program.getMethod("execute", new Class[] { String[].class }).invoke(instance, new Object[] { arguments });
		}
		catch (InvocationTargetException e)
		{
			if (e.getTargetException() instanceof Exception)
				throw (Exception)e.getTargetException();
			throw e;
		}
		errorText[0] = "";
	}
}
