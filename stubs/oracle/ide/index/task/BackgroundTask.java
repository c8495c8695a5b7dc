// Stand-in for the host IDE's background task: a future with progress.
package oracle.ide.index.task;

import java.util.concurrent.Future;

import oracle.ide.index.QueryProgress;

public interface BackgroundTask<V> extends Future<V>, QueryProgress
{
}
