// Stand-in for the host IDE's indexer: reports the data of the file its context names.
package oracle.ide.index;

public interface Indexer
{
  void startIndexing(IndexingContext context);
  void index(IndexingContext context, DataCollector collector);
  void endIndexing(IndexingContext context);
}
