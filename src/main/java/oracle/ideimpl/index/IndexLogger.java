/*
 * Holds the one shared logger, named oracle.ideimpl.index, that the index classes fetch through
 * getLogger.
 */
package oracle.ideimpl.index;

import java.util.logging.Logger;

/**
 * The logger of the index.
 */
final class IndexLogger
{
  private static final Logger LOGGER = Logger.getLogger("oracle.ideimpl.index");

  private IndexLogger()
  {
  }

  static Logger getLogger()
  {
    return LOGGER;
  }
}
