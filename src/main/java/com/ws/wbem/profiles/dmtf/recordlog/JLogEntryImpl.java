/*
 * Publishes log-file records as CIM instances of the schema-prefixed JLogEntry class, each keyed
 * by "fileName:sequence". Enumeration and single-instance lookup both start a daemon thread that
 * walks the log files through RecordLogProfileUtils.getLogs, which hands records back to a
 * RecordConsumerIF callback. Each callback builds instances through generateInstance, which
 * derives the key by calling generateObjectPath. enumerate returns at once and streams results
 * into the caller's iterator. getInstance instead waits for its thread and reads the outcome from
 * a one-slot array the two share.
 */
package com.ws.wbem.profiles.dmtf.recordlog;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.profiles.common.BaseProviderImpl;
import com.ws.wbem.profiles.common.InvalidCommonObject;
import com.ws.wbem.profiles.common.ReferenceInfo;
import com.ws.wbem.query.fql.FQLParser;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class JLogEntryImpl<T extends InvalidCommonObject, V extends InvalidCommonObject> extends
		BaseProviderImpl<T, V>
{
	private final String ERR_GENERATE_OBJECTPATH_FAILED = "Failed to generate ObjectPath", ERR_INVALID_KEY = "Invalid key.";
	/**
	 * Tab-separated type/name pairs naming the eight fields that getFormattedData writes, in the
	 * same order.
	 */
	private static final String RECORD_FORMAT = "	uint64 LogID	string Severity	uint64 ThreadID	cimdatetime DateCreated	string ClassName	string FunctionName	string Message	string StackTrace";

	public static final String CLASSNAME = "JLogEntry";

	/**
	 * Schema name plus "_JLogEntry". generateObjectPath uses it as the class of every path, and
	 * getInstance rejects any path whose object name differs.
	 */
	private final String PREFIXED_CLASSNAME = RecordLogProfileUtils
			.getSchemaName()
			+ "_" + CLASSNAME;

	/**
	 * Created lazily by getInstrumentationInstance. The synchronized accessor makes concurrent
	 * first callers share one object.
	 */
	private static JLogEntryImpl<InvalidCommonObject, InvalidCommonObject> singleton = null;

	public static synchronized BaseProviderImpl<InvalidCommonObject, InvalidCommonObject> getInstrumentationInstance()
			throws Exception
	{
		if (singleton == null)
		{
			singleton = new JLogEntryImpl<InvalidCommonObject, InvalidCommonObject>();
		}
		return singleton;
	}

	private JLogEntryImpl()
	{
	}

	public void enumerate(CloseableAddableIterator<CIMInstance> returnResults,
			CIMObjectPath reference, String[] propertyList, String query,
			String queryLanguage, boolean isDeepInheritance,
			boolean isObjectPath, Hashtable<String, Object> contextData,
			ReferenceInfo referenceInfo) throws WBEMException
	{
		// Deep inheritance is refused up front, so the flag later passed to EnumerateThread is
		// always false.
		if (isDeepInheritance)
		{
			throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(
					reference, WBEMOperation.OPENENUMERATEINSTANCES, null);
		}
		try
		{
			FQLParser fqlParser = FQLParser.getFQLParser(query, queryLanguage,
					reference, WBEMOperation.ENUMERATEINSTANCES);
			// isObjectPath is inverted here and stored as isInstanceOp.
			EnumerateThread enumerateThread = new EnumerateThread(!isObjectPath,
					returnResults, reference, propertyList, isDeepInheritance,
					fqlParser);
			// Runs as a daemon so a scan still in progress does not keep the JVM alive. Results
			// and errors reach the caller only through returnResults.
			Thread thread = new Thread(enumerateThread);
			thread.setDaemon(true);
			thread.start();
		}
		catch(Throwable tExc)
		{
			// Failures while parsing the query or starting the thread are wrapped as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception starting to enumerate instances", null, tExc);
		}
	}

	public CIMInstance generateInstance(CIMObjectPath objectPath,
			String[] propertyList, T dependentObject, V additionalData,
			Object... parameters) throws WBEMException
	{
		// Callers pass the file name in parameters[0] and the Record in parameters[1].
		if (null != parameters && parameters.length > 0)
		{
			String fileName = parameters[0].toString();
			Record record = (Record) parameters[1];
			try
			{
				// The key joins file and sequence, so file "app.log" with sequence "42" gives
				// InstanceID "app.log:42". GetInstanceThread compares against the same form.
				CIMObjectPath op = generateObjectPath(objectPath, null, null,
						new Object[]
						{ fileName + ":"
								+ record.getSequence() });
				CIMProperty[] keys = op.getKeys();
				// RecordID repeats the InstanceID value, and ElementName carries the file name.
				CIMProperty[] instanceProperties = new CIMProperty[]
				{
						keys[0],
						new CIMProperty("RecordID",
								CIMDataType.STRING_T, keys[0].getValue().toString(),
								false),
						new CIMProperty("CreationTimeStamp",
								CIMDataType.DATETIME_T, getDateTimeAbsolute(record),
								false),
						new CIMProperty("RecordFormat", CIMDataType.STRING_T,
								RECORD_FORMAT, false),
						new CIMProperty("RecordData", CIMDataType.STRING_T,
								getFormattedData(record), false),
						new CIMProperty("ElementName",
								CIMDataType.STRING_T, fileName, false) };
				CIMInstance instance = new CIMInstance(op, instanceProperties);
				return instance.filterProperties(propertyList);
			}
			catch(Throwable t)
			{
				// Any failure, such as a malformed date or time, surfaces as CIM_ERR_FAILED with
				// only the message kept.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						t.getMessage());
			}
		}
		else
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					ERR_GENERATE_OBJECTPATH_FAILED + "\n" + ERR_INVALID_KEY);
		}
	}

	public CIMObjectPath generateObjectPath(CIMObjectPath reference,
			T dependentObject, V additionalData, Object... parameters)
			throws WBEMException
	{
		if (null != parameters && parameters.length > 0)
		{
			CIMProperty[] keys = new CIMProperty[]
			{ new CIMProperty("InstanceID",
					CIMDataType.STRING_T, parameters[0].toString(), true) };
			return new CIMObjectPath(reference.getScheme(), reference.getHost(),
					reference.getPort(), reference.getNamespace(),
					PREFIXED_CLASSNAME, keys, reference.getXmlSchemaName());
		}
		else
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					ERR_GENERATE_OBJECTPATH_FAILED + "\n" + ERR_INVALID_KEY);
		}
	}

	private CIMDateTimeAbsolute getDateTimeAbsolute(Record record)
	{
		// Date is split on "-" into year, month and day, and time on ":". The parts are appended
		// unpadded, so they must already have the fixed widths the CIM datetime string
		// "yyyymmddhhmmss.ffffff+000" expects.
		String[] dArray = record.getDate().split("-");
		final String SYEAR = dArray[0];
		final String SMONTH = dArray[1];
		final String SDAY = dArray[2];
		dArray = record.getTime().split(":");
		final String HRS = dArray[0];
		final String MIN = dArray[1];
		final String SEC = dArray[2];
		String milli = record.getMilli();
		String paddingMilli = milli;
		// pad the fraction to six digits
		if (milli.length() < 6)
		{
			int n = 6 - (milli.length());
			for (int i = 0; i < n; i++)
			{
				paddingMilli += "0";
			}
		}
		StringBuilder s = new StringBuilder();
		s.append(SYEAR); // year
		s.append(SMONTH); // month
		s.append(SDAY); // day of month
		s.append(HRS); // hour of day
		s.append(MIN);
		s.append(SEC);
		s.append(".");
		// The fraction is always six characters: "123" is padded to "123000", and a longer value
		// keeps its first six digits.
		s.append(paddingMilli.substring(0, 6));
		// Fixed offset of zero minutes from UTC.
		s.append("+000");
		return new CIMDateTimeAbsolute(s.toString());
	}

	/**
	 * Builds one tab-prefixed field per entry of RECORD_FORMAT, writing null fields as empty
	 * strings. A null record gives an empty string.
	 */
	private String getFormattedData(Record record)
	{
		StringBuilder b = new StringBuilder();
		if (null != record)
		{
			String obj = record.getSequence();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // sequence number
			obj = record.getLevel();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // severity
			obj = record.getThread();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // thread id
			obj = record.getDate();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // date
			obj = record.getRecordClass();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // class
			obj = record.getMethod();
			obj = (null != obj) ? obj : "";
			b.append("	" + obj + ""); // method
			obj = record.getMessage();
			// Tabs inside the message become spaces so they cannot be read as field separators.
			obj = (null != obj) ? obj.replaceAll("\\t", " ") : "";
			b.append("	" + obj + ""); // message
			if (null != record.getException())
			{
				// Tabs are replaced and <frame> tags are stripped, so the stack trace fits in a
				// single field.
				final String errString = record.getException()
						.replaceAll("\\t", " ")
						.replaceAll("<frame>", "")
						.replaceAll("</frame>", "");
				b.append("	" + errString); // stack trace
			}
			else
			{
				// An empty field still gets its tab, which keeps the count at eight fields.
				b.append("	");
			}
		}
		return b.toString();
	}

	public CIMInstance getInstance(CIMObjectPath objectPath,
			String[] propertyList) throws WBEMException
	{
		// The class is checked before any log file is scanned.
		if (!objectPath.getObjectName().equals(PREFIXED_CLASSNAME))
		{
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS);
		}
		Object obj = null;
		try
		{
			// Slot 0 receives the matching instance, a WBEMException, or nothing when no record
			// matches.
			Object[] outputContainer =
			{ obj };
			GetInstanceThread getInstanceThread = new GetInstanceThread(
					outputContainer, objectPath, propertyList);
			Thread thread = new Thread(getInstanceThread);
			thread.setDaemon(true);
			thread.start();
			// Polls once per second. The read below happens only after isAlive returns false, so
			// it sees what the worker wrote.
			while (thread.isAlive())
			{
				Thread.sleep(1000);
			}
			obj = outputContainer[0];
		}
		catch(Exception e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e
					.getMessage());
		}
		// An empty slot means no record had the requested InstanceID.
		if (null == obj)
		{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
		}
		else if (obj instanceof WBEMException)
		{
			throw (WBEMException) obj;
		}
		else if (obj instanceof CIMInstance)
		{
			return (CIMInstance) obj;
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
	}

	/**
	 * Enumeration callback. It turns each record into an instance and adds it to the caller's
	 * iterator when the query accepts it.
	 */
	public class EnumerateThread implements Runnable, RecordConsumerIF
	{
		boolean isInstanceOp;
		CloseableAddableIterator<CIMInstance> iter;
		private CIMObjectPath mOP;
		private final String[] mPropertyList;
		final FQLParser mFQLParser;

		public EnumerateThread(boolean isInstance,
				CloseableAddableIterator<CIMInstance> theIterator,
				CIMObjectPath op, boolean deep, FQLParser fqlParser)
		{
			this(isInstance, theIterator, op, null, deep, fqlParser);
		}

		public EnumerateThread(boolean isInstanceOp,
				CloseableAddableIterator<CIMInstance> theIterator,
				CIMObjectPath op, String[] propertyList, boolean deep,
				FQLParser fqlParser)
		{
			super();
			this.isInstanceOp = isInstanceOp;
			this.iter = theIterator;
			this.mOP = op;
			this.mPropertyList = propertyList;
			this.mFQLParser = fqlParser;
		}

		public boolean consumeRecord(String fileName, Record record)
				throws WBEMException
		{
			// Acts as an if: once the iterator is closed, records are skipped, but true is still
			// returned.
			while (!iter.isClosed())
			{
				CIMInstance instance = generateInstance(mOP, mPropertyList,
						null, null, fileName, record);
				// A null parser means no query was given, so every instance is added.
				if (null == mFQLParser || mFQLParser.evaluate(instance))
				{
					iter.add(instance);
				}
				return true;
			}
			return true;
		}

		/**
		 * Any error is handed to the iterator, and the finally block marks the iterator done so
		 * its reader stops waiting, even after a failure.
		 */
		public void run()
		{
			try
			{
				for(String fileName : RecordLogProfileUtils
						.getLogFiles(RecordLogProfileUtils
								.getLogFileDirectory()))
				{
					RecordLogProfileUtils.getLogs(fileName, this);
				}
			}
			catch(Throwable tExc)
			{
				WBEMException wbemException;
				if (tExc instanceof WBEMException)
				{
					wbemException = (WBEMException) tExc;
				}
				else
				{
					wbemException = new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"Exception while enumerating instances\n\n", null,
							tExc);
				}
				iter.setException(wbemException);
				return;
			}
			finally
			{
				if (iter != null)
				{
					if (!iter.isDone())
					{
						iter.done();
					}
				}
			}
		}
	}

	/**
	 * Lookup callback that searches the log files for the one record whose key matches the
	 * requested InstanceID.
	 */
	public class GetInstanceThread implements Runnable, RecordConsumerIF
	{
		Object[] mOutputContainer;
		private final CIMObjectPath mOP;
		private final String[] mPropertyList;

		public GetInstanceThread(Object[] outputContainer, CIMObjectPath op,
				String[] propertyList)
		{
			super();
			this.mOutputContainer = outputContainer;
			this.mOP = op;
			this.mPropertyList = propertyList;
		}

		public boolean consumeRecord(String fileName, Record record)
				throws WBEMException
		{
			boolean hasNext = true;
			// Rebuilds the "fileName:sequence" key for each record. A match returns false, and run
			// then stops scanning further files.
			if (mOP.getKey("InstanceID").getValue()
					.toString().equals(
							fileName + ":"
									+ record.getSequence()))
			{
				mOutputContainer[0] = generateInstance(mOP, mPropertyList,
						null, null, fileName, record);
				hasNext = false;
			}
			return hasNext;
		}

		public void run()
		{
			try
			{
				for(String fn : RecordLogProfileUtils.getLogFiles(
						RecordLogProfileUtils.getLogFileDirectory()))
				{
					if (!RecordLogProfileUtils.getLogs(fn, this))
					{
						break;
					}
				}
			}
			catch(Throwable t)
			{
				// Errors are placed in the shared slot for getInstance to rethrow. Anything other
				// than a WBEMException is wrapped as CIM_ERR_FAILED.
				if (t instanceof WBEMException)
				{
					mOutputContainer[0] = t;
				}
				else
				{
					mOutputContainer[0] = new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"Exception while getting instance\n\n"
									+ t.getMessage(), null, t);
				}
			}
		}
	}
}
