package com.quatator.domXML;

import com.quatator.shared.APException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>Provides initialization of an APDataCollection. Initialization entries are read from a file or
 * a Reader and are then applied to a target data collection with {@link #run(APDataCollection)}.
 * The format of the initialization entries is a basic text file with the following content:<br>
 * "{@code <alias element path>.<attribute name>=value}"<br>
 * as examples:</br>
 * "{@code ClientRoot.Quote.TransactionID=1234}"<br>
 * selects the root of an APDataCollection,
 * then it selects the first child of the root named "Quote", then the attribute named
 * "TransactionID" is selected and the value "1234" will be set as the value when initialization is called.</br></br>
 * 
 * "{@code ClientRoot.Applicant[2,0].Classification.ClassMembers.Member[1].Years=10}"<br>
 * Selects the root of the APDataCollection, then selects
 * the third Applicant element, then the first Classification element, then the first ClassMembers element, 
 * then the second Member element and then the contents of Years will be set with 10 as the value.
 */
public final class APDataCollectionInitializer {

    /**
     * <p>Contains an alias element path or expression, an attribute name and a value.
     */
    public static class InitDataEntry {
        /** The alias element path or expression which identifies a target element and it's id values. */
        public String aliasNameExpression;
        /** An attribute name, can be null in which case the element content is replaced by the value. */
        public String attributeName;
        /** The replacement value for the previous value identified by the InitDataEntry aliasNameExpression and associated attributeName. */
        public String value;
    }

    /**
     * Stays null until an initialize call runs. Each later initialize call empties and refills
     * this same list instead of appending to it.
     */
    private List<InitDataEntry> initData;

    /**
     * One FieldId is reused for every record parsed. Calls to parseRecord on the same instance
     * must therefore not overlap across threads.
     */
    private APDataCollection.FieldId parsedFieldId = new APDataCollection.FieldId();

    /**
     * <p>Default constructor. To populate a initialization item list,
     * use {@link #initialize(String)} or {@link #initialize(Reader)} calls.
     */
    public APDataCollectionInitializer() {
        /* Empty - no initialization */
    }

    /**
     * <p>Constructor used to take a Reader for input of the initialization items.
     * The Reader is a lines oriented input mechanism. In other words, data must have new lines delineating
     * the entries. The entries consist of text strings that are alias element path fieldIds,
     * concatenated with an equals sign as the last delimiting character and a value as the balance of the line.</br></br>
     * Example:</br>
     * {@code ClientRoot.Applicant[2,1].Person.Years=13}</br>
     * Note that white space on the left side of the equal sign is considered significant and will
     * NOT be trimmed automatically.
     * @param inputReader A generic text reader.
     * @throws APException A problem occurred parsing or locating data.
     */
    public APDataCollectionInitializer(Reader inputReader) throws APException {
        initialize(inputReader);
    }

    /**
     * <p>Constructor used to take a filename for input of the initialization items.
     * The Reader is a lines oriented input mechanism. In other words, data must have new lines delineating
     * the entries. The entries consist of text strings that are alias element path fieldIds,
     * concatenated with an equals sign as the last delimiting character and a value as the balance of the line.</br></br>
     * Example:</br>
     * {@code ClientRoot.Applicant[2,1].Person.Years=13}</br>
     * Note that white space on the left side of the equal sign is considered significant and will
     * NOT be trimmed automatically.
     * @param inputFileName The name of a text file to be used for initialization items.
     * @throws APException A problem occurred parsing or locating data.
     */
    public APDataCollectionInitializer(String inputFileName) throws APException {
        initialize(inputFileName);
    }

    /**
     * <p>Method used to take a Reader for input of the initialization items.
     * The Reader is a lines oriented input mechanism. In other words, data must have new lines delineating
     * the entries. The entries consist of text strings that are alias element path fieldIds,
     * concatenated with an equals sign as the last delimiting character and a value as the balance of the line.</br></br>
     * Example:</br>
     * {@code ClientRoot.Applicant[2,1].Person.Years=13}</br>
     * Note that white space on the left side of the equal sign is considered significant and will
     * NOT be trimmed automatically.
     * @param inputReader The text source of the data.
     * @throws APException A problem occurred parsing or locating data.

     */
    public void initialize(Reader inputReader) throws APException {
        try {
            // Reusing the list means a second initialize call discards every entry read by the
            // first.
            if (initData == null) {
                initData = new LinkedList<InitDataEntry>();
            } else {
                initData.clear();
            }
            // readLine ends a record at '\n', '\r' or "\r\n". The caller's Reader is not closed
            // here.
            BufferedReader reader = new BufferedReader(inputReader);
            String record;
            while (null != (record = reader.readLine())) {
                // Blank lines and '#' lines come back as null and are left out of the list.
                InitDataEntry initDataEntry = parseRecord(record, true);
                if (null != initDataEntry) {
                    initData.add(initDataEntry);
                }

            }
        } catch (IOException ioException) {
            // Entries read before the failing line stay in initData, so a failed initialize can
            // leave a partial list.
            throw new APException(ioException);
        }
    }


    /**
     * <p>Parses a text string to determine the alias element path and optional id values for
     * the field to be initialized, the attribute name of the target, and the initialization
     * value as well.</p>
     * @param record The text string
     * @param isPropLine true if the string contains an equals, (a prop line) else false
     * @return The parsed object consisting of the alias element path expression, optional attribute name and
     * the initialization value, or null for empty and comment lines.
     * @throws APException A problem occurred locating or parsing the string into the InitDataEntry object.
     */
    public InitDataEntry parseRecord(String record, boolean isPropLine) throws APException {
        // The trimmed copy is used only for the blank and comment tests. The field id is cut from
        // the untrimmed record, so leading spaces stay part of it. A line such as "   # note"
        // still counts as a comment.
        String trimmedRecord = record.trim();
        if (trimmedRecord.length() == 0) {
            return null; // Ignore fully emptied lines.
        }
        if (trimmedRecord.charAt(0) == '#') {
            return null; // Ignore comment lines.
        }
        int lastEqualSign;
        if (isPropLine) { // Disregard lastIndexOf for non-prop lines
            // Splitting at the last '=' lets the field id contain '=', but the value cannot. For
            // example, "a=b=c" gives field id "a=b" and value "c".
            lastEqualSign = record.lastIndexOf('=');
            if (-1 == lastEqualSign) {
                // Required equal sign not found.
                throw new APException("APDataCollectionInitializer parseRecord error: required equal sign not found,"
                            + " record value: " + record);
            }
        } else {
            // Without a prop line the whole record is the field id and the value stays null.
            lastEqualSign = record.length();
        }
        InitDataEntry initDataEntry = new InitDataEntry();
        String rawfieldId = record.substring(0, lastEqualSign);
        parsedFieldId.parseFieldId(rawfieldId);
        initDataEntry.aliasNameExpression = parsedFieldId.getAliasElementPath();
        initDataEntry.attributeName = parsedFieldId.getAttributeName();
        // Get the value to set.
        if (lastEqualSign < record.length()) {
            // Only the value is trimmed. For example, "A.B =  7 " gives field id "A.B " and value
            // "7".
            String value = record.substring(lastEqualSign + 1).trim();
            if (value.length() > 0) {
                initDataEntry.value = value;
            }
        }
        return initDataEntry;
    }

    /**
     * <p>Method used to take a filename for input of the initialization items.
     * The Reader is a lines oriented input mechanism. In other words, data must have new lines delineating
     * the entries. The entries consist of text strings that are alias element path fieldIds,
     * concatenated with an equals sign as the last delimiting character and a value as the balance of the line.</br></br>
     * Example:</br>
     * {@code ClientRoot.Applicant[2,1].Person.Years=13}</br>
     * Note that white space on the left side of the equal sign is considered significant and will
     * NOT be trimmed automatically.
     * @param inputFileName The name of a file containing initialization data.
     * @throws APException A problem occurred parsing or locating data.
     */
    public void initialize(String inputFileName) throws APException {
        FileReader fileReader = null;
        try {
            // FileReader decodes with the platform default charset.
            fileReader = new FileReader(inputFileName);
            initialize(fileReader);
        } catch (IOException e) {
            throw new APException(e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                // An exception thrown here replaces any APException already on its way out of the
                // try block.
                throw new APException(e);
            }
        }
    }

    /**
     * <p>Used to apply initialization to the passed target data collection.</p>
     * @param targetCollection The target that receives initialization data based on registered
     * items to initialize.
     * @throws APException A problem occurred finding or setting the field in the data collection.
     */
    public void run(APDataCollection targetCollection)
                throws APException {
        try {
            // Entries are applied in the order their lines were read.
            Iterator<InitDataEntry> it = initData.iterator();
            while (it.hasNext()) {
                InitDataEntry initDataEntry = it.next();
                // With null ids, any repeating index has to come from the alias expression itself.
                processInitDataEntry(initDataEntry, targetCollection, null);
            }
        } catch (Exception e) {
            // Runtime exceptions are wrapped too. Entries applied before the failing one are not
            // undone.
            throw new APException(e);
        }
    }

    /**
     * @param initDataEntry The alias element path, id (optional) and attribute (optional)
     * that identifies a target for the value inside the Entry.
     * @param targetCollection The target data collection to use for initialization.
     * @param ids Optional collection of Int identifiers that will identify elements at
     * specific repeating levels.
     */
    public void processInitDataEntry(InitDataEntry initDataEntry, APDataCollection targetCollection, int[] ids) {
        String fieldId = initDataEntry.aliasNameExpression;
        if (initDataEntry.attributeName != null) {
            // Attributes are addressed with ".@". For example, "ClientRoot.Quote" plus
            // "TransactionID" gives "ClientRoot.Quote.@TransactionID"; a root attribute is "@name".
            fieldId = (fieldId == null ? "" : fieldId + ".") + "@" + initDataEntry.attributeName;
        }
        targetCollection.setFieldValue(fieldId, ids, initDataEntry.value);
    }
}
