package Dlya.ProcessServer.Common;

/**
 * Answer to a wait registration: whether the caller must block, and the error flag when the
 * process already ended.
 */
public class RegisterWaitProcessResult {
    private boolean needWait;
    private boolean processHasErrors;

    public RegisterWaitProcessResult(boolean needWait
            , boolean processHasErrors) {
        this.needWait = needWait;
        this.processHasErrors = processHasErrors;
    }

    /// <summary>
    /// If the client needs to wait for the process.
    /// </summary>
    public final boolean get_NeedWait() {
        return needWait;
    }

    /// <summary>
    /// If the process that is being waited for has errors.
    /// </summary>
    public final boolean get_ProcessHasErrors() {
        return processHasErrors;
    }
}
