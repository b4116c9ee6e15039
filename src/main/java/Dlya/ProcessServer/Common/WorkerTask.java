/*
 * Holds one unit of work for a worker: who asked for it and from which workstation, its process
 * and task numbers, the capability it needs, the program to run with its arguments, and whether it
 * produces an output file. Fields are set only in the constructor and read through getters.
 * GetInvocationString is static and builds a readable one-line call description from the same
 * values, with no instance needed.
 */
package Dlya.ProcessServer.Common;

public class WorkerTask
	{
	private String userName;
	private String workstation;
	private String capability;

	private int processId;
	private int taskId;
	private String programName;
	private String[] arguments;
	private boolean outputFile;

	public WorkerTask(String userName, String workstation, int processId,
		int taskId, String capability, String programName, String[] arguments,
		boolean outputFile)
		{
		this.userName = userName;
		this.workstation = workstation;

		this.processId = processId;
		this.taskId = taskId;
		this.capability = capability;
		this.programName = programName;
		this.arguments = arguments;
		this.outputFile = outputFile;
		}

	/**
	 * Example: programName "run", arguments {" a ", null, "b", ""}, taskId 5, processId 2, user
	 * "u" gives count 3 and "run(a, , b), process 2, task 5, user u". The trailing check compares
	 * with "" before trimming, so a last argument of only spaces is kept and shown empty.
	 */
	public static String GetInvocationString(int processId, int taskId,
		String userName, String programName, String[] arguments)
		{
		int count;

		// Trailing null or empty arguments are left out
		if (arguments != null)
			{
			for (count = arguments.length; count > 0 &&
				(arguments[count - 1] == null || arguments[count - 1].equals(""));
				 --count)
				;
			}
		else
			count = 0;

		String s;

		if (programName == null)
			s = "Unknown";
		else
			{
			s = programName + "(";

			// Only the counted prefix is joined, and each entry is trimmed; an empty or null entry
			// before the last kept one still appears, a null as an empty one.
			if (count > 0)
				{
				s = s + (arguments[0] == null ? "" : arguments[0].trim());

				for (int i = 1; i < count; ++i)
					s = s + ", " + (arguments[i] == null ? "" : arguments[i].trim());
				}

			s = s + ")";
			}

		// A taskId of 0 drops the process, task and user suffix, even when the name is "Unknown".
		if (taskId != 0)
			s = s + ", process " + processId + ", task " + taskId + ", user " + userName;

		return s;
		}

	public final int get_ProcessId()
		{
		return this.processId;
		}

	public final String get_UserName()
		{
		return this.userName;
		}

	public final String get_Workstation()
		{
		return this.workstation;
		}

	public final int get_TaskId()
		{
		return this.taskId;
		}

	public final String get_ProgramName()
		{
		return this.programName;
		}

	public final String[] get_Arguments()
		{
		return this.arguments;
		}

	public final boolean get_OutputFile()
		{
		return this.outputFile;
		}

	public final String get_Capability()
		{
		return this.capability;
		}
	}
