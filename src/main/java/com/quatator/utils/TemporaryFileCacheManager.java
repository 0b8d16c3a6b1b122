package com.quatator.utils;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * This class manages a repository of memory blocks kept in temporary files, each of them associated with a key.
 * 
 * NOTE:: This class is not thread safe and must be externally synchronized.
 */
final public class TemporaryFileCacheManager implements Serializable
{
    /**
     * Each key maps to the path of one temp file holding its bytes. A file stays on disk until
     * deleteEntry, update, deleteEntireCache or finalize removes it. The comparator passed to init
     * is stored inside the TreeMap, so it must also be Serializable for this object to serialize.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(TemporaryFileCacheManager.class.getPackage().getName());

    /**
     * Determines if a de-serialized file is compatible with this class.
     */
    private static final long serialVersionUID = 255344002785068672L;

    /**
     * Associate the memory block specific key associated with a given TEMP file.
     */
    private Map<Object, String> repository;

    /**
     * The directory that we will place cache items into.
     */
    private File cacheDirectory;

    /**
     * The prefix used for all temp files placed into the cache directory.
     */
    private String prefix;

    /**
     * The suffix used for all temp files placed into the cache directory.
     */
    private String suffix;

    /**
     * Creates an instance and does not initialize it (use init() to do that).
     */
    public TemporaryFileCacheManager()
    {

    }

    /**
     * Creates an instance and may initialize it if desired.
     * 
     * @param initNowWithDefaults
     *            (boolean) set to true to do auto init.
     * @throws APException
     *             if the init fails.
     */
    public TemporaryFileCacheManager(boolean initNowWithDefaults) throws APException
    {
        // With false, repository stays null and every method that touches it fails until init is
        // called.
        if (initNowWithDefaults)
        {
            init();
        }
    }

    /**
     * Creates an instance and initializes it.
     * 
     * @param prefix
     *            (String) The prefix string to be used in generating the temp file names
     * @param suffix
     *            (String) The suffix string to be used in generating the temp file names
     * @param tempFileDirectory
     *            (String) The directory to place the temporary files into. If null, uses the default temp file directory.
     * @param comparitor
     *            (Comparator) Controls the position of the key within the repository.
     * @throws APException
     */
    public TemporaryFileCacheManager(String prefix, String suffix, String tempFileDirectory, Comparator<Object> comparitor) throws APException
    {
        init(prefix, suffix, tempFileDirectory, comparitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Files still on disk are removed only when the collector finalizes this instance, so
        // callers that need prompt cleanup should call deleteEntireCache themselves.
        deleteEntireCache();
        super.finalize();
    }

    /**
     * Initializes this object with the default values.
     * 
     * @throws APException
     *             if the init fails.
     */
    public void init() throws APException
    {
        // These defaults write "agp*.tmp" files into the system temp directory.
        init("agp", ".tmp", null, null);
    }

    /**
     * Initializes this object with values.
     * 
     * @param prefix
     *            (String) Files prefix (e.g. "agp").
     * @param suffix
     *            (String) Files suffix (e.g. ".tmp").
     * @param tempFileDirectory
     *            (String) The directory to place the temporary files into. If null, uses the default temp file directory.
     * @param comparitor
     *            (Comparator) Controls the position of the key within the repository.
     * @throws APException
     *             if the init fails.
     */
    public void init(String prefix, String suffix, String tempFileDirectory, Comparator<Object> comparitor) throws APException
    {
        // File.createTempFile needs a prefix of at least three characters and treats a null suffix
        // as ".tmp", so these values are checked only when add runs.
        this.prefix = prefix;
        this.suffix = suffix;
        // Without a comparator the TreeMap uses natural ordering, so every key must be Comparable
        // to the others and a null key throws NullPointerException.
        if (comparitor != null)
        {
            this.repository = new TreeMap<Object, String>(comparitor);
        }
        else
        {
            // A later call to init starts an empty map and drops the paths held before; call
            // deleteEntireCache first to remove those files.
            this.repository = new TreeMap<Object, String>();
        }

        // With a null directory, cacheDirectory keeps its current value; a null value makes
        // createTempFile use the default temp directory.
        if (tempFileDirectory != null)
        {
            try
            {
                this.cacheDirectory = new File(tempFileDirectory);

                if (!this.cacheDirectory.exists())
                {
                    if (!this.cacheDirectory.mkdirs())
                    {
                        throw new APException("Could not create directory tree: '" + tempFileDirectory + "' for temp file cache repository");
                    }
                }
            }
            catch (SecurityException sex)
            {
                throw new APException(sex);
            }
        }
    }

    /**
     * Add a memory block based on the input key.
     * 
     * @param key
     *            (Object) the key to be associated with this memory block.
     * @param memoryBlock
     *            (byte[]) the memory block to add.
     * @throws APException
     *             if the add fails.
     */
    public void add(Object key, byte[] memoryBlock) throws APException
    {
        String tempFileName = null;
        FileOutputStream fileOutputStream = null;
        File tempFile = null;
        try
        {
            // createTempFile picks a unique name, so adding the same key twice writes two files;
            // put keeps only the latest path.
            tempFile = File.createTempFile(this.prefix, this.suffix, this.cacheDirectory); // put in the temp file repository.
            fileOutputStream = new FileOutputStream(tempFile);
            fileOutputStream.write(memoryBlock);
            // The key is mapped only after the write succeeds, so a failed write leaves the
            // repository unchanged.
            this.repository.put(key, tempFile.getPath());
            tempFileName = tempFile.getPath();
        }
        catch (IOException ioex)
        {
            throw new APException(ioex);
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    // A close failure is thrown even though the key is already mapped at this
                    // point.
                    fileOutputStream.close();
                }
                catch (IOException ioex)
                {
                    throw new APException(ioex);
                }
            }
            if (tempFileName == null && tempFile != null)
            {
                deleteTempFile(tempFile.getPath());
            }
        }
    }

    /**
     * Update a memory block based on the key.
     * 
     * @param key
     *            (Object) the key to be associated with this memory block.
     * @param memoryBlock
     *            (byte[]) the memory block to update.
     * @throws APException
     *             if the update fails.
     */
    public void update(Object key, byte[] memoryBlock) throws APException
    {
        // The result of deleteEntry is ignored; put in add replaces any mapping still held under
        // the key.
        deleteEntry(key);
        add(key, memoryBlock);
    }

    /**
     * Do not use the iterators provided when using this method!
     */
    public void deleteEntireCache()
    {
        // clear() below ends every open iterator over this map, which is why callers must not hold
        // one across this call.
        Iterator<Map.Entry<Object, String>> iter = iterator();
        while (iter.hasNext())
        {
            Map.Entry<Object, String> entry = iter.next();
            // A file that fails to delete is logged and still dropped from the map below.
            deleteTempFile(entry.getValue());
        }
        this.repository.clear();
    }

    /**
     * Delete temp file from disk.
     * 
     * @param fileName
     *            (String) the temp file to delete.
     * @return boolean value to indicate success/failure status
     */
    private static boolean deleteTempFile(String fileName)
    {
        try
        {
            File tempFile = new File(fileName);
            // delete also returns false when the file is already gone, which is logged as a
            // failure.
            if (tempFile.delete())
            {
                return true;
            }
            LOGGER.severe("Could not delete: '" + fileName + "'");
        }
        catch (SecurityException sex)
        {
            LOGGER.severe("Could not delete: '" + fileName + "'. " + sex.getMessage());
            ExceptionLogger.log(sex, TemporaryFileCacheManager.class, "deleteTempFile");
        }
        return false;
    }

    /**
     * Delete a memory block based on the key.
     * 
     * @param key
     *            (Object) the key to be associated with this memory block.
     * @return boolean value to indicate success/failure to remove from the repository. If removal of the temp file was a failure, the
     *         entry will remain in the repository and will return false.
     */
    public boolean deleteEntry(Object key)
    {
        String fileName = this.repository.get(key);
        if (fileName == null)
        {
            return false; // no entry found...
        }
        // The entry stays mapped when its file cannot be deleted, so the call can be repeated.
        if (!deleteTempFile(fileName))
        {
            return false;
        }
        this.repository.remove(key);
        return true;
    }

    /**
     * Returns an iterator which will traverse the cache. Ordering of the values is completely dependent on the supplied Comparator
     * given at construction.
     * 
     * @return Iterator<Map.Entry<Object, String>> to traverse the cache.
     */
    public Iterator<Map.Entry<Object, String>> iterator()
    {
        return this.repository.entrySet().iterator();
    }

    /**
     * Loads a single file found within the repository and turns it into a memory block
     * 
     * @param mapEntry
     *            (Map.Entry) the matching entry to load from the repository.
     * @return byte[] the memory image as a block of bytes.
     * @throws APException
     *             if the load fails.
     */
    public static byte[] loadMemory(Map.Entry<Object, String> mapEntry) throws APException
    {
        // Static, so the entry may come from iterator() of any instance.
        return getFileContents(mapEntry.getValue());
    }

    /**
     * Loads a single file found within the repository and turns it into a memory block.
     * 
     * @param key
     *            (Object) input key used to match against repository.
     * @return byte[] the memory image as a block of bytes.
     * @throws APException
     */
    public byte[] loadMemory(Object key) throws APException
    {
        String fileName = this.repository.get(key);
        if (fileName == null)
        {
            throw new APException("No match in temp file repository for key: '" + key.toString() + "'");
        }
        return getFileContents(fileName);
    }

    /**
     * Gets the contents of the file named and returns it as a byte[].
     * 
     * @param tempFileName
     *            (String) the file name.
     * @return byte[] the contents.
     * @throws APException
     *             if the read fails.
     */
    private static byte[] getFileContents(String tempFileName) throws APException
    {
        FileInputStream fileInputStream = null;
        try
        {
            File file = new File(tempFileName);
            fileInputStream = new FileInputStream(file);
            long fileSize = file.length();
            // The array is sized from the current file length; the cast assumes the file fits in
            // an int.
            byte[] theContents = new byte[(int) fileSize];
            int bytesRead = fileInputStream.read(theContents);
            // A single read that does not fill the array is reported as an error, not retried.
            if (bytesRead != (int) fileSize)
            {
                throw new APException("Issue reading file named: " + tempFileName + ", file size attempted to be read: " + fileSize
                        + ", actual number of bytes read:  " + bytesRead);
            }
            return theContents;
        }
        catch (IOException ioex)
        {
            throw new APException(ioex);
        }
        finally
        {
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException ioex)
                {
                    throw new APException(ioex);
                }
            }
        }
    }
}
