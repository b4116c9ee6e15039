/*
 * Exposes a set of program classes, loaded by name, as typed methods for registering a worker and
 * its load, dequeuing and starting tasks, and saving task state and progress. LoadReferences
 * builds the GenexusInvoker from the domain given to SetDomain, so SetDomain comes first; it then
 * resolves each program class and two Application methods, prepares the environment and sets
 * loaded. Each program-calling method refuses to run until loaded. It packs its inputs into an
 * Object[] in the order the program expects, with numbers and flags wrapped by the invoker and
 * output slots created empty, then invokes the program and reads results back from those slots by
 * index. Any failure in that step leaves as an exception from PalDomain.GetCrossDomainException.
 */
package Dlya.ProcessServer.Worker.Intercom;

import Dlya.Pal.GenexusInvoker;
import Dlya.Pal.InvariantFormater;
import Dlya.Pal.PalEnvironment;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;
import Dlya.Pal.Remoting.PalRemoteObject;
import Dlya.ProcessServer.Common.IKnowledgeBaseFacade;
import Dlya.ProcessServer.Common.NotLoadedException;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RegisterWaitProcessResult;
import Dlya.ProcessServer.Common.WorkerTask;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

public class KnowledgeBaseFacade
	extends PalRemoteObject
	implements IKnowledgeBaseFacade
	{
	private static final long serialVersionUID = 0L;
	/**
	 * Set only at the end of LoadReferences, after every lookup has succeeded; a failed load
	 * leaves it false, so LoadReferences can run again and the operations keep throwing
	 * NotLoadedException.
	 */
	private boolean loaded = false;

	private PalDomain domain;
	private GenexusInvoker gxInvoker;

	/**
	 * Program classes resolved once by LoadReferences; each operation hands one of them to the
	 * invoker.
	 */
	private Class unregisterType;
	private Class invokerType;
	private Class saveTaskStateType;
	private Class saveTaskDataType;
	private Class registerWaitType;
	private Class updateLoadIndicatorType;
	private Class dequeueTaskType;
	private Class getQueuedTaskCountType;
	private Class updateWaitServicePortType;
	private Class beginNewRepetitiveTaskType;
	private Class checkWaitProcessType;

	/**
	 * Handles to static methods of com.genexus.Application, called with a null target by the two
	 * thread methods at the end.
	 */
	private Class gxApplicationType;
	private Method addInterruptedThread;
	private Method removeInterruptedThread;

	public KnowledgeBaseFacade()
		throws RemoteException
		{
		}

	public void SetDomain(PalDomain domain)
		{
		this.domain = domain;
		}

	/**
	 * Does nothing once loaded, so later calls keep the first invoker and classes. A missing
	 * program class raises ProcessServerException from GetGxProgramType, while a missing
	 * Application class or method is wrapped in RuntimeException. PrepareEnvironment runs only
	 * after every lookup has succeeded.
	 */
	public void LoadReferences(String gxBaseNamespace, String serverDirectory)
		throws ProcessServerException
		{
		if (!this.loaded)
			{
			this.gxInvoker = new GenexusInvoker(this.domain, serverDirectory);

			this.unregisterType = GetGxProgramType(gxBaseNamespace,
				"afrunregwrksrv");
			this.invokerType = GetGxProgramType(gxBaseNamespace, "afrstatsk");
			this.saveTaskStateType = GetGxProgramType(gxBaseNamespace,
				"afrsavtsksta");
			this.saveTaskDataType = GetGxProgramType(gxBaseNamespace,
				"afrsavtskdat");
			this.registerWaitType = GetGxProgramType(gxBaseNamespace,
				"afrregwaiprc");
			this.updateLoadIndicatorType = GetGxProgramType(gxBaseNamespace,
				"afrupdwrksrvloa");
			this.dequeueTaskType = GetGxProgramType(gxBaseNamespace,
				"afrdeqprctsk");
			this.getQueuedTaskCountType = GetGxProgramType(gxBaseNamespace,
				"afrgetquetskcnt");
			this.updateWaitServicePortType = GetGxProgramType(gxBaseNamespace,
				"afrupdwaiserprt");
			this.beginNewRepetitiveTaskType = GetGxProgramType(gxBaseNamespace,
				"afrbegnewreptsk");
			this.checkWaitProcessType = GetGxProgramType(gxBaseNamespace,
				"afrchkwaiprc");

			try
				{
				this.gxApplicationType = Class.forName("com.genexus.Application");
				this.addInterruptedThread = this.gxApplicationType.getMethod(
					"addInterruptedThread", long.class);
				this.removeInterruptedThread = this.gxApplicationType
					.getMethod("removeInterruptedThread", long.class);
				}
			catch (Exception e)
				{
				throw new RuntimeException(e.getMessage(), e);
				}

			this.gxInvoker.PrepareEnvironment();
			this.loaded = true;
			}
		}

	/**
	 * Runs the start-task program with the task's identity, program name and argument array, with
	 * the output flag sent as byte 1 or 0; the text result is read from index 7, the last of the
	 * eight slots.
	 */
	public String Invoke(String userName, String workstation, int processId,
		int taskId, String programName, String[] arguments,
		boolean outputFile)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				userName, workstation,
				this.gxInvoker.CreateArgumentInt(processId),
				this.gxInvoker.CreateArgumentInt(taskId), programName, arguments,
				this.gxInvoker.CreateArgumentByte((byte)(outputFile
				? 1 : 0)),
				this.gxInvoker.CreateArgumentStringOut()
				};
			int i = 7;

			this.gxInvoker.Invoke(this.invokerType, args);
			return this.gxInvoker.ReadArgumentString(args[i]);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Reads the count back from the int output slot at index 1.
	 */
	public int GetQueuedTaskCount(String capabilities)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				capabilities, this.gxInvoker.CreateArgumentIntOut()
				};

			this.gxInvoker.Invoke(this.getQueuedTaskCountType, args);
			return this.gxInvoker.ReadArgumentInt(args[1]);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Identifies this worker by machine name plus port, the same pair that SaveTaskState,
	 * RegisterWaitProcess and UpdateLoadIndicator send.
	 */
	public void UnregisterService(int port)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			String serverName = PalEnvironment.get_MachineName();
			Object[] args =
				new Object[]
				{
				serverName, this.gxInvoker.CreateArgumentInt(port)
				};

			this.gxInvoker.Invoke(this.unregisterType, args);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * state is narrowed to a byte, so only -128 to 127 pass unchanged; 300, for example, arrives
	 * as 44. The ninth slot is always byte 1, and the text result comes from index 9.
	 */
	public String SaveTaskState(int port, String userName, String capability,
		int processId, int taskId, int state, String errorText)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			String serverName = PalEnvironment.get_MachineName();
			Object[] args =
				new Object[]
				{
				serverName, this.gxInvoker.CreateArgumentInt(port),
				this.gxInvoker.CreateArgumentInt(processId),
				this.gxInvoker.CreateArgumentInt(taskId), userName, capability,
				this.gxInvoker.CreateArgumentByte((byte)state), errorText,
				this.gxInvoker.CreateArgumentByte((byte)1),
				this.gxInvoker.CreateArgumentStringOut()
				};
			int i = 9;

			this.gxInvoker.Invoke(this.saveTaskStateType, args);
			return this.gxInvoker.ReadArgumentString(args[i]);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * taskPercentage is narrowed to a short, and the two save flags follow the values as byte 1 or
	 * 0; nothing is read back.
	 */
	public void SaveTaskData(int processId, int taskId,
		String taskDescription, int taskPercentage, boolean saveTaskDescription,
		boolean saveTaskPercentage)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				this.gxInvoker.CreateArgumentInt(processId),
				this.gxInvoker.CreateArgumentInt(taskId), taskDescription,
				this.gxInvoker.CreateArgumentShort((short)taskPercentage),
				this.gxInvoker.CreateArgumentByte((byte)(saveTaskDescription
				? 1 : 0)),
				this.gxInvoker.CreateArgumentByte((byte)(saveTaskPercentage
				? 1 : 0))
				};

			this.gxInvoker.Invoke(this.saveTaskDataType, args);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Both outputs count as true only when the byte is exactly 1, so another nonzero byte reads as
	 * false, while CheckWaitProcess treats any nonzero byte as true.
	 */
	public RegisterWaitProcessResult RegisterWaitProcess(int port, int processId)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			String serverName = PalEnvironment.get_MachineName();
			Object[] args =
				new Object[]
				{
				serverName, this.gxInvoker.CreateArgumentInt(port),
				this.gxInvoker.CreateArgumentInt(processId),
				this.gxInvoker.CreateArgumentByteOut(),
				this.gxInvoker.CreateArgumentByteOut()
				};
			int needWaitIndex = 3;
			int hasErrorsIndex = 4;

			this.gxInvoker.Invoke(this.registerWaitType, args);

			boolean needWait = this.gxInvoker.ReadArgumentByte(
				args[needWaitIndex]) == 1;
			boolean processHasErrors = this.gxInvoker.ReadArgumentByte(
				args[hasErrorsIndex]) == 1;

			return new RegisterWaitProcessResult(needWait, processHasErrors);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Returns true only when the byte output at index 5 is exactly 1.
	 */
	public boolean UpdateLoadIndicator(int port, double loadIndicator,
		boolean isFull, String capabilities)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			String serverName = PalEnvironment.get_MachineName();
			Object[] args =
				new Object[]
				{
				serverName, this.gxInvoker.CreateArgumentInt(port),
				this.gxInvoker.CreateArgumentDouble(loadIndicator),
				this.gxInvoker.CreateArgumentByte((byte)(isFull
				? 1 : 0)),
				capabilities, this.gxInvoker.CreateArgumentByteOut()
				};
			int i = 5;

			this.gxInvoker.Invoke(this.updateLoadIndicatorType, args);
			if (this.gxInvoker.ReadArgumentByte(args[i]) == 1)
				return true;
			else
				return false;
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Sends only the two port numbers, without the machine name that the other port-based calls
	 * include.
	 */
	public void UpdateWaitServicePort(int oldPort, int newPort)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				this.gxInvoker.CreateArgumentInt(oldPort),
				this.gxInvoker.CreateArgumentInt(newPort)
				};

			this.gxInvoker.Invoke(this.updateWaitServicePortType, args);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Fetches the next task for the given capabilities. The arguments slot is a plain String[15]
	 * rather than an invoker output, and whatever array sits there after the call is cast and kept
	 * in the WorkerTask, so unfilled entries stay null; GetInvocationString later drops such
	 * trailing nulls.
	 */
	public WorkerTask DequeueTask(String capabilities)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				capabilities, this.gxInvoker.CreateArgumentIntOut(),
				this.gxInvoker.CreateArgumentIntOut(),
				this.gxInvoker.CreateArgumentStringOut(), new String[15],
				this.gxInvoker.CreateArgumentStringOut(),
				this.gxInvoker.CreateArgumentStringOut(),
				this.gxInvoker.CreateArgumentStringOut(),
				this.gxInvoker.CreateArgumentByteOut()
				};
			// Process id comes before task id in the array: index 1 is process, 2 is task.
			int taskIdIndex = 2;
			int processIdIndex = 1;
			int programNameIndex = 3;
			int argumentsIndex = 4;
			int userNameIndex = 5;
			int workstationIndex = 6;
			int capabilityIndex = 7;
			int outputFileIndex = 8;

			this.gxInvoker.Invoke(this.dequeueTaskType, args);

			int taskId = this.gxInvoker.ReadArgumentInt(args[taskIdIndex]);

			// No task was waiting in the queue
			if (taskId == 0)
				return null;

			int processId = this.gxInvoker.ReadArgumentInt(
				args[processIdIndex]);
			String programName = this.gxInvoker.ReadArgumentString(
				args[programNameIndex]);
			String[] arguments = (String[])args[argumentsIndex];
			String userName = this.gxInvoker.ReadArgumentString(
				args[userNameIndex]);
			String workstation = this.gxInvoker.ReadArgumentString(
				args[workstationIndex]);
			String capability = this.gxInvoker.ReadArgumentString(
				args[capabilityIndex]);
			boolean outputFile = this.gxInvoker.ReadArgumentByte(
				args[outputFileIndex]) == 1;

			return new WorkerTask(userName, workstation, processId, taskId,
				capability, programName, arguments, outputFile);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	public int BeginNewRepetitiveTask(String programName, String[] arguments,
		String userName, String workstation, int port)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			// For {"ab", ""}, with lengths printed as plain digits, this yields 2;ab0;, so a
			// reader can split entries by length even when they contain ';'. A null array or entry
			// throws NullPointerException, which the catch converts like any other failure.
			String argumentsString = "";

			// Each argument is written as its length, a ';' and its text
			for (int i = 0; i < arguments.length; ++i)
				argumentsString = argumentsString
					+ InvariantFormater.ToString(arguments[i].length()) + ";" + arguments[i];

			String serverName = PalEnvironment.get_MachineName();
			Object[] args =
				new Object[]
				{
				programName, argumentsString, userName, workstation, serverName,
				this.gxInvoker.CreateArgumentInt(port),
				this.gxInvoker.CreateArgumentIntOut()
				};
			int taskIdIndex = 6;

			this.gxInvoker.Invoke(this.beginNewRepetitiveTaskType, args);

			// The new task id comes back from the int output at index 6.
			return this.gxInvoker.ReadArgumentInt(args[taskIdIndex]);
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Returns a two-element array, [0] the need-wait flag and [1] the has-errors flag, each true
	 * for any nonzero byte; unlike RegisterWaitProcess it sends no machine name or port.
	 */
	public boolean[] CheckWaitProcess(int processId)
		throws ProcessServerException, NotLoadedException,
		PalCrossDomainException
		{
		if (!this.loaded)
			throw new NotLoadedException();

		try
			{
			Object[] args =
				new Object[]
				{
				this.gxInvoker.CreateArgumentInt(processId),
				this.gxInvoker.CreateArgumentByteOut(),
				this.gxInvoker.CreateArgumentByteOut()
				};
			int needWaitIndex = 1;
			int hasErrorsIndex = 2;

			this.gxInvoker.Invoke(this.checkWaitProcessType, args);

			boolean needWait = this.gxInvoker.ReadArgumentByte(
				args[needWaitIndex]) != 0;
			boolean hasErrors = this.gxInvoker.ReadArgumentByte(
				args[hasErrorsIndex]) != 0;

			return new boolean[]
				{
				needWait, hasErrors
				};
			}
		catch (Throwable e)
			{
			throw PalDomain.GetCrossDomainException(e);
			}
		}

	/**
	 * Builds the namespace, a dot and the lower-cased program name, or just the lower-cased name
	 * when the namespace is empty; ("app", "AFRSTATSK") loads app.afrstatsk. A null namespace
	 * throws NullPointerException at the equals call.
	 */
	private Class GetGxProgramType(String gxBaseNamespace, String programName)
		throws ProcessServerException
		{
		String typeName;

		if (gxBaseNamespace.equals(""))
			typeName = "";
		else
			typeName = gxBaseNamespace + ".";
		typeName = typeName + programName.toLowerCase();

		try
			{
			return Class.forName(typeName);
			}
		catch (ClassNotFoundException e)
			{
			throw new ProcessServerException(new StringBuffer(
				"Class not found '").append(typeName).append("'.").toString(), e);
			}
		}

	public final boolean get_Loaded()
		{
		return this.loaded;
		}

	/**
	 * Unlike the program calls it does not check loaded; before LoadReferences the handle is null,
	 * and the resulting NullPointerException is wrapped in RuntimeException. An exception from the
	 * Application method itself arrives inside InvocationTargetException and is wrapped the same
	 * way. It returns true whenever the call does not throw.
	 */
	public boolean AddInterruptedThread(long id)
		throws ProcessServerException, PalCrossDomainException
		{
		try
			{
			this.addInterruptedThread.invoke(null, new Object[]
				{
				new Long(id)
				});
			return true;
			}
		catch (Exception e)
			{
			throw new RuntimeException(e.getMessage(), e);
			}
		}

	/**
	 * Same reflective pattern and wrapping as AddInterruptedThread, with no result.
	 */
	public void RemoveInterruptedThread(long id)
		throws ProcessServerException, PalCrossDomainException
		{
		try
			{
			this.removeInterruptedThread.invoke(null, new Object[]
				{
				new Long(id)
				});
			}
		catch (Exception e)
			{
			throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
