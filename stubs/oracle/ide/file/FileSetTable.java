// Stand-in for the host IDE's file set table: the files of a file set as they are on disk at each
// call, each with an id that stays the same, and the changes between versions of the table.
package oracle.ide.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import oracle.ide.net.JarUtil;
import oracle.ide.persistence.Storage;

public final class FileSetTable extends FileTable
{
  private static final Map<Storage, Map<FileSet, FileSetTable>> TABLES =
    new HashMap<Storage, Map<FileSet, FileSetTable>>();
  private static final AtomicLong COOKIES = new AtomicLong(System.nanoTime() & Long.MAX_VALUE);

  /** What the table knows of one file. */
  private static final class Entry
  {
    URL url;
    long lastModified;
    long length;
    int addedAt;
    int changedAt;
    boolean present;
  }

  private final FileSet fileSet;
  private final long cookie = COOKIES.incrementAndGet();
  private final Map<String, Integer> ids = new HashMap<String, Integer>();
  private final List<Entry> entries = new ArrayList<Entry>();
  private int version;

  private FileSetTable(FileSet fileSet)
  {
    this.fileSet = fileSet;
  }

  public static FileSetTable getInstance(Storage storage, FileSet fileSet)
  {
    synchronized (TABLES) {
      return TABLES.computeIfAbsent(storage, s -> new HashMap<FileSet, FileSetTable>())
        .computeIfAbsent(fileSet, FileSetTable::new);
    }
  }

  public synchronized Collection<URL> getFiles() throws IOException
  {
    scan();
    List<URL> files = new ArrayList<URL>();
    for (Entry entry : entries) {
      if (entry.present) files.add(entry.url);
    }
    return files;
  }

  public synchronized int getId(URL url)
  {
    Integer id = ids.get(url.toString());
    return id == null || !entries.get(id).present ? -1 : id;
  }

  public synchronized URL getURL(int id) throws IOException
  {
    return id < 0 || id >= entries.size() ? null : entries.get(id).url;
  }

  public synchronized long getLength(int id)
  {
    return entries.get(id).length;
  }

  public synchronized long getLastModified(int id)
  {
    return entries.get(id).lastModified;
  }

  /** The table rereads the disk at each call, so there is nothing to watch while it is active. */
  public void activate()
  {
  }

  public void deactivate()
  {
  }

  /**
   * Tells the listener, once, the changes since the given version (every file as added for
   * version 0 or cookie -1), with the table's current version and cookie.
   */
  public synchronized void getChangesSince(int since, long sinceCookie,
                                           FileChangeListener listener)
    throws IOException, FileChangesExpiredException
  {
    if (sinceCookie != -1 && sinceCookie != cookie) throw new FileChangesExpiredException();
    scan();

    boolean all = since == 0 || sinceCookie == -1;
    List<FileChange> changes = new ArrayList<FileChange>();
    for (int id = 0; id < entries.size(); id++) {
      Entry entry = entries.get(id);
      if (all ? entry.present : entry.changedAt > since) {
        FileChange.Type type = !entry.present ? FileChange.Type.REMOVED
          : all || entry.addedAt > since ? FileChange.Type.ADDED : FileChange.Type.MODIFIED;
        changes.add(new FileChange(type, id, entry.lastModified));
      }
    }
    listener.filesChanged(fileSet, new FileChanges(changes, version, cookie));
  }

  /** Reads the files as they are now; any difference from the last read makes a new version. */
  private void scan() throws IOException
  {
    Map<String, long[]> found = list();
    int next = version + 1;
    boolean changed = false;

    for (Map.Entry<String, long[]> file : found.entrySet()) {
      Integer id = ids.get(file.getKey());
      Entry entry;
      if (id == null) {
        entry = new Entry();
        entry.url = new URL(file.getKey());
        ids.put(file.getKey(), entries.size());
        entries.add(entry);
      }
      else {
        entry = entries.get(id);
        if (entry.present && entry.lastModified == file.getValue()[0]
            && entry.length == file.getValue()[1]) continue;
      }
      if (!entry.present) entry.addedAt = next;
      entry.present = true;
      entry.changedAt = next;
      entry.lastModified = file.getValue()[0];
      entry.length = file.getValue()[1];
      changed = true;
    }
    for (Entry entry : entries) {
      if (entry.present && !found.containsKey(entry.url.toString())) {
        entry.present = false;
        entry.changedAt = next;
        changed = true;
      }
    }
    if (changed) version = next;
  }

  /** URL text to {last modified, length} of each file under the root. */
  private Map<String, long[]> list() throws IOException
  {
    Map<String, long[]> files = new LinkedHashMap<String, long[]>();
    URL root = fileSet.getRoot();

    if (JarUtil.isJarURL(root)) {
      String text = root.toString();
      String prefix = text.substring(text.indexOf("!/") + 2);
      File jar = new File(URI.create(JarUtil.getJarFileURL(root).toString()));
      if (!jar.isFile()) return files;
      try (JarFile jarFile = new JarFile(jar)) {
        for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); ) {
          JarEntry entry = e.nextElement();
          if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
            // The entry's name escaped as a URL path, as a directory's files are.
            String path = new URI(null, null, "/" + entry.getName(), null).getRawPath();
            files.put("jar:" + JarUtil.getJarFileURL(root) + "!" + path,
                      new long[] { entry.getTime(), entry.getSize() });
          }
        }
      }
      catch (URISyntaxException e) {
        throw new IOException(e);
      }
    }
    else {
      java.nio.file.Path start = Paths.get(URI.create(root.toString()));
      if (!Files.exists(start)) return files;
      try (Stream<java.nio.file.Path> walk = Files.walk(start)) {
        for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) walk.sorted()::iterator) {
          if (Files.isRegularFile(file)) {
            files.put(file.toUri().toURL().toString(),
                      new long[] { Files.getLastModifiedTime(file).toMillis(), Files.size(file) });
          }
        }
      }
    }
    return files;
  }
}
