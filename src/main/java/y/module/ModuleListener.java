package y.module;

/**
 * Listens to the phases of a {@link YModule} run, e.g. to show progress.
 * The callbacks come in the thread the module runs in.
 * @see YModule#addModuleListener
 */
public interface ModuleListener
{
  /** Called before the module's <code>init</code>. */
  void moduleInitializing(YModule module);

  /** Called before the module's <code>mainrun</code>. */
  void moduleMainRunStarting(YModule module);

  /** Called after the module's <code>mainrun</code> returned normally. */
  void moduleMainRunFinished(YModule module);

  /** Called after the module's <code>dispose</code>, also if it threw. */
  void moduleDisposed(YModule module);

  /** Called when the module's run threw <code>t</code>. */
  void exceptionThrown(YModule module, Throwable t);
}
