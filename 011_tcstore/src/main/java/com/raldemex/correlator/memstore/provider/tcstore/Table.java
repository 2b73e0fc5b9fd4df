/*
 * Stores string-keyed rows in a TC Store dataset and maps them to and from the correlator's
 * RowValue form. Writes turn a RowValue into a CellSet through toCellSet, and reads turn a Record
 * back through toRowValue. toRowValue attaches the Record to the row so that later conditional
 * writes can use its equality predicate. When compare-and-swap is enabled, the conditional remove
 * and replace only act if the stored record is unchanged; otherwise they fall back to plain delete
 * and upsert. Both conversions share a cache of extra-field cell definitions, and a change
 * listener turns dataset changes into row-changed notifications.
 */
package com.raldemex.correlator.memstore.provider.tcstore;

import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.correlator.memstore.RowValueHelper;
import com.raldemex.correlator.memstore.TableSupportsExtraFields;
import com.raldemex.correlator.memstore.notifications.RowChangedSubscriptionManager;
import com.raldemex.correlator.memstore.notifications.RowChangedType;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.terracottatech.store.Cell;
import com.terracottatech.store.CellSet;
import com.terracottatech.store.ChangeListener;
import com.terracottatech.store.ChangeType;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetWriterReader;
import com.terracottatech.store.Record;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Tuple;
import com.terracottatech.store.Type;
import com.terracottatech.store.UpdateOperation;
import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.manager.DatasetManager;
import com.terracottatech.store.stream.MutableRecordStream;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

/**
 * Implements a table using TC Store. This wraps a TC Store Dataset.
 *
 */
public class Table extends AbstractTable implements TableSupportsExtraFields {
	private final static Logger LOGGER = Logger.getLogger(Table.class);

	/**
	 * The dataset is keyed by String and is opened once in the constructor.
	 */
	private final Dataset<String> dataset;
	/**
	 * Every read and write goes through this accessor, which the factory builds around the
	 * dataset.
	 */
	private final DatasetWriterReader<String> readWriteAccess;
	/**
	 * Volatile so that a listener removal running on another thread sees that close has happened.
	 */
	private volatile boolean closed;
	/**
	 * Holds one definition per schema column, in schema order; toCellSet and toRowValue use index
	 * i to line each entry up with schemaTypes[i].
	 */
	private final CellDefinition[] cellDefinitions;
	/**
	 * toRowValue uses these names to decide which record cells are schema columns and which are
	 * extra fields.
	 */
	private final Set<String> schemaFieldNames = new HashSet<>();

	/** Cache of currently known cell definitions that are not explicit in the schema - usually for extra fields. */
	private final Map<String,CellDefinition<?>> extraCellDefinitions = Collections.synchronizedMap(new HashMap<>());

	private final RowValueHelper rowValueHelper;
	/**
	 * Kept because both string and decimal columns are stored as STRING cells, and only the schema
	 * type tells them apart.
	 */
	private final String[] schemaTypes;
	/**
	 * Chooses between conditional writes and plain unconditional writes in remove, replace and
	 * putIfAbsent.
	 */
	private final boolean useCompareAndSwap;
	private final RowChangedSubscriptionManager rowChangedSubscriptionManager;
	private final String tableName;

	@Override
	public String toString()
	{
	  return "Table<"+tableName+">";
	}

	/**
	 * newDataset reports whether it created the dataset; getDataset is then called in both cases,
	 * and any StoreException is wrapped in DistMemStoreProviderException.
	 */
	public Table(String tableName, String[] schemaTypes, String[] schemaNames, StoreFactory factory, DatasetManager datasetManager, DatasetConfiguration datasetConfiguration, String configLogMsg) {
		
		try {
			LOGGER.debug("Creating new TCStore table '"+tableName+"'"+configLogMsg);
			boolean created = datasetManager.newDataset(tableName, Type.STRING, datasetConfiguration);

			dataset = datasetManager.getDataset(tableName, Type.STRING);
			if (created) LOGGER.info("Created new TCStore table '"+tableName+"'"+configLogMsg);
			else LOGGER.info("Opened existing TCStore table '"+tableName+"' (using configuration specified when it was created)");
		} catch (StoreException e) {
			LOGGER.debug("open/createDataset failed for '"+tableName+"' then getDataset failed: ", e);
			throw new DistMemStoreProviderException("Unable to create Dataset '"+tableName+"': "+ExceptionUtil.getMessageFromException(e), e);
		}

		LOGGER.debug("Creating table '"+tableName+"' with schematype="+Arrays.toString(schemaTypes)+", schemaNamed="+Arrays.toString(schemaNames));

		this.tableName = tableName;
		useCompareAndSwap = factory.getUseCompareAndSwap();
		this.schemaTypes = schemaTypes;
		readWriteAccess = factory.createDatasetWriterReader(dataset);

		rowValueHelper = new RowValueHelper(schemaTypes);

		// Assumes schemaNames and schemaTypes have the same length; an unknown type makes
		// schemaTypeToCellType throw IllegalArgumentException.
		cellDefinitions = new CellDefinition[schemaNames.length];
		for (int i = 0; i < schemaNames.length; i++) {
			cellDefinitions[i] = CellDefinition.define(schemaNames[i], schemaTypeToCellType(schemaTypes[i]));
			schemaFieldNames.add(schemaNames[i]);
		}

		// A new Listener is created each time addRowChangedListener is called, and the field keeps
		// it so that removal can deregister that same instance.
		rowChangedSubscriptionManager = new RowChangedSubscriptionManager(factory.getStoreName(), tableName, schemaTypes) {
			ChangeListener<String> listener = null;

			@Override
			public void addRowChangedListener() {
				try {
					listener = new Listener(this);
					readWriteAccess.registerChangeListener(listener);
				} catch (Exception e) {
					LOGGER.warn("Could not register listener: ",e);
					throw e;
				}
			}

			@Override
			public void removeRowChangedListener() throws RuntimeException {
				// Once close has set this flag, the method returns without deregistering anything.
				if (closed) {
					// the table has already been closed, so there is nothing to deregister from
					return;
				}

				readWriteAccess.deregisterChangeListener(listener);
			}
		};

	}

	@Override
	public RowChangedSubscriptionManager getRowChangedSubscriptionManager() {
		return rowChangedSubscriptionManager;
	}

	@Override
	public RowValue get(String key) {
		// A missing key gives an empty Optional, which toRowValue turns into a null result.
		RowValue value = toRowValue(readWriteAccess.get(key).orElse(null));
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".get(key="+key+") returned: "+value);
		return value;
	}

	@Override
	public void clear() {
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".clear()");
		// The stream is closed by try-with-resources, and each record is deleted by its key one at
		// a time rather than in one bulk operation.
		try(MutableRecordStream<String> records = readWriteAccess.records()) {
			records.forEach(r -> readWriteAccess.delete(r.getKey()));
		}
	}

	@Override
	public RowValue remove(String key) {
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".remove(key="+key+"); will return previous value stored");
		// The delete returns the removed record, so the caller gets the previous row, or null if
		// the key was absent.
		RowValue value = toRowValue(readWriteAccess.on(key).delete().orElse(null));
		return value;
	}
			
	/**
	 * Compares two rows for equality; the field-by-field fallback walks both rows in step and
	 * assumes they have the same number of fields.
	 */
	private boolean rowValuesEqual(RowValue x, RowValue y) {
		// try a direct equality check first, then fall back to comparing field by field
		if (x.equals(y)) return true;
		
		Iterable<Object> oldIt = rowValueHelper.fieldValues(x);
		Iterator<Object> valueIt = rowValueHelper.fieldValues(y).iterator();
		for (Object o : oldIt) {
			if (!o.equals(valueIt.next())) {
				return false;
			}
		}
		
		return true;
	}


	@Override
	public boolean remove(String key, RowValue value) {
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".remove(key="+key+", currentvalue="+value+")");
		if (useCompareAndSwap) {
			if (value.getStoreSpecificObject()!=null) {
				@SuppressWarnings("unchecked")
				Record<String> oldRecord = (Record<String>)value.getStoreSpecificObject();
				// The delete only happens if the stored record still equals the one read earlier;
				// a present result means a record was deleted.
				return readWriteAccess.on(key).iff(oldRecord.getEqualsPredicate()).delete().isPresent();
			} else {
				// fetch the current record so it can be removed conditionally
				RowValue gotOld = get(key);
				// gotOld comes from toRowValue, so it carries its Record, and the recursive call
				// takes the predicate branch above.
				if (gotOld != null && rowValuesEqual(gotOld, value)) return this.remove(key, gotOld);
				return false;
			}
		} else {
			// Without compare-and-swap the delete is unconditional and reports true even when the
			// key was absent.
			remove(key);
			return true;
		}
	}

	@Override
	public boolean replace(String key, RowValue oldValue, RowValue newValue) {
		if (useCompareAndSwap) {
			if (oldValue.getStoreSpecificObject()!=null) {
				@SuppressWarnings("unchecked")
				Record<String> oldRecord = (Record<String>)oldValue.getStoreSpecificObject();
				// The update only runs if the stored record still equals oldRecord; the result
				// holds the old and new records as a pair.
				Optional<Tuple<Record<String>, Record<String>>> optOldNew = readWriteAccess.on(key).iff(oldRecord.getEqualsPredicate()).update(UpdateOperation.install(toCellSet(newValue)));
				boolean matched = optOldNew.isPresent();
				if (matched) {
					// Storing the new record on newValue lets a later replace or remove on
					// newValue run as a compare-and-swap again.
					newValue.setStoreSpecificObject(optOldNew.orElse(null).getSecond());
				}
				if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".replace(key="+key+", old="+oldValue+", new="+newValue+"); old value matched current="+matched+", current value="+get(key));

				return matched;
			} else {
				RowValue gotOld = get(key);
				if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".replace(key="+key+", old="+oldValue+", new="+newValue+"); current value="+get(key));
				if (gotOld != null && rowValuesEqual(gotOld, oldValue)) {
					// As in remove, gotOld carries its Record, so the recursive call takes the
					// predicate path.
					return this.replace(key, gotOld, newValue);
				}
				return false;
			}
		} else {
			if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".replace(key="+key+", old="+oldValue+", new="+newValue+"); performing non-CAS upsert operation");
			// Without compare-and-swap, oldValue is ignored and the new row overwrites whatever is
			// stored.
			readWriteAccess.on(key).upsert(toCellSet(newValue));
			return true;
		}
	}

	@Override
	public RowValue putIfAbsent(String key, RowValue value) {
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".putIfAbsent(key="+key+", value="+value+")");
		if (useCompareAndSwap) {
			// add inserts only when the key is absent; a present result is the existing record,
			// which is returned as a row, and an empty result means the row was inserted and null
			// is returned.
			RowValue rowValue = readWriteAccess.on(key).add(toCellSet(value)).map(this::toRowValue).orElse(null);
			return rowValue;
		} else {
			// Without compare-and-swap this always overwrites and returns null, even if a row
			// already existed.
			readWriteAccess.on(key).upsert(toCellSet(value));
			return null;
		}
	}

	
	@Override
	public void put(String key, RowValue value) {
		if (LOGGER.traceEnabled()) LOGGER.trace(this.toString()+".put(key="+key+", value="+value+") (forced)");
		readWriteAccess.on(key).upsert(toCellSet(value));
		
		// the storeSpecificObject of this value no longer matches the stored record, so clear it
		value.setStoreSpecificObject(null);
	}

	@Override
	public boolean containsKey(String key) {
		// read returns an empty Optional for a missing key, which gives false.
		return readWriteAccess.on(key).read(r -> true).orElse(false);
	}

	@Override
	public int size() {
		try (final MutableRecordStream<String> records = readWriteAccess.records()) {
			// The long count is narrowed to int.
			return (int) records.count();
		}
	}

	@Override
	public Iterator<Map.Entry<String, RowValue>> iterator() {
		// The adapter takes ownership of the stream and closes it once iteration is exhausted.
		return new IteratorAdapter( readWriteAccess.records());
	}

	@Override
	public void close()
	{
		LOGGER.debug("Closing table "+tableName);
		// Set before the parent close so that any later removeRowChangedListener call returns
		// without touching readWriteAccess.
		closed = true;
		super.close();
	}

	/**
	 * Maps each schema type to the cell type used for storage; INTEGER becomes LONG, FLOAT becomes
	 * DOUBLE, and DECIMAL is stored as its string form.
	 */
	private Type<?> schemaTypeToCellType(String schemaType) {
		if (FieldTypes.STRING.getName().equals(schemaType))
			return Type.STRING;
		else if (FieldTypes.INTEGER.getName().equals(schemaType))
			return Type.LONG;
		else if (FieldTypes.FLOAT.getName().equals(schemaType))
			return Type.DOUBLE;
		else if (FieldTypes.BOOLEAN.getName().equals(schemaType))
			return Type.BOOL;
		else if (FieldTypes.DECIMAL.getName().equals(schemaType))
			return Type.STRING;
		throw new IllegalArgumentException("Invalid schema type: "+schemaType);
	}


	private CellSet toCellSet(RowValue row) {
		CellSet set = new CellSet();
		int i = 0;
		for (CellDefinition def : cellDefinitions) {
			// rowValueHelper.getTypedIndex(i) turns schema position i into the index the RowValue
			// accessors expect for that column's type.
			switch (def.type().asEnum()) {
			case BOOL:
				set.add(def.newCell(row.getBoolean(rowValueHelper.getTypedIndex(i))));
				break;
			case DOUBLE:
				set.add(def.newCell(row.getFloat(rowValueHelper.getTypedIndex(i))));
				break;
			case LONG:
				set.add(def.newCell(row.getInteger(rowValueHelper.getTypedIndex(i))));
				break;
			case STRING:
				// A STRING cell holds either a string column or a decimal column, and a decimal is
				// written as its BigDecimal toString text.
				if (schemaTypes[i].equals(FieldTypes.STRING.getName()))
					set.add(def.newCell(row.getString(rowValueHelper.getTypedIndex(i))));
				else
					set.add(def.newCell(row.getDecimal(rowValueHelper.getTypedIndex(i)).toString()));
				break;
			default:
				break;
			}
			i++;
		}

		if (row.hasExtraFields()) {
			for (java.util.Map.Entry<String, Object> e : row.getExtraFields().entrySet()) {
				String name = e.getKey();
				Object value = e.getValue();
				// The key joins the value's class and the field name, for example "class
				// java.lang.Long : count", so one name used with different value types gets
				// separate definitions.
				String cdefKey = (value.getClass()+" : "+name);

				@SuppressWarnings("unchecked")
				CellDefinition<Object> o = (CellDefinition<Object>) extraCellDefinitions.get(cdefKey);

				if (o==null) {
					
					if (value instanceof String)
						o = (CellDefinition<Object>)(Object)CellDefinition.defineString(name);
					
					if (value instanceof Long)
						o = (CellDefinition<Object>)(Object)CellDefinition.defineLong(name);

					if (value instanceof Boolean)
						o = (CellDefinition<Object>)(Object)CellDefinition.defineBool(name);
					
					if (value instanceof Double)
						o = (CellDefinition<Object>)(Object)CellDefinition.defineDouble(name);

					// An extra field whose value is not a String, Long, Boolean or Double is left
					// out of the stored record without any error.
					if (o==null) {
						// not a Java object type we can store directly
						continue;
					} else {
						extraCellDefinitions.put(cdefKey, o);
					}

				}

				set.add(o.newCell(value));
			}
		}
		return set;
	}

	/** Convert a record to a row value (including any extra fields just by matching them based on their name+type).
	 * 
	 * @param record Allowed to be null 
	 */
	private RowValue toRowValue(Record<String> record) {
		if (record == null) return null;
		RowValue rv = rowValueHelper.createRowValue();
		// always set this in case we need to compareAndSwap it later
		rv.setStoreSpecificObject(record);
		if (record != null) {
			// extract regular fields
			int i = 0;
			for (CellDefinition def : cellDefinitions) {
				@SuppressWarnings("unchecked")
				Optional<Object> opt = record.get(def);
				
				// cells missing from the record are left unset
				if (opt.isPresent()) {
					Object o = opt.get();
					Type<?> type = def.type();
					// Decimal columns come back as text and are parsed to BigDecimal, with a
					// Double fallback for text that BigDecimal rejects.
					if (type == Type.STRING) {
						if (schemaTypes[i].equals(FieldTypes.STRING.getName()))
							rv.setString(rowValueHelper.getTypedIndex(i), (String) o);
						else
							try {
								rv.setDecimal(rowValueHelper.getTypedIndex(i), new BigDecimal((String) o));
							} catch (NumberFormatException nfe) {
								// e.g. NaN cannot be parsed as a BigDecimal
								rv.setDecimal(rowValueHelper.getTypedIndex(i), new Double((String) o));
							}
					} else if (type == Type.BOOL) {
						rv.setBoolean(rowValueHelper.getTypedIndex(i), (Boolean) o);
					} else if (type == Type.DOUBLE) {
						rv.setFloat(rowValueHelper.getTypedIndex(i), (Double) o);
					} else if (type == Type.LONG)
						rv.setInteger(rowValueHelper.getTypedIndex(i), (Long) o);
				}
				i++;
			}

			// add non-matching fields to extra fields
			for (Iterator<Cell<?>> it = record.iterator(); it.hasNext();) {
				Cell<?> c = it.next();
				CellDefinition<?> cdef = c.definition(); 
				if (!schemaFieldNames.contains(cdef.name())) {

					Object value = c.value();

					String name = cdef.name();
					String cdefKey = (value.getClass()+" : "+name); 
					if (!extraCellDefinitions.containsKey(cdefKey)) {
						extraCellDefinitions.put(cdefKey, c.definition());
					}

					rv.getExtraFields().put(name, value);

				}
			}

		}
		return rv;
	}

	/**
	 * Wraps a record stream as a map-entry iterator that reads one entry ahead and closes the
	 * stream as soon as the source is exhausted.
	 */
	public class IteratorAdapter implements Iterator<Map.Entry<String, RowValue>> {
		private final Iterator<Record<String>> sourceIt;
		public IteratorAdapter(MutableRecordStream<String> stream) {
			sourceIt = stream.iterator();
			this.stream = stream;
		}

		private AutoCloseable stream;
		RowValue nextEntry = null;
		String nextKey = null;
		@Override
		public boolean hasNext() {
			// Once the stream has been closed and set to null, only an already buffered entry remains.
			if (stream==null) return nextEntry!=null;
			
			// Fetches and converts the next record only when nothing is already buffered.
			while (nextEntry==null && sourceIt.hasNext()) {
				Record<String> r = sourceIt.next();
				nextKey = r.getKey();
				nextEntry = toRowValue(r);
			}
			// The stream is closed right after the last record is buffered, not when the caller
			// reads past the end; a close failure is only logged.
			if (!sourceIt.hasNext()) {
				try {
					stream.close();
				} catch (Exception e) {
					LOGGER.warn("TCStore failed to close stream at end of iteration for "+this+": ",e);
				}
				stream = null;
			}

			return nextEntry!=null;
		}

		@Override
		public java.util.Map.Entry<String, RowValue> next() {
			// Calls hasNext first so that next works even when the caller never called hasNext.
			hasNext();
			if (nextEntry==null) throw new NoSuchElementException("no more entries");
			RowValue thisEntry = nextEntry;
			nextEntry = null;
			// nextKey is kept after returning, so remove() deletes the entry that was last
			// returned.
			return new AbstractMap.SimpleImmutableEntry<String, RowValue>(nextKey, thisEntry);
		}

		@Override
		public void remove() {
			// Deletes through the table by key, without checking the value.
			Table.this.remove(nextKey);
		}
	}

	/** Converts & notifies from a table change to a data model change callback */  
	public class Listener implements ChangeListener<String> {

		RowChangedSubscriptionManager mgr;

		public Listener(RowChangedSubscriptionManager mgr)
		{
			this.mgr = mgr;
		}

		@Override
		public void missedEvents() {
			// Forwards the store's missed-events signal so that subscribers can resynchronise.
			mgr.fireMissedRowChanges();
		}

		@Override
		public void onChange(String key, ChangeType changeType) {
			// Only the key and the change kind are passed on; the row values are given as null,
			// and any other change type is ignored.
			switch (changeType) 
			{
			case ADDITION:
				mgr.fireRowChanged(RowChangedType.INSERT, key, null, null);
				break;
			case DELETION:
				mgr.fireRowChanged(RowChangedType.REMOVE, key, null, null);
				break;
			case MUTATION:
				mgr.fireRowChanged(RowChangedType.UPDATE, key, null, null);
				break;
			}
		}
	}
}
