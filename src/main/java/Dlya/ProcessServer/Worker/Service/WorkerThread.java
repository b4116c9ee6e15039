/*
 * Runs the tasks of one worker on its own PalThread, which blocks on an auto-reset start event,
 * invokes the task through the knowledge base proxy, saves its state and hands itself back to the
 * WorkerThreadPool. The pool must mark the worker busy with SetBusyInternal before BeginTask;
 * BeginTask stores the task fields under opMutex and then sets the event. A repetitive task loops
 * on the same thread with delays between runs until an abort or AbortWhenTaskEnds. AbortTask stops
 * the current PalThread and replaces it through CreateThread. Description and percentage updates
 * are buffered under taskDataSync and flushed to the knowledge base by time or on a field's first
 * change.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.PalDate;
import Dlya.Pal.PalEnvironment;
import Dlya.Pal.PalException;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;
import Dlya.Pal.Threading.IPalThreadStart;
import Dlya.Pal.Threading.PalAutoResetEvent;
import Dlya.Pal.Threading.PalMutex;
import Dlya.Pal.Threading.PalThread;
import Dlya.Pal.Threading.PalThreadPriority;
import Dlya.ProcessServer.Common.LogMessageType;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerTask;
import Dlya.ProcessServer.Worker.Client.AbortTaskResult;
import Dlya.ProcessServer.Worker.Intercom.WorkerThreadState;

/**
 * Callers write the task fields under opMutex, and the worker thread reads them after the start
 * event wakes it; the auto-reset event gives one wake-up per Set.
 */
public class WorkerThread
{
	public
	WorkerThread(WorkerThreadPool threadPool, WorkerService service)
	{
		this.threadPool = threadPool;
		this.service = service;
		aborting = false;
		busy = false;
		abortWhenTaskEnds = false;
		startEvent = new PalAutoResetEvent(false);
		opMutex = new PalMutex();
		processId = 0;
		taskId = 0;
		updateLoadIndicatorAtBegin = false;
		taskDataSync = new Object();
		// The first thread starts idle at once: it is not added to the pool's busy set and blocks
		// on startEvent until BeginTask.
		CreateThread(false, false, false);
	}
	
	public void
	BeginTask(String userName, String workstation, int processId, int taskId, String capability, 
	String programName, String[] arguments, boolean outputFile, RepetitiveTaskInfo repetitiveTaskInfo,
	boolean updateLoadIndicatorAtBegin, boolean takedFromQueue)
	{
		// Precondition: busy is read without the lock, so the pool must already have called
		// SetBusyInternal(true) for this worker.
		if (busy == false)
			throw new RuntimeException("The thread must be declared as busy before begin a task");
			
		opMutex.Adquire();
		try
		{
			SetTaskInfo(userName, workstation, processId, taskId, capability, programName, arguments, outputFile, repetitiveTaskInfo, 
			takedFromQueue);
			this.updateLoadIndicatorAtBegin = updateLoadIndicatorAtBegin;
			// The event is set only after every field is stored, so the woken thread reads the
			// complete task.
			startEvent.Set();
		}
		finally
		{
			opMutex.Release();
		}
	}

	public void
	AbortThread()
	{
		// The thread is marked and registered as interrupted before Abort; when registration fails
		// or throws, Abort receives true. Unlike AbortTask, the join result is not checked and no
		// replacement thread is created.
		if (thread.get_IsAlive()) 
		{
			thread.MarkMustAbort();
			boolean interrupted; 
			try
			{
				// Any Throwable from the proxy counts as a failed registration.
				interrupted = service.get_KnowledgeBaseProxy().AddInterruptedThread(thread.get_Id());
			}
			catch (Throwable e2)
			{
				interrupted = false;
			}
			thread.Abort(! interrupted);
			// As in AbortTask, a thread still alive is interrupted, so an idle one leaves its wait.
			if (thread.get_IsAlive())
				thread.Abort(true);
			thread.Join(20000);
		}
	}
	
	public void
	AbortWhenTaskEnds()
	{
		// Read by the loop in ThreadStart at the top of each pass and inside every delay loop, so
		// a one-shot task runs to its end while a repetitive task stops repeating; the thread then
		// leaves its loop and notifies the pool.
		abortWhenTaskEnds = true;
	}
	
	public void
	CancelAbortWhenTaskEnds()
	{
		// Has effect only while the worker's loop has not yet seen the flag.
		abortWhenTaskEnds = false;
	}
	
	public boolean
	IsTask(int processId, int taskId)
	{
		// busy is a lock-free fast path; the ids are compared under opMutex so they are never read
		// halfway through SetTaskInfo.
		if (busy)
		{
			opMutex.Adquire();
			try
			{
				if (this.processId == processId && this.taskId == taskId)
					return true;
			}
			finally
			{
				opMutex.Release();
			}
		}
		return false;
	}
	
	public int
	AbortTask(int processId, int taskId)
	throws ProcessServerException, PalCrossDomainException
	{
		// The check and set are made under one lock, so of two concurrent calls only the first
		// passes.
		synchronized (this)
		{
			if (aborting)
				return AbortTaskResult.InvalidTask;
			aborting = true;
		}
		try
		{
			// An idle worker or a task with other ids has nothing to abort; the finally still
			// clears aborting on these early returns.
			if (busy == false)
				return AbortTaskResult.InvalidTask;
			opMutex.Adquire();
			boolean relaseMutex = true;
			try
			{
				if (this.processId != processId || this.taskId != taskId)
					return AbortTaskResult.InvalidTask;
				PalThread oldThread = thread;
				oldThread.MarkMustAbort();
				boolean interrupted;
				try
				{
					interrupted = service.get_KnowledgeBaseProxy().AddInterruptedThread(oldThread.get_Id());
				}
				catch (Throwable e)
				{
					interrupted = false;
				}
				// First attempt, with the same rule as AbortThread for the Abort argument.
				oldThread.Abort(! interrupted);
				boolean abortDelayed = false;
				if (oldThread.get_IsAlive()) 
				{
					// A thread still alive gets a second Abort(true); opMutex is released during
					// the join of up to 15 s so other callers of IsTask, GetInvocationString or
					// CreateThread are not held for that time.
					oldThread.Abort(true);
					opMutex.Release();
					boolean threadEnds = oldThread.Join(15000);
					opMutex.Adquire();
					relaseMutex = true;
					// The thread did not end in time: the worker leaves the busy set and the task
					// is stored as Error with the "could not abort" text. abortDelayed is set
					// before the save, so the result stays AbortDelayed even if the save throws.
					if (threadEnds == false) 
					{
						service.WriteLogMessage
						(
							LogMessageType.Error,
							new StringBuffer("The thread of task '")
							.append(WorkerTask.GetInvocationString(this.processId, this.taskId, this.userName, this.programName, this.arguments))
							.append("' couldn't be aborted. Probably it is blocked in unmanaged code. ")
							.append("The thread won't be aborted until you restart the server or the unmanaged code terminates.")
							.toString()
						);
						threadPool.RemoveBusyThread(this, false, false);
						try
						{
							abortDelayed = true;
							SaveTaskStateAbort(false);
						}
						catch (Throwable ignore) { }
					}
				}
				// The task fields are kept, so for a repetitive task the new thread is re-added as
				// busy and woken at once; its local repetitiveTask starts false, so it passes the
				// wait and calls BeginNewRepetitiveTask for a new task id. Otherwise the new
				// thread waits idle for the next BeginTask.
				if (repetitiveTaskInfo != null)
					CreateThread(true, true, false);
				else
					CreateThread(false, false, false);
				// Returns Ok when aborted in time, AbortDelayed when the old thread is still running
				// after 15 s, and InvalidTask (above) when there is nothing to abort or an abort is
				// already in progress.
				return abortDelayed ? AbortTaskResult.AbortDelayed : AbortTaskResult.Ok;
			}
			finally
			{
				if (relaseMutex)
					opMutex.Release();
			}
		}
		finally
		{
			// Cleared on every path, the early returns included, so a later abort can pass the
			// check.
			aborting = false;
		}
	}
	
	public boolean
	UpdateTaskDescription(int processId, int taskId, String taskDescription)
	throws ProcessServerException, PalCrossDomainException
	{
		// Returns false when idle or for other ids; otherwise the latest description replaces any
		// pending one and CheckSaveTaskData decides whether it is flushed now.
		if (busy == false)
			return false;
		synchronized (taskDataSync)
		{
			if (this.processId != processId || this.taskId != taskId)
				return false;
			pendingNewDescription = taskDescription;
			CheckSaveTaskData();
		}
		return true;
	}

	public boolean
	UpdateTaskPercentage(int processId, int taskId, int taskPercentage)
	throws ProcessServerException, PalCrossDomainException
	{
		if (busy == false)
			return false;
		synchronized (taskDataSync)
		{
			if (this.processId != processId || this.taskId != taskId)
				return false;
			// Same buffering as UpdateTaskDescription; Integer.MIN_VALUE cannot be sent, since it
			// is the "nothing pending" mark.
			pendingNewPercentage = taskPercentage;
			CheckSaveTaskData();
		}
		return true;
	}
	
	public String
	GetInvocationString()
	{
		opMutex.Adquire();
		try
		{
			// An idle worker gives an empty string.
			return busy == false ? "" :
				WorkerTask.GetInvocationString(processId, taskId, userName, programName, arguments);
		}
		finally
		{
			opMutex.Release();
		}
	}

	public boolean
	SaveTaskData()
	throws ProcessServerException, PalCrossDomainException
	{
		synchronized (taskDataSync)
		{
			// null and Integer.MIN_VALUE mean "no pending value"; with neither pending, nothing is
			// done and false is returned.
			if (pendingNewDescription == null && pendingNewPercentage == Integer.MIN_VALUE)
				return false;
			boolean updateDescription = pendingNewDescription != null;
			boolean updatePercentage = pendingNewPercentage != Integer.MIN_VALUE;
			// Only a one-shot task is written to the knowledge base. For example, description "x"
			// pending and percentage unset sends ("x", MIN_VALUE, true, false). For a repetitive
			// task the pending values are still cleared below, so they are dropped.
			if (repetitiveTaskInfo == null)
				service.get_KnowledgeBaseProxy().SaveTaskData(processId, taskId, pendingNewDescription == null ? "" : pendingNewDescription, 
				pendingNewPercentage, updateDescription, updatePercentage);
			pendingNewDescription = null;
			pendingNewPercentage = Integer.MIN_VALUE;
			// The time and the two flags record the last flush, for the checks in
			// CheckSaveTaskData.
			lastTaskDataUpdate = PalDate.get_Now();
			lastTaskDataUpdateDescription = updateDescription;
			lastTaskDataUpdatePercentage = updatePercentage;
		}
		return true;
	}
	
	public boolean 
	CreateThread(boolean setStartEvent, boolean addBusyThread, boolean onlyIfNotAlive)
	{
		opMutex.Adquire();
		try
		{
			// With onlyIfNotAlive, a live thread is kept and false is returned unless
			// PalThread.MustAbort() reports true; in every other case the reference is replaced,
			// and the old thread is not stopped here.
			if (onlyIfNotAlive && thread != null && thread.get_IsAlive() && PalThread.MustAbort() == false)
				return false;
			thread = new PalThread(new WorkerThreadStart(this), true, PalThreadPriority.BelowNormal);
			thread.Start();
			// Wakes the new thread at once so it runs with the task fields already stored.
			if (setStartEvent) 
				startEvent.Set();
			if (addBusyThread)
				threadPool.AddBusyThread(this);
		}
		finally
		{
			opMutex.Release();
		}
		return true;
	}
	
	private void
	CheckSaveTaskData()
	throws ProcessServerException, PalCrossDomainException
	{
		
		PalDate now = PalDate.get_Now();
		long totalSeconds; 
		// Whole seconds since the last flush. lastTaskDataUpdate starts at PalDate.get_MinValue,
		// so the first update of a task always flushes. Example: flush at 10:00:00 with only a
		// description; a new description at 10:00:03 (3 is not > 5) stays pending, a percentage at
		// 10:00:03 flushes because it was not in the last flush, and anything at 10:00:06 flushes.
		// A buffered value is still written by SaveTaskState, which flushes first.
		totalSeconds = (now.get_Time() - lastTaskDataUpdate.get_Time()) / 1000;
		if ((totalSeconds > UpdateTimeSeconds) ||
		(pendingNewDescription != null && lastTaskDataUpdateDescription == false) ||
		(pendingNewPercentage != Integer.MIN_VALUE && lastTaskDataUpdatePercentage == false))
			SaveTaskData();
	}
	
	private void
	ThreadStart()
	{
		try
		{
			// error marks a failed last run, taskAssigned a pass beyond the start wait, and
			// repetitiveTaskErrors counts consecutive failed repetitive runs.
			boolean error = false; 
			boolean repetitiveTask = false;
			boolean aborted = false;
			boolean taskAssigned = false;
			int repetitiveTaskErrors = 0;
			for (;;) // Main loop
			{
				// Esperar a que se indique empezar una tarea o un evento de aborto
				if (aborted || abortWhenTaskEnds || PalThread.MustAbort())
					break;
				try
				{
					try
					{
						if (repetitiveTask == false) 
						{
							taskAssigned = false;
							// An abort while idle arrives as an exception from this wait and takes
							// the abort path with taskAssigned false, so no task state is saved.
							startEvent.WaitOne();
							taskAssigned = true;
							// One-shot request, cleared once the load indicator is updated.
							if (updateLoadIndicatorAtBegin) 
							{
								service.UpdateLoadIndicator(false);
								updateLoadIndicatorAtBegin = false;
							}
							if (repetitiveTaskInfo != null)
							{
								// The knowledge base gives a repetitive task its own task id,
								// overwriting the one passed to BeginTask; later passes take the
								// else branch and never wait on the event.
								taskId = service.get_KnowledgeBaseProxy().BeginNewRepetitiveTask
								(
									programName, 
									arguments, 
									userName, 
									workstation, 
									service.get_Configuration().get_Port()
								);
								repetitiveTask = true;
							}
							if (service.get_Configuration().get_DebugMode()) 
								service.WriteLogMessage
								(
									LogMessageType.Debug, 
									new StringBuffer("Beginning ")
									.append((repetitiveTask ? "repetitive task" : "task"))
									.append(takedFromQueue ? " (taked from queue)" : "").append(" '")
									.append
									(
										WorkerTask.GetInvocationString
										(
											processId, 
											taskId, 
											userName, 
											programName, 
											arguments
										)
									)
									.append("'.")
									.toString()
								);
								
							// Running is saved when the task begins, Finished on success and
							// Error on error or abort.
							SaveTaskState(WorkerThreadState.Running, "");
						}
						else
						{
							if (error == true)
							{
								// Example with ConsecutiveErrors 3 and DelayAfterConsecutiveErrors
								// 10: the first two failures each wait DelayAfterError seconds,
								// the third waits 600 one-second sleeps and resets the count.
								// One-second steps let AbortWhenTaskEnds cut a wait short within
								// about a second.
								repetitiveTaskErrors++;
								if (repetitiveTaskErrors == repetitiveTaskInfo.get_ConsecutiveErrors())
								{
									service.WriteLogMessage
									(
										LogMessageType.Information, 
										new StringBuffer("Too many consecutive errors in ")
										.append(repetitiveTask ? "repetitive task" : "task")
										.append(" '")
										.append
										(
											WorkerTask.GetInvocationString
											(
												processId, 
												taskId, 
												userName, 
												programName, 
												arguments
											)
										)
										.append("'. The object will not be invoked again in the next ")
										.append(repetitiveTaskInfo.get_DelayAfterConsecutiveErrors())
										.append(" minutes.")
										.toString()
									);
									for (int i = 0; i < repetitiveTaskInfo.get_DelayAfterConsecutiveErrors() * 60 && abortWhenTaskEnds == false; i++)
										PalThread.Sleep(1000);
									repetitiveTaskErrors = 0;
								}
								else
								{
									for (int i = 0; i < repetitiveTaskInfo.get_DelayAfterError() && abortWhenTaskEnds == false; i++)
										PalThread.Sleep(1000);
								}
								// A new task id is requested only after a failed run; after a
								// success the next run reuses the same taskId.
								if (abortWhenTaskEnds == false)
									taskId = service.get_KnowledgeBaseProxy().BeginNewRepetitiveTask
									(
										programName, 
										arguments, 
										userName, 
										workstation, 
										service.get_Configuration().get_Port()
									);
							}
							else
								for (int i = 0; i < repetitiveTaskInfo.get_DelayAfterInvoke() && abortWhenTaskEnds == false; i++)
									PalThread.Sleep(1000);
							// Before each repetitive run, waits in 2 s steps while the
							// configuration reports a state other than 0.
							while (service.get_Configuration().get_State() != 0 && abortWhenTaskEnds == false)
								PalThread.Sleep(2000);
						}
						String taskErrorMessage = "";
						// Reset before each run, so error reflects only the run about to start.
						error = false;
						
						// A task that was begun runs even if the thread must end after it; only a
						// repetitive task stops repeating.
						if (abortWhenTaskEnds == false || repetitiveTask == false) 
							service.ReloadDomainIfNeeded(true);
							
						if (abortWhenTaskEnds == false || repetitiveTask == false) 
						{
							// Clears any interrupted-thread registration for this thread id left
							// by an earlier abort before the new run.
							service.get_KnowledgeBaseProxy().RemoveInterruptedThread(thread.get_Id());
							taskErrorMessage = service.get_KnowledgeBaseProxy().Invoke
							(
								userName, 
								workstation, 
								processId, 
								taskId, 
								programName, 
								arguments, 
								outputFile
							);
							// An empty message means success; a repetitive run saves no per-run
							// state and only resets its error count.
							if (taskErrorMessage.equals("")) 
							{
								if (repetitiveTask == false)
									SaveTaskState(WorkerThreadState.Finished, "");
								else
									repetitiveTaskErrors = 0;
							}
							else
							{
								error = true;
								service.WriteLogMessage
								(
									LogMessageType.Error, 
									new StringBuffer("An error was returned by ")
									.append(repetitiveTask ? "repetitive task" : "task")
									.append(" '")
									.append
									(
										WorkerTask.GetInvocationString
										(
											processId, 
											taskId, 
											userName, 
											programName, 
											arguments
										)
									)
									.append("'.")
									.append(PalEnvironment.get_NewLine())
									.append(PalEnvironment.get_NewLine())
									.append(taskErrorMessage)
									.toString()
								);
								SaveTaskState(WorkerThreadState.Error, taskErrorMessage);
							}
						}
					}
					catch (Throwable e)
					{
						// An abort exception, or a thread marked to abort, takes the abort path;
						// anything else is a task or internal error.
						if (PalThread.IsAbortException(e) == false && PalThread.MustAbort() == false)
						{
							error = true;
							e = PalDomain.GetFinalException(e);
							// taskAssigned false means the failure came before a task began, so it
							// is only logged.
							if (taskAssigned == false) 
								service.WriteLogMessage
								(
									LogMessageType.Error, 
									"An unexpected exception was thrown in a thread of the thread pool.", 
									e
								);
							else
							{
								service.WriteLogMessage
								(
									LogMessageType.Error, 
									new StringBuffer("An exception was thrown in ")
									.append(repetitiveTask ? "repetitive task" : "task")
									.append(" '")
									.append
									(
										WorkerTask.GetInvocationString
										(
											processId, 
											taskId, 
											userName, 
											programName, 
											arguments
										)
									)
									.append("'.")
									.toString(), 
									e
								);
								try
								{
									String exceptionMessage = PalException.GetDetailedMessage(e);
									// Every line break becomes CRLF without doubling existing
									// ones: "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
									exceptionMessage = exceptionMessage.replace("\r\n", "\n");
									exceptionMessage = exceptionMessage.replace("\n", "\r\n");
									SaveTaskState
									(
										WorkerThreadState.Error, 
										new StringBuffer("Internal error.")
										.append(PalEnvironment.get_NewLine())
										.append(PalEnvironment.get_NewLine())
										.append(exceptionMessage)
										.toString() 
									);
								}
								catch (Throwable ignore) { }
							}
						}
						else
						{
							// Setting aborted ends the main loop at the next check; state is saved
							// only when a task had been assigned.
							aborted = true;
							if (taskAssigned)
							{
								service.WriteLogMessage
								(
									LogMessageType.Error, 
									new StringBuffer
									(
										(repetitiveTask ? "Repetitive task" : "Task")
									)
									.append(" '")
									.append
									(
										WorkerTask.GetInvocationString
										(
											processId, 
											taskId, 
											userName, 
											programName, 
											arguments
										)
									)
									.append("' was aborted.")
									.toString()
								);
								try
								{
									SaveTaskStateAbort(true);
								}
								catch (Throwable ignore) { }
							}
						}
					}
				}
				finally
				{
					// Terminar la tarea si es que se ha asignado y ha terminado
					if (taskAssigned && (repetitiveTask == false || abortWhenTaskEnds || aborted)) 
					{
						// Runs after a one-shot task, or when a repetitive task stops by abort or
						// AbortWhenTaskEnds; a repetitive task between runs skips this block and
						// stays busy.
						try
						{
							// A repetitive task is marked Finished only once it stops, and
							// only if its last run did not fail and was not aborted.
							if (repetitiveTask && error == false && aborted == false)
								SaveTaskState(WorkerThreadState.Finished,"");
							if (service.get_Configuration().get_DebugMode())
								service.WriteLogMessage
								(
									LogMessageType.Debug, 
									new StringBuffer("End of ")
									.append(repetitiveTask ? "repetitive task" : "task")
									.append(" '")
									.append
									(
										WorkerTask.GetInvocationString
										(
											processId, 
											taskId, 
											userName, 
											programName, 
											arguments
										)
									)
									.append("'.")
									.toString()
								);
						}
						catch (Throwable e)
						{
							service.WriteLogMessage
							(
								LogMessageType.Error, 
								new StringBuffer("An error occurred setting state 'Finished' to task '")
								.append
								(
									WorkerTask.GetInvocationString
									(
										processId, 
										taskId, 
										userName, 
										programName, 
										arguments
									)
								)
								.append("'.")
								.toString(), 
								e
							);
						}
						try
						{
							// The worker leaves the pool's busy set; the second argument is false
							// only after an abort. If this fails, the break ends the thread.
							threadPool.RemoveBusyThread(this, aborted == false, true);
						}
						catch (Throwable e)
						{
							service.WriteLogMessage
							(
								LogMessageType.Error, 
								"An error occurred removing busy thread.", 
								e
							);
							break;
						}
					}
				}
			}
		}
		finally
		{
			try
			{
				// Runs on every exit from the loop, so the pool always hears that this thread
				// ended.
				threadPool.NotifyThreadEnds(this);
			}
			catch (Throwable e)
			{
				service.WriteLogMessage
				(
					LogMessageType.Error, 
					"An error occurred notifing thead ends.", 
					e
				);
			}
		}
	}
	
	public void
	SaveTaskState(int state, String errorText)
	throws ProcessServerException, PalCrossDomainException
	{
		// Pending description and percentage are flushed before the state, so the stored state
		// never precedes its last data. A non-empty result message is logged, not thrown; proxy
		// exceptions propagate.
		SaveTaskData();
		String resultMessage = service.get_KnowledgeBaseProxy().SaveTaskState
		(
			service.get_Configuration().get_Port(), 
			userName, 
			capability, 
			processId, 
			taskId, 
			state,
			errorText
		);
		if (resultMessage.equals("") == false)
			service.WriteLogMessage
			(
				LogMessageType.Error, 
				new StringBuffer("An error occurred setting state of ")
				.append((repetitiveTaskInfo != null ? "repetitive task" : "task"))
				.append(" '")
				.append
				(
					WorkerTask.GetInvocationString
					(
						processId, 
						taskId, 
						userName, 
						programName, 
						arguments
					)
				)
				.append("': ")
				.append(resultMessage)
				.toString()
			);
	}
	
	private void
	SaveTaskStateAbort(boolean success)
	throws ProcessServerException, PalCrossDomainException
	{
		// true stores that the task was aborted; false, from AbortTask after the join timed out,
		// stores that it could not be stopped yet.
		if (success)
			SaveTaskState(WorkerThreadState.Error, "La tarea se abortó y no se pudo completar su ejecución.");
		else
			SaveTaskState(WorkerThreadState.Error, "La tarea no se pudo abortar ya que está en un punto donde no " +
			"se puede cancelar. Se finalizará su ejecución tan pronto como sea posible.");
	}

	public void
	SetBusyInternal(boolean busy)
	{
		// busy is written only here; BeginTask requires it true, and IsTask, the Update methods
		// and AbortTask treat false as idle.
		this.busy = busy;
	}
	
	private void
	SetTaskInfo(String userName, String workstation, int processId, int taskId, String capability, 
	String programName, String[] arguments, boolean outputFile, RepetitiveTaskInfo repetitiveTaskInfo,
	boolean takedFromQueue)
	{
		opMutex.Adquire();
		try
		{
			this.userName = userName;
			this.workstation = workstation;
			this.processId = processId;
			this.taskId = taskId;
			this.capability = capability;
			this.programName = programName;
			this.arguments = arguments;
			this.outputFile = outputFile;
			this.repetitiveTaskInfo = repetitiveTaskInfo;
			this.takedFromQueue = takedFromQueue;
			// The new task starts with nothing pending and a last flush at PalDate.get_MinValue,
			// so its first update flushes at once.
			pendingNewDescription = null;
			pendingNewPercentage = Integer.MIN_VALUE;
			lastTaskDataUpdate = PalDate.get_MinValue();
			lastTaskDataUpdateDescription = false;
			lastTaskDataUpdatePercentage = false;
		}
		finally
		{
			opMutex.Release();
		}
	}
	
	public final boolean
	get_Busy()
	{
		// True only while the flag is set and the current PalThread is alive.
		return (busy && thread.get_IsAlive());
	}
	
	public final PalThread
	get_Thread()
	{
		return thread;
	}
	
	public final int
	get_ProcessId()
	{
		return processId;
	}
	
	public final int
	get_TaskId()
	{
		return taskId;
	}
	
	public final RepetitiveTaskInfo
	get_RepetitiveTaskInfo()
	{
		return repetitiveTaskInfo;
	}
	
	public final boolean
	get_Aborting()
	{
		return aborting;
	}

	public final void
	set_RepetitiveTaskInfo(RepetitiveTaskInfo value)
	{
		repetitiveTaskInfo = value;
	}
	
	/**
	 * Minimum whole seconds between time-based flushes; the strict > in CheckSaveTaskData means a
	 * gap of 6 s or more.
	 */
	public final int UpdateTimeSeconds = 5;
	
	// Delegado del thread del servicio
	private class WorkerThreadStart implements IPalThreadStart
	{
		/**
		 * Adapter that lets PalThread run ThreadStart of the owning worker.
		 */
		public WorkerThreadStart(WorkerThread workerThread)
		{
			this.workerThread = workerThread;
		}
		
		public void 
		ThreadStart()
		{
			workerThread.ThreadStart();
		}
		
		private WorkerThread workerThread;
	}

	private WorkerThreadPool threadPool;
	private PalThread thread;
	private String userName;
	private String workstation;
	private int processId;
	private int taskId;
	private String capability;
	private String programName;
	private String[] arguments;
	private boolean outputFile;
	private boolean takedFromQueue;
	private PalAutoResetEvent startEvent;
	private PalMutex opMutex;
	private volatile boolean busy;
	private volatile boolean abortWhenTaskEnds;
	/**
	 * Set true only inside synchronized(this) in AbortTask and reset in its outer finally.
	 */
	private boolean aborting;
	private WorkerService service;
	private String pendingNewDescription;
	/**
	 * Integer.MIN_VALUE means no pending percentage.
	 */
	private int pendingNewPercentage;
	private PalDate lastTaskDataUpdate;
	private boolean lastTaskDataUpdateDescription;
	private boolean lastTaskDataUpdatePercentage;
	private RepetitiveTaskInfo repetitiveTaskInfo;
	/**
	 * Guards the pending fields, the last-flush fields and the id check in the Update methods.
	 */
	private Object taskDataSync;
	private boolean updateLoadIndicatorAtBegin;
}
