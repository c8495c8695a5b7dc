package oracle.ideimpl.index;

import oracle.ideimpl.index.task.ProgressMonitor;

/**
 * The progress of a build or query of the index.
 */
final class IndexProgressMonitor extends ProgressMonitor
{
}
