/*
 * Keeps a two-way mapping between file-table IDs and index IDs, and answers file-metadata queries
 * against it. getInstance rebuilds the mapping from saved bytes, or starts empty, and then replays
 * the file table's changes since the stored version and cookie. Each added or modified file gets a
 * fresh index ID, so IDs issued for an earlier copy of that file stop being valid. Queries scan
 * the file table or the mapping and report matching index IDs to a ResultCollector. save() writes
 * nextId and the index-to-file pairs through the nested assembly factory, and each instance
 * activates its file table until release() is called.
 */
package oracle.ideimpl.index;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.ide.file.FileChange;
import oracle.ide.file.FileChangeListener;
import oracle.ide.file.FileChanges;
import oracle.ide.file.FileChangesExpiredException;
import oracle.ide.file.FileScope;
import oracle.ide.file.FileSetTable;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryFailedException;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.IntHashMap;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.AssemblyFactory;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.VariableLengthIntArrayFactory;

/**
 * A table in which all indexed files are given a unique ID. These IDs are
 * tracked when the file table changes.
 */
final class IndexIdTable {
    /**
     * Shared, stateless converter between IndexIdTableData and the byte form used by getInstance
     * and save.
     */
    private static final AssemblyFactory ASSEMBLY_FACTORY =
                                    new IndexIdTableAssemblyFactory();
    
    /**
     * The object code used to represent the index ID table on disk.
     */
    public static final byte STORAGE_CODE = (byte)'R';
    
    /**
     * Every criteria key this table can answer; query() and isFileQuery skip any other key.
     */
    private static final Set<String> FILE_QUERIES;
    static {
    // Lookup is by exact string equality, so the keys are case-sensitive.
    FILE_QUERIES = new HashSet<String>(Arrays.asList
            ("file.all",
             "file.name",
             "file.extension",
             "file.modified.after",
             "file.modified.at.or.after",
             "file.modified.at.or.before",
             "file.modified.before",
             "file.name.contains",
             "file.name.starts.with",
             "file.name.ends.with",
             "file.size.equals",
             "file.size.greater",
             "file.size.greater.or.equal",
             "file.size.less",
             "file.size.less.or.equal"));
    }
    
    /**
     * Activated in the constructor and deactivated by release(); it also supplies URLs, lengths
     * and modification times for queries.
     */
    private final FileSetTable fileTable;
    /**
     * Version from the last FileChanges batch seen in getInstance; a later getInstance call passes
     * it back to getChangesSince.
     */
    private final int version;
    private final long cookie;
    /**
     * Next index ID to hand out, persisted by save() so IDs are not reused after a reload.
     */
    private final int nextId;
    /**
     * Holds only current IDs: when a file is re-registered, its previous index ID is removed from
     * this map.
     */
    private final IntHashMap<Integer> indexIdToFileId;
    /**
     * Inverse of indexIdToFileId, used to turn a file found through the file table into its index
     * ID.
     */
    private final IntHashMap<Integer> fileIdToIndexId;
    /**
     * Only the index IDs assigned while replaying changes in getInstance, each with the file's
     * last-modified time at that change; save() does not persist it.
     */
    private final IntHashMap<Long> timestamps;
    
    /**
     * Returns a fully constructed index ID table. The specified table data is
     * then updated to reflect the files that have changed in the file table.
     */
    public static IndexIdTable getInstance(FileSetTable fileTable,
                                           byte[] tableData, int version,
                                           long cookie)
    throws InterruptedException, AssemblyException, IOException,
           FileChangesExpiredException {
        // Left empty when no changes are replayed, which makes getChangedFiles return an empty
        // array.
        final IntHashMap<Long> timestamps = new IntHashMap<Long>();
        final IndexIdTableData data;
        if (tableData != null) {
            // The assembled object has both maps filled in, because assembleImpl rebuilds the
            // inverse map from the saved pairs.
            data = (IndexIdTableData)ASSEMBLY_FACTORY.assemble(tableData);
        } else {
            // A fresh table starts with nextId 0 and no entries.
            data = new IndexIdTableData();
        }
        
        // One-element arrays let the anonymous listener pass values out, because it can only
        // capture final locals; if the listener is never called, both stay 0.
        final int[] newVersion = new int[1];
        final long[] newCookie = new long[1];
        // The listener mutates data and timestamps directly, so the finished table is built from
        // state this callback leaves behind.
        FileChangeListener listener = new FileChangeListener() {
            @Override
            public void filesChanged(FileScope scope, FileChanges changes) {
                // Records the batch's version and cookie; if there are several batches, the last
                // one wins.
                newVersion[0] = changes.getVersion();
                newCookie[0] = changes.getCookie();
                
                for (FileChange change : changes) {
                    switch (change.getChangeType()) {
                        case ADDED:
                        case BUFFER_MODIFIED:
                        case MODIFIED: {
                            // Example: file 7 holds index ID 3 and nextId is 10; a MODIFIED change
                            // maps 10 to 7, drops 3, points 7 at 10 and leaves nextId at 11.
                            int id = data.nextId++;
                            data.indexIdToFileId.put(id, change.getId());
                            timestamps.put(id, change.getLastModified());
                            Integer oldId =
                                    data.fileIdToIndexId.get(change.getId());
                            // For a newly added file there is no old ID, so nothing is removed.
                            if (oldId != null) {
                                data.indexIdToFileId.remove(oldId);
                            }
                            data.fileIdToIndexId.put(change.getId(), id);
                            break;
                        }
                        case REMOVED: {
                            // Removing from fileIdToIndexId first returns the index ID that must
                            // also leave the forward map.
                            Integer oldId =
                                    data.fileIdToIndexId.remove(change.getId());
                            if (oldId != null) {
                                data.indexIdToFileId.remove(oldId);
                            }
                            break;
                        }
                    }
                }
            }
        };
        
        // Replays every change since the saved version and cookie through the listener above.
        fileTable.getChangesSince(version, cookie, listener);
        
        // Passes the live maps without copying, so the new table owns the state the listener
        // built.
        return new IndexIdTable(fileTable, newVersion[0], newCookie[0],
                                data.nextId, data.indexIdToFileId,
                                data.fileIdToIndexId, timestamps);
    }
    
    private IndexIdTable(FileSetTable fileTable, int version, long cookie,
                         int nextId, IntHashMap<Integer> indexIdToFileId,
                         IntHashMap<Integer> fileIdToIndexId,
                         IntHashMap<Long> timestamps) {
        this.fileTable = fileTable;
        this.version = version;
        this.cookie = cookie;
        this.nextId = nextId;
        this.indexIdToFileId = indexIdToFileId;
        this.fileIdToIndexId = fileIdToIndexId;
        this.timestamps = timestamps;
        
        // Keep the file table active while this object refers to it;
        // release() deactivates it again.
        fileTable.activate();
    }
    
    /**
     * Returns the serialized form of the index ID table.
     */
    public byte[] save() throws AssemblyException {
        // An empty inverse map is passed because disassembleImpl writes only nextId and
        // indexIdToFileId; the inverse is rebuilt on load.
        IndexIdTableData data =
                new IndexIdTableData(nextId, indexIdToFileId,
                                     new IntHashMap<Integer>());
        return ASSEMBLY_FACTORY.disassemble(data);
    }
    
    /**
     * Returns the table's version.
     */
    public long getVersion() {
        // The int version is widened to long on return.
        return version;
    }
    
    /**
     * Returns the most recently received cookie.
     */
    public long getCookie() {
        // This is the cookie from the last change batch seen by getInstance, and is 0 if none
        // arrived.
        return cookie;
    }
    
    /**
     * Returns the file table on which this table is based.
     */
    public FileSetTable getFileTable() {
        // The same instance that was passed to getInstance and activated by the constructor.
        return fileTable;
    }
    
    /**
     * Returns the index IDs of the files that changed while this table was
     * brought up to date.
     */
    public int[] getChangedFiles() throws InterruptedException {
        // The keys of timestamps are exactly the IDs assigned during the change replay.
        if (timestamps != null) {
            int[] changes = new int[timestamps.size()];
            int i = 0;
            // Order follows the map's iteration order, not the order of the changes.
            for (int id : timestamps.keySet()) {
                changes[i++] = id;
            }
            return changes;
        }
        
        return new int[0];
    }
    
    /**
     * Returns true if the specified index ID is present for a file in the
     * table.
     */
    public boolean isValid(int id) {
        // An ID replaced by a later modification, or whose file was removed, is no longer a key
        // here, so it reports false.
        return (indexIdToFileId == null) ?
                    false : indexIdToFileId.containsKey(id);
    }
    
    /**
     * Returns the file table ID associated with the file with the given
     * indexing ID.
     */
    public int getFileTableId(int id) {
        // Returns -1 for an ID that is unknown or no longer current.
        if (indexIdToFileId != null) {
            Integer fileId = indexIdToFileId.get(id);
            if (fileId != null) {
                return fileId;
            }
        }
        
        return -1;
    }
    
    /**
     * Returns the URL of the specified indexed file.
     */
    public URL getFileURL(int id) throws InterruptedException {
        if (indexIdToFileId != null) {
            Integer fileId = indexIdToFileId.get(id);
            if (fileId != null) {
                try {
                    // Looks up the URL in the file table at call time; an IOException makes this
                    // return null, the same as an unknown ID.
                    return fileTable.getURL(fileId);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the last modification time of the specified indexing ID.
     */
    public long getTimestamp(int id) {
        // IDs loaded from saved data have no timestamp, so they get -1 as unknown IDs do.
        if (timestamps != null) {
            Long timestamp = timestamps.get(id);
            if (timestamp != null) {
                return timestamp;
            }
        }
        
        return -1;
    }
    
    /**
     * Executes the specified criteria. The given collector is updated with the
     * results.
     */
    void query(QueryCriteria criteria, ResultCollector results,
               boolean endResults)
    throws InterruptedException, QueryFailedException {
        //  Make a copy of the criteria since the name and extension entries
        //  are removed from it below.
        QueryCriteria copy = new QueryCriteria();
        // The copy is made before any removal, so the caller's criteria is left unchanged.
        copy.putAll(criteria);

        // Handle name & extension queries if present
        handleNameAndExtensionQueries(copy, results, endResults);

        // By now file.name and, when a name was given, file.extension have been taken out of the
        // copy, so they are not handled again below.
        Set<Map.Entry<Object,Object>> entries = copy.entrySet();
        Iterator<Map.Entry<Object,Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            // Thread.interrupted() clears the thread's interrupt flag before this throws, so the
            // flag is not left set for later code.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Map.Entry<Object,Object> entry = iterator.next();

            Object key = entry.getKey();
            // Keys outside FILE_QUERIES are left for other handlers and get no result set here.
            if (!isFileQuery(key)) {
                continue;
            }

            // A set is marked as the end only when the caller asked for an end and no entries
            // remain in the iteration.
            results.startResultSet(endResults && !iterator.hasNext());
            // Keys and values are cast to String, so callers must store string values for these
            // keys.
            handleQuery((String)key, (String)entry.getValue(), results);
            results.endResultSet();
        }
    }
    
    /**
     * Releases this object's hold on the FileSetTable.
     */
    public void release() {
        // Balances the activate() call made in the constructor; call it once when this table is no
        // longer used.
        fileTable.deactivate();
    }
    
    /**
     * Outputs the ID table information to the index log.
     */
    void dump() {
        // Returns before building the string when FINEST logging is off, which avoids walking the
        // whole map.
        if (!IndexLogger.getLogger().isLoggable(Level.FINEST)) {
            return;
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("Index ID table for " + fileTable + ':' + '\n');
        
        if (indexIdToFileId.isEmpty()) {
            builder.append(" <Emtpy>");
        } else {
            Iterator<Integer> keyIterator =
                    indexIdToFileId.keySet().iterator();
            while (keyIterator.hasNext()) {
                int indexId = keyIterator.next();
                // Unboxing cannot fail here, because the key was just read from the same map.
                int fileId = indexIdToFileId.get(indexId);
                builder.append(" " + indexId + " -> " + fileId + '\n');
            }
        }
        
        IndexLogger.getLogger().finest(builder.toString());
    }

    /**
     * Returns true if the given key is a file query.
     */
    static boolean isFileQuery(Object key) {
        // Lets code outside this class tell whether a criteria key belongs to this table.
        return FILE_QUERIES.contains(key);
    }
    
    /**
     * Handles file.name, together with file.extension, as a single result set; with no name
     * present, it does nothing and also leaves file.extension for handleQuery.
     */
    private void handleNameAndExtensionQueries(QueryCriteria criteria,
                                               ResultCollector results,
                                               boolean endResults)
                    throws InterruptedException, QueryFailedException {
        try {
            // Removing the keys here keeps query() from running them again as separate queries.
            String name = (String)criteria.remove("file.name");
            if (name != null) {
                String extension =
                    (String)criteria.remove("file.extension");
                // If there are multiple extensions, they're separated by |
                // characters.
                String[] extensions = extension == null ? null :
                                          extension.split("\\|");
                // This set is the end only if nothing else is left in the criteria after the
                // removals.
                results.startResultSet(endResults && criteria.isEmpty());
                for (URL url : fileTable.getFiles()) {
                    String fileName = URLFileSystem.getFileName(url);
                    String suffix = URLFileSystem.getSuffix(url);
                    // Drops whatever getSuffix returns from the end of the name; if it returns
                    // ".java" for "Foo.java", the name compared is "Foo".
                    fileName =
                            fileName.substring(0, fileName.length() -
                                               suffix.length());
                    // The base-name match is exact and case-sensitive, unlike the
                    // name.starts.with, ends.with and contains queries.
                    if (!fileName.equals(name)) {
                        continue;
                    }
                    boolean match = false;
                    // Suffixes match without regard to case; if no extension was given, any suffix
                    // matches.
                    if (extensions != null) {
                        for (String current : extensions) {
                            if (suffix.equalsIgnoreCase(current)) {
                                match = true;
                                break;
                            }
                        }
                    } else {
                        match = true;
                    }
                    if (!match) {
                        continue;
                    }
                    int fileId = fileTable.getId(url);
                    // Files that are in the file table but have no index ID are skipped, so only
                    // indexed files are reported.
                    if (fileId != -1) {
                        Integer indexId = fileIdToIndexId.get(fileId);
                        if (indexId != null) {
                            results.add("file.name",
                                        indexId, url);
                        }
                    }
                }
                results.endResultSet();
            }
        } catch (IOException e) {
            // I/O failures from the file table are wrapped so callers only see
            // QueryFailedException.
            throw new QueryFailedException(e);
        }
    }
    
    /**
     * Handles a single file query.
     */
    private void handleQuery(String key, String value,
                             ResultCollector results)
    throws InterruptedException, QueryFailedException {
        try {
            if ("file.all".equals(key)) {
                // Reports every current index ID without a URL.
                for (int indexId : indexIdToFileId.keySet()) {
                    results.add(key, indexId);
                }
            } else if ("file.extension".equals(key)) {
                // A null value gives no results.
                if (value != null) {
                    // If there are multiple extensions, they're separated by |
                    // characters.
                    String[] extensions = value.split("\\|");
                    // Scans every file in the file table rather than the index map, then keeps
                    // only files that have an index ID.
                    for (URL url : fileTable.getFiles()) {
                        String suffix = URLFileSystem.getSuffix(url);
                        for (String current : extensions) {
                            if (suffix.equalsIgnoreCase(current)) {
                                int fileId = fileTable.getId(url);
                                if (fileId != -1) {
                                    Integer indexId =
                                            fileIdToIndexId.get(fileId);
                                    if (indexId != null) {
                                        results.add(key, indexId, url);
                                        // The break stops the same file from being added twice
                                        // when the list repeats a suffix, as in "java|JAVA".
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("file.name.starts.with".equals(key)) {
                // Each name query scans every current index ID and fetches its URL from the file
                // table; a null URL skips that entry.
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    URL url = fileTable.getURL(fileId);
                    if (url != null) {
                        String fileName = URLFileSystem.getFileName(url);
                        String suffix = URLFileSystem.getSuffix(url);
                        String name =
                                fileName.substring(0, fileName.length() -
                                                   suffix.length());
                        // Both sides are lower-cased, so the match ignores case; the suffix is
                        // stripped first, so it is never part of the match.
                        if (name.toLowerCase().startsWith(value.toLowerCase())) {
                            results.add(key, indexId, url);
                        }
                    }
                }
            } else if ("file.name.ends.with".equals(key)) {
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    URL url = fileTable.getURL(fileId);
                    if (url != null) {
                        String fileName = URLFileSystem.getFileName(url);
                        String suffix = URLFileSystem.getSuffix(url);
                        String name =
                                fileName.substring(0, fileName.length() -
                                                   suffix.length());
                        // Same name derivation as starts.with, but the value is tested against the
                        // end of the name.
                        if (name.toLowerCase().endsWith(value.toLowerCase())) {
                            results.add(key, indexId, url);
                        }
                    }
                }
            } else if ("file.name.contains".equals(key)) {
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    URL url = fileTable.getURL(fileId);
                    if (url != null) {
                        String fileName = URLFileSystem.getFileName(url);
                        String suffix = URLFileSystem.getSuffix(url);
                        String name =
                                fileName.substring(0, fileName.length() -
                                                   suffix.length());
                        // Same name derivation, with a case-insensitive substring test.
                        if (name.toLowerCase().contains(value.toLowerCase())) {
                            results.add(key, indexId, url);
                        }
                    }
                }
            } else if ("file.size.equals".equals(key)) {
                // A value that is not a number throws NumberFormatException, which is not wrapped
                // in QueryFailedException.
                long targetLength = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    // Sizes come from the file table at query time, not from anything stored in
                    // this table.
                    long length = fileTable.getLength(fileId);
                    if (length == targetLength) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.size.greater".equals(key)) {
                // Strictly greater; a length equal to the target is not reported.
                long targetLength = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long length = fileTable.getLength(fileId);
                    if (length > targetLength) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.size.greater.or.equal".equals(key)) {
                // Inclusive form of the check above.
                long targetLength = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long length = fileTable.getLength(fileId);
                    if (length >= targetLength) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.size.less".equals(key)) {
                // Strictly less than the target length.
                long targetLength = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long length = fileTable.getLength(fileId);
                    if (length < targetLength) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.size.less.or.equal".equals(key)) {
                // Inclusive form of the check above.
                long targetLength = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long length = fileTable.getLength(fileId);
                    if (length <= targetLength) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.modified.after".equals(key)) {
                // The value is parsed as a long time and compared with the file table's current
                // last-modified time, not with the timestamps map.
                long targetModified = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    // Strictly after; a file modified at exactly the target time is not reported.
                    long lastModified = fileTable.getLastModified(fileId);
                    if (lastModified > targetModified) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.modified.at.or.after".equals(key)) {
                // Inclusive form of the check above.
                long targetModified = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long lastModified = fileTable.getLastModified(fileId);
                    if (lastModified >= targetModified) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.modified.before".equals(key)) {
                // Strictly before the target time.
                long targetModified = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long lastModified = fileTable.getLastModified(fileId);
                    if (lastModified < targetModified) {
                        results.add(key, indexId);
                    }
                }
            } else if ("file.modified.at.or.before".equals(key)) {
                // Inclusive form of the check above.
                long targetModified = Long.parseLong(value);
                
                for (int indexId : indexIdToFileId.keySet()) {
                    int fileId = indexIdToFileId.get(indexId);
                    
                    long lastModified = fileTable.getLastModified(fileId);
                    if (lastModified <= targetModified) {
                        results.add(key, indexId);
                    }
                }
            }
        } catch (IOException e) {
            // Wraps I/O errors from getFiles, getId, getURL, getLength or getLastModified.
            throw new QueryFailedException(e);
        }
    }
    
    /**
     * A simple container class for the information that must be persisted to
     * disk.
     */
    private static final class IndexIdTableData {
        /**
         * Not final, because the change listener in getInstance increments it in place.
         */
        private int nextId;
        private final IntHashMap<Integer> indexIdToFileId;
        /**
         * Never written to disk; assembleImpl rebuilds it by inverting the saved pairs.
         */
        private final IntHashMap<Integer> fileIdToIndexId;
        
        IndexIdTableData() {
            // Starting state for a table with no saved data.
            this(0, new IntHashMap<Integer>(), new IntHashMap<Integer>());
        }
        
        IndexIdTableData(int nextId, IntHashMap<Integer> indexIdToFileId,
                         IntHashMap<Integer> fileIdToIndexId) {
            this.nextId = nextId;
            this.indexIdToFileId = indexIdToFileId;
            this.fileIdToIndexId = fileIdToIndexId;
        }
    }
    
    /**
     * On-disk layout is nextId as an int, then an array of index IDs, then an array of file IDs,
     * where the entries at the same position form one pair.
     */
    private static final class IndexIdTableAssemblyFactory
    extends ObjectFactory {
        public byte getObjectCode() {
            // Identifies this object type in the assembly stream.
            return IndexIdTable.STORAGE_CODE;
        }
        
        public Object assembleImpl(DataInput input)
        throws IOException, AssemblyException {
            int nextId = input.readInt();
            IntHashMap<Integer> indexIdToFileId = new IntHashMap<Integer>();
            IntHashMap<Integer> fileIdToIndexId = new IntHashMap<Integer>();
            
            int[] keys = (int[])VariableLengthIntArrayFactory
                    .VARIABLE_LENGTH_INT_ARRAY_FACTORY.assemble(input);
            int[] values = (int[])VariableLengthIntArrayFactory
                    .VARIABLE_LENGTH_INT_ARRAY_FACTORY.assemble(input);
            
            // Arrays of different lengths cannot be paired, so the data is rejected.
            if (keys.length != values.length) {
                throw new AssemblyException("invalid ID table", this);
            }
            
            for (int i = 0; i < keys.length; i++) {
                indexIdToFileId.put(keys[i], values[i]);
                // If a file ID appears in more than one pair, the inverse map keeps the last one
                // read.
                fileIdToIndexId.put(values[i], keys[i]);
            }
            
            return new IndexIdTableData(nextId, indexIdToFileId,
                                        fileIdToIndexId);
        }
        
        public void disassembleImpl(Object object, DataOutput output)
        throws IOException, ClassCastException, AssemblyException {
            IndexIdTableData data = (IndexIdTableData)object;
            
            output.writeInt(data.nextId);
            
            // Only this map is written; the inverse map in data is ignored, which is why save()
            // can pass an empty one.
            final IntHashMap<Integer> indexIdToFileId = data.indexIdToFileId;
            int[] keys = new int[indexIdToFileId.size()];
            int[] values = new int[indexIdToFileId.size()];
            int i = 0;
            Iterator<Integer> keyIterator =
                    indexIdToFileId.keySet().iterator();
            while (keyIterator.hasNext()) {
                Integer key = keyIterator.next();
                keys[i] = key;
                // Keys and values are filled in the same step, so position i in both arrays
                // describes one mapping.
                values[i++] = indexIdToFileId.get(key);
            }
            
            // Keys are written before values, which is the order assembleImpl reads them back.
            VariableLengthIntArrayFactory.VARIABLE_LENGTH_INT_ARRAY_FACTORY
                    .disassemble(keys, output);
            VariableLengthIntArrayFactory.VARIABLE_LENGTH_INT_ARRAY_FACTORY
                    .disassemble(values, output);
        }
    }
}
