/*
 * Drives worker services end to end. Each test starts a WorkerManager or WorkerService, calls it
 * over RMI through the registry on its port or directly, and checks the TASK and WAIT tables of
 * the H2 knowledge base and the service's log messages. Work runs on pool threads, so checks poll
 * through WaitUntil instead of asserting at once. Rows inserted with STATE 1 wait to be picked up,
 * 2 marks a normal end and 3 an error or abort. The status State is 0 running, 1 paused, 2
 * stopping and 3 stopped.
 */
package Dlya.ProcessServer.Worker.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Dlya.Pal.PalDate;
import Dlya.ProcessServer.Common.IWorkerService;
import Dlya.ProcessServer.Common.LogMessage;
import Dlya.ProcessServer.Common.LogMessagesResult;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerServiceInfo;
import Dlya.ProcessServer.Common.WorkerServiceStatusInfo;
import Dlya.ProcessServer.Worker.Client.AbortTaskResult;
import Dlya.ProcessServer.Worker.Client.BeginTaskResult;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the worker service, over the sample application in target/app and its knowledge
 * base. Each test has its own port and uses it for its process ids.
 */
public class WorkerServiceTest
{
	/**
	 * AUTO_SERVER=TRUE lets the services and these helpers open the same H2 file at the same time.
	 */
	private static final String DatabaseUrl = "jdbc:h2:./target/app/kb;AUTO_SERVER=TRUE";

	@BeforeClass
	public static void DeleteKnowledgeBase()
	{
		// H2 keeps database kb in kb.mv.db; removing it before any test keeps rows of earlier runs
		// from clashing with the fixed process and task ids.
		new File("target/app/kb.mv.db").delete();
	}

	@Test
	public void ProgramStartsEachInstanceOfTheSettingsFile() throws Throwable
	{
		File settings = File.createTempFile("worker", ".xml");
		FileWriter writer = new FileWriter(settings);
		writer.write("<?xml version=\"1.0\"?>\n<worker-services>\n"
				+ "    <instance port=\"9411\" directory=\"target/app\" namespace=\"app\" copies=\"2\"/>\n"
				+ "    <instance port=\"9415\" directory=\"target/noapp\" namespace=\"app\"/>\n"
				+ "</worker-services>\n");
		writer.close();
		// A copies value of 2 starts ports 9411 and 9412; the instance in target/noapp fails to
		// start, is logged, and is left out of the returned managers.
		Vector managers = Program.Start(settings.getPath());
		try
		{
			assertEquals(2, managers.size());
			assertEquals(9411, Remote(9411).get_Configuration().get_Port());
			assertEquals(9412, Remote(9412).get_Configuration().get_Port());
			try
			{
				Remote(9415);
				fail("The instance without client.cfg started.");
			}
			catch (Exception expected)
			{
			}
			// Program logs the failure with the port as its source, and the entry reaches the
			// ProcessServer- files under log.
			assertTrue(LogFile().contains("[Source: Service with port 9415]"));

			// A service whose port is in use doesn't start, and leaves no task of its own running.
			WorkerManager inUse = new WorkerManager(new WorkerServiceInfo(3, 9411, "Default", 1, 1, true, "app", "target/app",
					"web.config", true, "", true, null, null, true,
					new RepetitiveTaskInfo[] { new RepetitiveTaskInfo(true, "sleep", new String[] { "1" }, 0, 0, 1, 2) }));
			try
			{
				// Port 9411 is already taken by the first copy.
				inUse.Start();
				fail("The service started on a port in use.");
			}
			catch (ProcessServerException expected)
			{
			}
			// The repetitive task given to the failed service is not left running.
			assertEquals(0, inUse.GetStatusInfo().get_RunningTasks());
		}
		finally
		{
			// Program.Start registers no shutdown hook, so the managers are stopped here.
			for (int i = 0; i < managers.size(); i++)
				((WorkerManager)managers.elementAt(i)).Stop(false);
			settings.delete();
		}
	}

	@Test
	public void BeginTaskRunsTheProgramAndSavesItsState() throws Throwable
	{
		WorkerManager manager = Start(9420, 1, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9420);
			// With one thread, the first task takes it, so the second is refused with ServiceFull.
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 9420, 1, "Default", "sleep", new String[] { "1" }, false));
			assertEquals(BeginTaskResult.ServiceFull, service.BeginTask("user", "ws", 9420, 2, "Default", "sleep", new String[] { "1" }, false));
			WaitState(9420, 1, 2);
			// State 2 can be saved before the thread frees, so the next BeginTask waits until the
			// task no longer runs.
			WaitUntil(() -> !service.IsTaskRunning(9420, 1));
			// sleep cannot parse x, so the task ends with state 3 and its exception in ERROR_TEXT.
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 9420, 3, "Default", "sleep", new String[] { "x" }, false));
			WaitState(9420, 3, 3);
			assertTrue(((String)Value("SELECT ERROR_TEXT FROM TASK WHERE PROCESS_ID = 9420 AND TASK_ID = 3")).contains("NumberFormatException"));
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void QueuedTaskRunsWhenAThreadFrees() throws Throwable
	{
		// A capability used by no other test, so only this service takes the inserted row.
		WorkerManager manager = Start(9421, 1, "Queue9421", new RepetitiveTaskInfo[0]);
		try
		{
			assertEquals(BeginTaskResult.Ok, Remote(9421).BeginTask("user", "ws", 9421, 1, "Queue9421", "sleep", new String[] { "1" }, false));
			// The row goes straight into TASK with STATE 1 while the only thread is busy; task 2
			// runs once task 1 frees the thread.
			Execute("INSERT INTO TASK (PROCESS_ID, TASK_ID, PROGRAM_NAME, ARGUMENTS, USER_NAME, WORKSTATION, CAPABILITY, OUTPUT_FILE, STATE) "
					+ "VALUES (9421, 2, 'sleep', '1;1', 'user', 'ws', 'Queue9421', 0, 1)");
			WaitState(9421, 2, 2);
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void AbortTaskStopsTheRunningTask() throws Throwable
	{
		// In Program's order: enabled, object sleep, parameter 5, delays after invoke 0, after
		// error 0 and after consecutive errors 1, and 2 consecutive errors.
		RepetitiveTaskInfo repetitive = new RepetitiveTaskInfo(true, "sleep", new String[] { "5" }, 0, 0, 1, 2);
		WorkerManager manager = Start(9422, 1, "Default", new RepetitiveTaskInfo[] { repetitive });
		try
		{
			IWorkerService service = Remote(9422);
			service.BeginTask("user", "ws", 9422, 1, "Default", "sleep", new String[] { "30" }, false);
			// A DESCRIPTION shows the program has begun reporting, so the abort meets a running
			// task.
			WaitUntil(() -> Value("SELECT DESCRIPTION FROM TASK WHERE PROCESS_ID = 9422 AND TASK_ID = 1") != null);
			assertEquals(AbortTaskResult.Ok, service.AbortTask(9422, 1));
			WaitState(9422, 1, 3);
			// Task 2 was never begun.
			assertEquals(AbortTaskResult.InvalidTask, service.AbortTask(9422, 2));

			// An aborted run of a repetitive task keeps its state 3.
			int run = ((Number)Value("SELECT TASK_ID FROM TASK WHERE PROCESS_ID = 0 AND PORT = 9422")).intValue();
			// Runs of repetitive tasks are stored under process 0 with the service's port; this
			// run is aborted once it is running.
			WaitUntil(() -> service.IsTaskRunning(0, run));
			assertEquals(AbortTaskResult.Ok, service.AbortTask(0, run));
			// The end message names the run in the form GetInvocationString builds.
			WaitUntil(() -> Log(manager).contains("End of repetitive task 'sleep(5), process 0, task " + run));
			assertEquals(3, State(0, run));
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void IsTaskRunningOnlyWhileItRuns() throws Throwable
	{
		WorkerManager manager = Start(9423, 1, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9423);
			service.BeginTask("user", "ws", 9423, 1, "Default", "sleep", new String[] { "2" }, false);
			// No wait is needed: IsTaskRunning is already true when BeginTask returns.
			assertTrue(service.IsTaskRunning(9423, 1));
			WaitUntil(() -> !service.IsTaskRunning(9423, 1));
			assertEquals(2, State(9423, 1));
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void WaitProcessReturnsWhenTheProcessEnds() throws Throwable
	{
		// Two threads, so in the second part the waiter and the awaited sleep can run at once.
		WorkerManager manager = Start(9424, 2, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9424);
			// A process running elsewhere, whose end arrives as a remote notification.
			Execute("INSERT INTO TASK (PROCESS_ID, TASK_ID, STATE) VALUES (94241, 1, 0)");
			// waitprocess takes the awaited process id as its argument.
			service.BeginTask("user", "ws", 94242, 1, "Default", "waitprocess", new String[] { "94241" }, false);
			// The WAIT row with a PORT shows the waiter is registered before the end is notified.
			WaitUntil(() -> Value("SELECT PORT FROM WAIT WHERE PROCESS_ID = 94241") != null);
			// The true flag reports an end with errors, as the log line checked below shows; the
			// waiting task still ends with state 2.
			service.NotifyEndProcess(94241, true);
			WaitState(94242, 1, 2);
			assertTrue(Log(manager).contains("Process 94241, awaited by process 94242 task 1, ended with errors."));
			WaitUntil(() -> !service.IsTaskRunning(94242, 1));

			// A process of this service, whose end the knowledge base notifies.
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 94243, 1, "Default", "sleep", new String[] { "2" }, false));
			// No NotifyEndProcess is called here: the waiter ends after the sleep of 94243 ends on
			// its own.
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 94244, 1, "Default", "waitprocess", new String[] { "94243" }, false));
			WaitState(94243, 1, 2);
			WaitState(94244, 1, 2);
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void ProgressAndMessagesOfARunningProgram() throws Throwable
	{
		WorkerManager manager = Start(9425, 1, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9425);
			service.BeginTask("user", "ws", 9425, 1, "Default", "sleep", new String[] { "4" }, false);
			// sleep 4 reports each second; after the first, 1 of 4 gives 25 percent.
			WaitUntil(() -> "Second 1 of 4".equals(Value("SELECT DESCRIPTION FROM TASK WHERE PROCESS_ID = 9425 AND TASK_ID = 1")));
			assertEquals(25, ((Number)Value("SELECT PERCENTAGE FROM TASK WHERE PROCESS_ID = 9425 AND TASK_ID = 1")).intValue());
			WaitState(9425, 1, 2);
			WaitUntil(() -> !service.IsTaskRunning(9425, 1));

			// waitprocess of a process that ended with errors writes an error with its own ids.
			Execute("INSERT INTO TASK (PROCESS_ID, TASK_ID, STATE) VALUES (94251, 1, 3)");
			// 94251 already has state 3, so the waiter ends at once and writes its error to the
			// service log and the log files.
			service.BeginTask("user", "ws", 9425, 2, "Default", "waitprocess", new String[] { "94251" }, false);
			WaitState(9425, 2, 2);
			assertTrue(Log(manager).contains("Process 94251, awaited by process 9425 task 2, ended with errors."));
			assertTrue(LogFile().contains("Process 94251, awaited by process 9425 task 2"));
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void RepetitiveTaskRunsAgainUntilTooManyErrors() throws Throwable
	{
		// Parameter x fails every run; the last argument, 2, is the limit of consecutive errors.
		RepetitiveTaskInfo task = new RepetitiveTaskInfo(true, "sleep", new String[] { "x" }, 0, 0, 1, 2);
		WorkerManager manager = Start(9426, 1, "Default", new RepetitiveTaskInfo[] { task });
		try
		{
			WaitUntil(() -> Log(manager).contains("Too many consecutive errors in repetitive task"));
			// Checked when the limit message first appears: split with limit -1 gives 3 parts for
			// the 2 exception messages.
			String[] runs = Log(manager).split("An exception was thrown in repetitive task", -1);
			assertEquals(3, runs.length);
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void MarkReloadMakesANewClassContainer() throws Throwable
	{
		// Two threads, so task 2 can start while task 1 still runs in the first container.
		WorkerManager manager = Start(9427, 2, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9427);
			service.BeginTask("user", "ws", 9427, 1, "Default", "sleep", new String[] { "2" }, false);
			WaitUntil(() -> Value("SELECT DESCRIPTION FROM TASK WHERE PROCESS_ID = 9427 AND TASK_ID = 1") != null);
			service.MarkReload();
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 9427, 2, "Default", "sleep", new String[] { "1" }, false));
			// BeginTask has already created the new container by the time it returns; containers
			// are named by port and a running number.
			assertTrue(Log(manager).contains("New class container '9427-2' created."));
			WaitState(9427, 2, 2);
			WaitState(9427, 1, 2);
			// Once task 1 ends, container 9427-1 is unloaded.
			WaitUntil(() -> Log(manager).contains("Class container '9427-1' unloaded."));
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void ConfigurationAndLogOverRmi() throws Throwable
	{
		WorkerManager manager = Start(9428, 1, "Default", new RepetitiveTaskInfo[0]);
		try
		{
			WorkerServiceInfo configuration = Remote(9428).get_Configuration();
			assertEquals(9428, configuration.get_Port());
			assertEquals("app", configuration.get_GxBaseNamespace());
			LogMessage[] messages = Remote(9428).get_LogMessages().ToArray();
			// Creating the first container is the first message a new service logs.
			assertEquals("New class container '9428-1' created.", messages[0].get_Message());
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void WorkerManagerManagesTheService() throws Throwable
	{
		// Queue9429 keeps the services of other tests off the inserted rows.
		WorkerManager manager = Start(9429, 1, "Queue9429", new RepetitiveTaskInfo[0]);
		try
		{
			IWorkerService service = Remote(9429);
			service.BeginTask("user", "ws", 9429, 1, "Queue9429", "sleep", new String[] { "2" }, false);
			Execute("INSERT INTO TASK (PROCESS_ID, TASK_ID, PROGRAM_NAME, ARGUMENTS, USER_NAME, WORKSTATION, CAPABILITY, OUTPUT_FILE, STATE) "
					+ "VALUES (9429, 2, 'sleep', '1;1', 'user', 'ws', 'Queue9429', 0, 1)");
			WorkerServiceStatusInfo status = manager.GetStatusInfo();
			// Just after start with one thread: task 1 is running and the inserted row 2 is
			// queued.
			assertEquals(0, status.get_State());
			assertEquals(1, status.get_RunningTasks());
			assertEquals(1, status.get_QueuedTasks());
			// (Unknown) is the name WorkerServiceInfo gives when it finds none.
			assertEquals("(Unknown)", status.get_DatabaseName());
			WaitState(9429, 2, 2);
			WaitUntil(() -> manager.GetStatusInfo().get_FinishedTasks() == 2);

			LogMessagesResult all = manager.GetMessages(0, null, PalDate.get_MinValue());
			long last = all.get_Messages()[all.get_Messages().length - 1].get_Ordinal();
			manager.Pause();
			assertEquals(1, manager.GetStatusInfo().get_State());
			manager.Resume();
			assertEquals(0, manager.GetStatusInfo().get_State());
			// With the same creation date, only messages after last come back.
			LogMessage[] newer = manager.GetMessages(last + 1, all.get_CreationDate(), PalDate.get_MinValue()).get_Messages();
			for (int i = 0; i < newer.length; i++)
				assertTrue(newer[i].get_Ordinal() > last);

			WorkerServiceInfo info = manager.GetServiceInfo();
			// Raising maxThreads to 2 while idle leaves two empty threads and changes the written
			// configuration.
			manager.Edit(new WorkerServiceInfo(0, 9429, "Queue9429", 2, 1, true, "app", "target/app", "web.config", true, "", true, null, null, true,
					info.get_RepetitiveTasks()), "user");
			assertEquals(2, manager.GetServiceInfo().get_MaxThreads());
			assertEquals(2, manager.GetStatusInfo().get_EmptyThreads());
			assertTrue(manager.GetConfigurationInstanceString(null).contains("maxThreads=\"2\""));

			// A safe stop that is resumed leaves the pool threads taking tasks.
			service.BeginTask("user", "ws", 9429, 5, "Queue9429", "sleep", new String[] { "1" }, false);
			// A safe stop undone by Resume: task 5 still ends, and task 6 is still taken.
			manager.Stop(true);
			manager.Resume();
			WaitUntil(() -> State(9429, 5) == 2 && !service.IsTaskRunning(9429, 5));
			assertEquals(BeginTaskResult.Ok, service.BeginTask("user", "ws", 9429, 6, "Queue9429", "sleep", new String[] { "1" }, false));
			WaitState(9429, 6, 2);

			service.BeginTask("user", "ws", 9429, 3, "Queue9429", "sleep", new String[] { "1" }, false);
			manager.Stop(true);
			// State 2 holds while task 3 runs; the service reaches 3 only after that task ends
			// with state 2.
			assertEquals(2, manager.GetStatusInfo().get_State());
			WaitUntil(() -> manager.GetStatusInfo().get_State() == 3);
			assertEquals(2, State(9429, 3));

			// Started again, a stop now does not wait for the idle pool thread.
			manager.Start();
			Remote(9429).BeginTask("user", "ws", 9429, 4, "Queue9429", "sleep", new String[] { "1" }, false);
			WaitState(9429, 4, 2);
			// Stop(false) returns well under 10 seconds and leaves the service stopped at once.
			long start = System.currentTimeMillis();
			manager.Stop(false);
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(3, manager.GetStatusInfo().get_State());
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test
	public void ResumeAfterAFailedReloadRegistersTheService() throws Throwable
	{
		// A copy of the application, whose class container can be broken for a while.
		Path application = Paths.get("target/app9431");
		// Files.walk lists each directory before its contents, so the directories exist before
		// files are copied into them.
		try (Stream<Path> files = Files.walk(Paths.get("target/app/WEB-INF")))
		{
			// The cast lets the stream's iterator feed a for-each loop.
			for (Path file : (Iterable<Path>)files::iterator)
			{
				// The same relative path, under target/app9431.
				Path copy = application.resolve(Paths.get("target/app").relativize(file));
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path program = application.resolve("WEB-INF/classes/app/afrchkwaiprc.class");
		WorkerManager manager = new WorkerManager(new WorkerServiceInfo(3, 9431, "Queue9431", 1, 1, true, "app",
				application.toString(), "web.config", true, "", true, null, null, true, new RepetitiveTaskInfo[0]));
		manager.Start();
		try
		{
			// With this class missing, the forced reload fails and leaves the service paused,
			// state 1.
			Files.move(program, program.resolveSibling("afrchkwaiprc.bak"));
			manager.get_Service().MarkReload();
			((WorkerService)manager.get_Service()).ReloadDomainIfNeeded(true);
			assertEquals(1, manager.GetStatusInfo().get_State());
			Files.move(program.resolveSibling("afrchkwaiprc.bak"), program);
			Execute("INSERT INTO TASK (PROCESS_ID, TASK_ID, PROGRAM_NAME, ARGUMENTS, USER_NAME, WORKSTATION, CAPABILITY, OUTPUT_FILE, STATE) "
					+ "VALUES (9431, 1, 'sleep', '1;1', 'user', 'ws', 'Queue9431', 0, 1)");
			// Resume, once the class is back, lets the service take the queued row again.
			manager.Resume();
			WaitState(9431, 1, 2);
		}
		finally
		{
			Stop(manager);
		}
	}

	@Test(timeout = 60000)
	public void AStoppedServiceStartsAgain() throws Throwable
	{
		WorkerService service = new WorkerService(new WorkerServiceInfo(3, 9430, "Default", 1, 1, true, "app", "target/app",
				"web.config", true, "", true, null, null, true, new RepetitiveTaskInfo[0]));
		// Started, stopped and started again on the same port, with no manager around the service.
		service.Start();
		service.Stop(false);
		service.Start();
		try
		{
			assertEquals(BeginTaskResult.Ok, Remote(9430).BeginTask("user", "ws", 9430, 1, "Default", "sleep", new String[] { "1" }, false));
			WaitState(9430, 1, 2);
		}
		finally
		{
			service.Stop(false);
		}
	}

	static WorkerManager Start(int port, int maxThreads, String capabilities, RepetitiveTaskInfo[] tasks) throws Throwable
	{
		// Every service started here uses the sample application target/app, namespace app and
		// debug mode on.
		WorkerManager manager = new WorkerManager(new WorkerServiceInfo(3, port, capabilities, maxThreads, 1, true, "app",
				"target/app", "web.config", true, "", true, null, null, true, tasks));
		manager.Start();
		return manager;
	}

	/**
	 * A safe stop, so threads that still run a task end with it.
	 */
	static void Stop(WorkerManager manager) throws Exception
	{
		// A test may have stopped the service itself; then no second stop is asked for, only the
		// wait.
		if (manager.GetStatusInfo().get_State() != 3)
			manager.Stop(true);
		WaitUntil(() -> manager.GetStatusInfo().get_State() == 3);
	}

	static IWorkerService Remote(int port) throws Exception
	{
		// Each service has a registry on its own port, with the object bound as WorkerService.
		return (IWorkerService)LocateRegistry.getRegistry("127.0.0.1", port).lookup("WorkerService");
	}

	static String Log(WorkerManager manager)
	{
		// Ordinal 0, no creation date and the minimum date return every message.
		LogMessage[] messages = manager.GetMessages(0, null, PalDate.get_MinValue()).get_Messages();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < messages.length; i++)
			sb.append(messages[i].get_Message()).append("\n");
		return sb.toString();
	}

	static String LogFile() throws Exception
	{
		// All ProcessServer- files are joined, whatever day they are for.
		File[] files = new File("log").listFiles((dir, name) -> name.startsWith("ProcessServer-"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++)
			sb.append(new String(Files.readAllBytes(Paths.get(files[i].getPath())), "UTF-8"));
		return sb.toString();
	}

	static int State(int processId, int taskId) throws Exception
	{
		Object state = Value("SELECT STATE FROM TASK WHERE PROCESS_ID = ? AND TASK_ID = ?", processId, taskId);
		// -1 when the row does not exist yet, so a wait for a state keeps polling.
		return state == null ? -1 : ((Number)state).intValue();
	}

	static void WaitState(int processId, int taskId, int state) throws Exception
	{
		WaitUntil(() -> State(processId, taskId) == state);
	}

	static void WaitUntil(Callable<Boolean> condition) throws Exception
	{
		// Polls every 100 ms for up to 60 seconds, then fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out.");
			Thread.sleep(100);
		}
	}

	static Object Value(String sql, Object... values) throws Exception
	{
		// A new connection for each query, closed in finally.
		Connection connection = DriverManager.getConnection(DatabaseUrl);
		try
		{
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			ResultSet resultSet = statement.executeQuery();
			// Only the first column of the first row is read; no row and an SQL NULL both give
			// null, which the DESCRIPTION waits rely on.
			return resultSet.next() ? resultSet.getObject(1) : null;
		}
		finally
		{
			connection.close();
		}
	}

	static void Execute(String sql) throws Exception
	{
		Connection connection = DriverManager.getConnection(DatabaseUrl);
		try
		{
			connection.createStatement().execute(sql);
		}
		finally
		{
			connection.close();
		}
	}
}
