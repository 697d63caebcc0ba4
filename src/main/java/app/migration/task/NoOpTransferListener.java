package app.migration.task;

/**
 * Adds no behavior of its own; every listener callback keeps the interface's own behavior.
 */
public class NoOpTransferListener implements TransferTask.TransferListener {
}
