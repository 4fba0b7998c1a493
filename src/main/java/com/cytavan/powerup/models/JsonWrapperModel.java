package com.cytavan.powerup.models;

import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Longs;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.ThreadUtil;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class gives a simple wrapper model interface for a JSONObject which facilitates pulling out
 * values set in various places in the JSON structure sans prior knowledge of where in the structure
 * they may have been set.
 */
@Instrumented
public abstract class JsonWrapperModel implements Serializable {

	/**
	 * Converts a raw JSON value to the type a getter returns. A resolver may throw;
	 * getObjectsNamed then drops that value, and the caller's default is used.
	 */
	protected interface ValueResolver {
		public abstract Object resolveValue(Object val);
	}

	// Every JsonWrapperModel can have 0, 1 or n JSONObjects associated with this instance.
	// They are transient and cannot be serialized using default serialization methods,
	// so the (de)serialization is done by hand below.
	protected transient ArrayList<JSONObject> mJsonObjs;

	/**
	 * Returned by getDate and getShortDate when nothing resolves, so compare results against it
	 * with equals.
	 */
	public static final Date DATE_UNKNOWN = new Date(
			0/* epoch time, 1/1/1970 */
	);

	// Cache of looked up values, keyed by the requested key array.
	private transient ArrayList<String[]> mCacheKeys;
	/**
	 * Parallel to mCacheKeys: index i holds the results for key array i. clearCache sets both to
	 * null and initFieldsIfNecessary re-creates them, so every reader calls that first.
	 */
	private transient ArrayList<ArrayList<Object>> mCacheVals;

	/**
	 * Key under which a top-level JSON array is wrapped into an object.
	 */
	public static final String OUTER_ARRAY_NAME = "ANON_OUTER_ARRAY";

	/**
	 * Keys are split with String.split, so "a:::b:::c" becomes {"a","b","c"}, and a trailing ":::"
	 * adds no empty component.
	 */
	private final static String sJsonNameDelimiter = ":::";
	// Path component used for array elements. Does not represent an index.
	private static final String sJsonArrayElementName = "[ARRAY]";

	// increase revision to invalidate previously serialized data
	private static final long serialVersionUID = Longs.SERIALIZATION_MODEL_VERSION_NUMBER();

	// marker for methods to precache
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	protected @interface Getter {
	};

	/**
	 * Not transient, so it is serialized, and a deserialized copy will not precache again.
	 */
	private boolean mGettersPrecached = false;

	private static final ValueResolver DATE_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			long n;
			// Numbers are epoch milliseconds, so 1500 gives 1.5 seconds after the epoch. A numeric
			// string is read the same way.
			if (val instanceof Number) {
				n = ((Number) val).longValue();
			} else {
				try {
					n = Long.valueOf(val.toString());
				} catch (NumberFormatException e) {
					// could be a yyyy-MM-ddTHH:mm:ss date string in UTC
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Localize.LOCALE());
					// The string carries no zone, so it is read as UTC.
					sf.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						Date dd = sf.parse(val.toString());
						return dd;
					} catch (Exception e2) {
						// Rethrows the NumberFormatException from the numeric parse, so the value
						// is dropped and DATE_UNKNOWN or the caller's default is used.
						throw e;
					}
				}
			}
			return new Date(n);
		}
	};

	private static final ValueResolver SHORT_DATE_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			long n;
			if (val instanceof Number) {
				n = ((Number) val).longValue();
			} else {
				try {
					n = Long.valueOf(val.toString());
				} catch (NumberFormatException e) {
					// could be a yyyy-MM-dd date string
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Localize.LOCALE());
					// No time zone is set, so the formatter's default zone applies, unlike
					// DATE_RESOLVER, which uses UTC.
					try {
						Date dd = sf.parse(val.toString());
						return dd;
					} catch (Exception e2) {
						throw e;
					}
				}
			}
			return new Date(n);
		}
	};

	private static final ValueResolver LONG_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			// A JSON number is truncated, so 12.7 gives 12. A string must be a whole number, so
			// "12.7" throws and the value is dropped.
			return val instanceof Number ? ((Number) val).longValue()
					: Long.valueOf(val.toString()).longValue();
		}
	};

	private static final ValueResolver INTEGER_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			// intValue keeps only the low 32 bits, so 4294967297 (2^32 + 1) becomes 1.
			return val instanceof Number ? ((Number) val).intValue()
					: Integer.valueOf(val.toString()).intValue();
		}
	};

	private static final ValueResolver DOUBLE_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			return val instanceof Number ? ((Number) val).doubleValue()
					: Double.valueOf(val.toString()).doubleValue();
		}
	};

	private static final ValueResolver FLOAT_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			return val instanceof Number ? ((Number) val).floatValue()
					: Float.valueOf(val.toString()).floatValue();
		}
	};

	private static final ValueResolver STRING_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			// Strings and scalars are trimmed, so 5 becomes "5". Objects and arrays throw, so they
			// are dropped from results instead of being returned as JSON text.
			if (val instanceof String) {
				return ((String) val).trim();
			} else if (val instanceof JSONObject || val instanceof JSONArray) {
				throw new RuntimeException();
			} else {
				return val.toString().trim();
			}
		}
	};
	private static final ValueResolver HTMLTOPLAINTEXT_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			if (!(val instanceof String)) {
				val = val.toString();
			}

			// Tags are swapped for the br2n marker before the call, and the marker is turned into
			// newlines after it. <br> and <li> give one break and <p> two, and runs of newlines
			// then collapse to one.
			return Jsoup
					.parse(((String) val).replaceAll("(?i)<br[^>]*>", "br2n").replaceAll("(?i)<li[^>]*>",
							"br2n").replaceAll("(?i)<p[^>]*>", "br2nbr2n")).text()
					.replaceAll("br2n", "\n").replaceAll("\\n+", "\n").trim();
		}
	};
	private static final ValueResolver BOOLEAN_RESOLVER = new ValueResolver() {
		@Override
		public Object resolveValue(Object val) {
			// Only "true", "1" and "t" (trimmed, any case) are true. Any other value, such as
			// "yes" or 0, gives false, not the caller's default.
			if (val instanceof Boolean) {
				return val;
			} else {
				String valWink = val.toString().trim();
				return valWink.equalsIgnoreCase("true") || valWink.equalsIgnoreCase("1")
						|| valWink.equalsIgnoreCase("t");
			}
		}

	};

	protected JsonWrapperModel() {

	}

	/**
	 * Walks root depth first, keeping the path of keys in completePathMatchBuffer (array elements
	 * add an [ARRAY] component), and collects every non-null value whose path ends with one of the
	 * key lists, compared case insensitively.
	 * 
	 * @param keys
	 *            the key lists to look for, each already split into its path components.
	 * @param root
	 *            the JSONObject or JSONArray to walk.
	 * @param stringListResults
	 *            receives the matched values.
	 * @param completePathMatchBuffer
	 *            the current path.
	 * @param onlyCheckTillFirst
	 *            stop after the first match.
	 */
	// IMPORTANT NOTE: Only call this on Objects or Array types
	private static void getObjectsNamedRecursive(String[][] keys, Object root,
			ArrayList<Object> stringListResults, ArrayList<String> completePathMatchBuffer,
			boolean onlyCheckTillFirst) {
		{
			// Every matching non-null value is collected and then still descended into. So with
			// key "a", the JSON {"a":{"a":1}} yields the inner object and then 1.
			if (root instanceof JSONObject) {

				Iterator<String> dbgJsonObjKeyIterator = ((JSONObject) root).keys();
				while (dbgJsonObjKeyIterator.hasNext()) {

					String stepKey = dbgJsonObjKeyIterator.next();

					// the object key may hide the thing we want under a subjsonobject
					// recursively
					Object stepContents = ((JSONObject) root).opt(stepKey);

					// JSON null values are neither matched nor walked.
					if (stepContents != null && !JSONObject.NULL.equals(stepContents)) {

						// add the current key to the path buffer
						completePathMatchBuffer.add(stepKey);

						for (String[] someKeyList : keys) {
							// a key can't match if it can't fill the end of our component walk
							if (completePathMatchBuffer.size() >= someKeyList.length) {
								boolean mutalBarAdd = true;

								// compare the end of the current path with the key list, back to
								// front
								for (int c = (completePathMatchBuffer.size() - 1), k = (someKeyList.length - 1); k >= 0; c--, k--) {
									boolean keyMatch = (someKeyList[k])
											.equalsIgnoreCase(completePathMatchBuffer.get(c));
									if (!keyMatch) {
										mutalBarAdd = false;
										break;
									} else {
										mutalBarAdd = true;
									}
								}

								// the whole key list matched the end of the path
								if (mutalBarAdd) {
									stringListResults.add(stepContents);

									// when only the first match is wanted, stop here
									if (onlyCheckTillFirst) {
										completePathMatchBuffer.remove(completePathMatchBuffer
												.size() - 1);
										return;
									}
								}
							}
						}

						// descend into nested objects and arrays
						if (stepContents instanceof JSONObject
								|| stepContents instanceof JSONArray) {
							getObjectsNamedRecursive(keys, stepContents, stringListResults,
									completePathMatchBuffer, onlyCheckTillFirst);
							if (onlyCheckTillFirst) {
								// stop once something has been found
								if (stringListResults.size() > 0) {
									return;
								}
							}
						}

						completePathMatchBuffer.remove(completePathMatchBuffer.size() - 1);
					}
				}
			}

			if (root instanceof JSONArray) {

				for (int jj = 0; jj < ((JSONArray) root).length(); jj++) {
					Object stepContents = ((JSONArray) root).opt(jj);

					if (stepContents != null && !JSONObject.NULL.equals(stepContents)) {
						// array elements get a placeholder path component
						completePathMatchBuffer.add(sJsonArrayElementName);

						for (String[] someKeyList : keys) {
							// a key can't match if it can't fill the end of our component walk
							if (completePathMatchBuffer.size() >= someKeyList.length) {
								boolean mutalBarAdd = true;

								// compare the end of the current path with the key list, back to
								// front
								for (int c = (completePathMatchBuffer.size() - 1), k = (someKeyList.length - 1); k >= 0; c--, k--) {
									boolean keyMatch = (someKeyList[k])
											.equalsIgnoreCase(completePathMatchBuffer.get(c));
									if (!keyMatch) {
										mutalBarAdd = false;
										break;
									} else {
										mutalBarAdd = true;
									}
								}

								// the whole key list matched the end of the path
								if (mutalBarAdd) {
									stringListResults.add(stepContents);

									// when only the first match is wanted, stop here
									if (onlyCheckTillFirst) {
										completePathMatchBuffer.remove(completePathMatchBuffer
												.size() - 1);
										return;
									}
								}
							}
						}

						// descend into nested objects and arrays
						if (stepContents instanceof JSONObject
								|| stepContents instanceof JSONArray) {
							getObjectsNamedRecursive(keys, stepContents, stringListResults,
									completePathMatchBuffer, onlyCheckTillFirst);
							if (onlyCheckTillFirst) {
								// stop once something has been found
								if (stringListResults.size() > 0) {
									return;
								}
							}
						}

						completePathMatchBuffer.remove(completePathMatchBuffer.size() - 1);
					}
				}
			}
		}
	}

	/**
	 * Converts an array of any component type to a JSONArray, wrapping each element.
	 */
	private static JSONArray primitiveArrayToJSONArray(Object previousValue) throws JSONException {
		// Each element goes through wrap, so nested arrays become nested JSONArrays.
		if (!previousValue.getClass().isArray())
			throw new JSONException("Not a primitive array: " + previousValue.getClass());

		final int length = Array.getLength(previousValue);
		JSONArray ret = new JSONArray();

		for (int i = 0; i < length; ++i) {
			ret.put(wrap(Array.get(previousValue, i)));
		}

		return ret;
	}

	/**
	 * Resets and initializes the transient fields, reads the default fields, then reads back the
	 * JSON objects written by writeObject.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// start out with alright state
		clearJSON();
		// Called before defaultReadObject, so non-transient subclass fields have not been read yet
		// at this point.
		initTransients();
		// No constructor of this class runs during deserialization, so the transient collections
		// are null until this call creates them for addJSON.
		this.initFieldsIfNecessary();

		// then get our basic fields
		in.defaultReadObject();

		// then read back each JSON object as length-prefixed UTF-8 bytes
		int nObj = in.readInt();

		// Must mirror writeObject: an int count, then for each object an int byte length and that
		// many UTF-8 bytes. Each object goes back through addJSON, so one that no longer parses is
		// skipped.
		for (int ix = 0; ix < nObj; ix++) {
			String jsonStr = null;
			int inLen = in.readInt();
			byte[] input = new byte[inLen];

			in.readFully(input);
			jsonStr = new String(input, "UTF-8");
			addJSON(jsonStr);
		}
	}

	/**
	 * Copies the JSON and cache of another model into this one. Unless anyClass is set, the other
	 * model must be of the same class.
	 */
	private boolean copyFrom(final JsonWrapperModel bm, final boolean anyClass) {

		// The copy constructor passes anyClass true, so a model of any subclass can be copied.
		if (bm == null) {
			return false;
		} else if (!anyClass && !bm.getClass().equals(this.getClass())) {
			return false;
		}

		// wipe our members
		clearJSON();
		this.initFieldsIfNecessary();
		bm.initFieldsIfNecessary();

		// shallow copy: the JSON objects are shared
		mJsonObjs.addAll(bm.mJsonObjs);
		// The cached value lists are shared as well, so changing one model's cached list changes
		// the other's.
		mCacheKeys.addAll(bm.mCacheKeys);
		mCacheVals.addAll(bm.mCacheVals);

		return true;
	}

	/**
	 * Lazily creates the transient collections.
	 */
	private void initFieldsIfNecessary() {
		if (mJsonObjs == null) {
			mJsonObjs = new ArrayList<JSONObject>();
		}

		if (mCacheKeys == null) {
			mCacheKeys = new ArrayList<String[]>();
		}

		if (mCacheVals == null) {
			mCacheVals = new ArrayList<ArrayList<Object>>();
		}
	}

	private static String sanitizeJSON(String worm) {
		// a top-level array has no key to start a path from, so it is wrapped in an object under
		// OUTER_ARRAY_NAME; anything that is not an object then becomes an empty object.
		if (worm == null)
			return "{}";

		worm = worm.trim();

		// Example: "[1,2]" becomes {"ANON_OUTER_ARRAY":[1,2]}, whose elements are reached with
		// "ANON_OUTER_ARRAY:::[ARRAY]".
		if (worm.startsWith("[") && worm.endsWith("]")) {
			worm = "{\"" + OUTER_ARRAY_NAME + "\":" + worm + "}";
		}

		// Anything else, such as "abc" or whitespace only, becomes {}, and addJSON still adds it
		// as an empty object.
		if (!worm.startsWith("{") || !worm.endsWith("}")) {
			worm = "{}";
		}

		return worm;
	}

	/**
	 * Walks root like getObjectsNamedRecursive and replaces every value whose path ends with one of
	 * the key lists with replace. If onlyCheckTillFirst, stops after the first replacement and
	 * clears completePathMatchBuffer to signal that to the callers.
	 */
	// IMPORTANT NOTE: Only call this on Objects or Array types
	private static void setObjectsNamedRecursive(String[][] keys, Object root, Object replace,
			ArrayList<String> completePathMatchBuffer, boolean onlyCheckTillFirst) {
		{
			if (root instanceof JSONObject) {
				JSONObject castRoot = (JSONObject) root;
				Iterator<String> dbgJsonObjKeyIterator = (castRoot).keys();
				while (dbgJsonObjKeyIterator.hasNext()) {

					String stepKey = dbgJsonObjKeyIterator.next();

					// the object key may hide the thing we want under a subjsonobject
					// recursively
					Object stepContents = (castRoot).opt(stepKey);

					// Unlike the getter walk, JSON null values are matched and replaced here too.
					if (stepContents != null) {

						// add the current key to the path buffer
						completePathMatchBuffer.add(stepKey);

						for (String[] someKeyList : keys) {
							// a key can't match if it can't fill the end of our component walk
							if (completePathMatchBuffer.size() >= someKeyList.length) {
								boolean mutalBarAdd = true;

								// compare the end of the current path with the key list, back to
								// front
								for (int c = (completePathMatchBuffer.size() - 1), k = (someKeyList.length - 1); k >= 0; c--, k--) {
									boolean keyMatch = (someKeyList[k])
											.equalsIgnoreCase(completePathMatchBuffer.get(c));
									if (!keyMatch) {
										mutalBarAdd = false;
										break;
									} else {
										mutalBarAdd = true;
									}
								}

								// the whole key list matched the end of the path
								if (mutalBarAdd) {
									try {
										// Only the value of an existing key changes, so the key
										// iteration goes on. The walk below still descends into
										// the old value, because stepContents was read before the
										// put.
										castRoot.put(stepKey, replace);
									} catch (Exception e) {
									}

									// when only the first match is wanted, stop here
									if (onlyCheckTillFirst) {
										// The empty buffer is the signal: each caller above sees
										// size 0 and returns without removing its own component.
										completePathMatchBuffer.clear();
										return;
									}
								}
							}
						}

						// descend into nested objects and arrays
						if (stepContents instanceof JSONObject
								|| stepContents instanceof JSONArray) {
							setObjectsNamedRecursive(keys, stepContents, replace,
									completePathMatchBuffer, onlyCheckTillFirst);
							if (onlyCheckTillFirst) {
								// an empty path means a replacement was made below
								if (completePathMatchBuffer.size() == 0) {
									return;
								}
							}
						}

						completePathMatchBuffer.remove(completePathMatchBuffer.size() - 1);
					}
				}
			}

			if (root instanceof JSONArray) {

				for (int jj = 0; jj < ((JSONArray) root).length(); jj++) {
					Object stepContents = ((JSONArray) root).opt(jj);

					if (stepContents != null) {
						// array elements get a placeholder path component
						completePathMatchBuffer.add(sJsonArrayElementName);

						for (String[] someKeyList : keys) {
							// a key can't match if it can't fill the end of our component walk
							if (completePathMatchBuffer.size() >= someKeyList.length) {
								boolean mutalBarAdd = true;

								// compare the end of the current path with the key list, back to
								// front
								for (int c = (completePathMatchBuffer.size() - 1), k = (someKeyList.length - 1); k >= 0; c--, k--) {
									boolean keyMatch = (someKeyList[k])
											.equalsIgnoreCase(completePathMatchBuffer.get(c));
									if (!keyMatch) {
										mutalBarAdd = false;
										break;
									} else {
										mutalBarAdd = true;
									}
								}

								// the whole key list matched the end of the path
								if (mutalBarAdd) {
									try {
										((JSONArray) root).put(jj, replace);
									} catch (Exception e) {
									}

									// when only the first match is wanted, stop here
									if (onlyCheckTillFirst) {
										completePathMatchBuffer.clear();
										return;
									}
								}
							}
						}

						// descend into nested objects and arrays
						if (stepContents instanceof JSONObject
								|| stepContents instanceof JSONArray) {
							setObjectsNamedRecursive(keys, stepContents, replace,
									completePathMatchBuffer, onlyCheckTillFirst);
							if (onlyCheckTillFirst) {
								// an empty path means a replacement was made below
								if (completePathMatchBuffer.size() == 0) {
									return;
								}
							}
						}

						completePathMatchBuffer.remove(completePathMatchBuffer.size() - 1);
					}
				}
			}
		}
	}

	/**
	 * Wraps a value such that it might be stored with a put call.
	 * 
	 * null is wrapped as JSONObject.NULL, JSONArray/JSONObject are returned as is, and values that
	 * can't be wrapped give null.
	 */
	private static Object wrap(Object object) {
		try {

			// Order matters: null must become JSONObject.NULL before equals is called on it.
			if (object == null) {
				return JSONObject.NULL;
			}
			if (object instanceof JSONArray || object instanceof JSONObject) {
				return object;
			}
			if (object.equals(JSONObject.NULL)) {
				return object;
			}
			if (object instanceof Collection) {
				return new JSONArray((Collection) object);
			}
			if (object.getClass().isArray()) {
				return primitiveArrayToJSONArray(object);
			}
			if (object instanceof Map) {
				return new JSONObject((Map) object);
			}
			if (object instanceof Boolean || object instanceof Byte || object instanceof Character
					|| object instanceof Double || object instanceof Float || object instanceof Integer
					|| object instanceof Long || object instanceof Short || object instanceof String) {
				return object;
			}
			// Other java.* objects are stored as their toString. Any other class, or a failure
			// such as a class with no package, gives null, and setObjectsNamed returns false.
			if (object.getClass().getPackage().getName().startsWith("java.")) {
				return object.toString();
			}
		} catch (Exception exception) {
			return null;
		}
		return null;
	}

	/**
	 * Writes the default fields, then the number of JSON objects and each of them as
	 * length-prefixed UTF-8 bytes, in the order they were added.
	 */
	private void writeObject(ObjectOutputStream output) throws IOException {
		initFieldsIfNecessary();

		// default fields first
		output.defaultWriteObject();

		// The count is written before the objects, and readObject reads them back in this order.
		int nObj = mJsonObjs.size();
		output.writeInt(nObj);
		for (JSONObject jo : mJsonObjs) {
			String strJ = "";
			if (jo instanceof JSONObject) {
				strJ = JSONObjectInstrumentation.toString((JSONObject) jo);
			} else {
				strJ = jo.toString();
			}
			byte[] barr = strJ.getBytes("UTF-8");
			output.writeInt(barr.length);
			output.write(barr, 0, barr.length);
		}
	}

	/**
	 * Adds a JSONObject parsed from the given string; invalid JSON is ignored.
	 * 
	 * @param json
	 *            - in string form
	 */
	protected void addJSON(String json) {

		initFieldsIfNecessary();

		// Empty input adds nothing, but whitespace or non-JSON text is turned into {} by
		// sanitizeJSON and added. A parse failure leaves the cache as it was.
		if (json == null || json.length() == 0)
			return;

		try {
			{
				mJsonObjs.add(new JSONObject(sanitizeJSON(json)));
				// Cached results lack values from the new object, so they are dropped.
				clearCache();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * clears cached values to invalidate any getObjectNamed queries.
	 */
	protected void clearCache() {
		if (mCacheKeys != null) {
			mCacheKeys.clear();
		}
		if (mCacheVals != null) {
			mCacheVals.clear();
		}
		// Null rather than empty, so the next lookup re-creates the lists through
		// initFieldsIfNecessary.
		mCacheKeys = null;
		mCacheVals = null;
	}

	/**
	 * Clear ALL JSON in this instance, obviously the cache too
	 * 
	 */
	protected void clearJSON() {
		if (mJsonObjs != null) {
			mJsonObjs.clear();
		}
		mJsonObjs = null;
		clearCache();
	}

	/**
	 * Return any JSONObjects we may contain (0,1,n)
	 */
	public ArrayList<JSONObject> getJsonObjs() {
		// This is the internal list, not a copy. It is null after clearJSON until
		// initFieldsIfNecessary runs again.
		return mJsonObjs;
	}

	/**
	 * Returns the raw values found under the given keys.
	 * 
	 * @param keys
	 *            - In string form optionally delimited with ":::".
	 */
	protected ArrayList<?> getObjectsNamed(String[] keys, boolean shouldStopAfterOneMatchOrFailure) {
		return getObjectsNamed(keys, shouldStopAfterOneMatchOrFailure, null);
	}

	/**
	 * Prints our JSON out; with more than one JSONObject, each is keyed "JSONObject" followed by
	 * the index in which it was added.
	 */
	public String toString() {

		initFieldsIfNecessary();

		if (mJsonObjs.size() == 0) {
			return "{}";
		} else

		if (mJsonObjs.size() == 1) {

			JSONObject onlyOne = mJsonObjs.get(0);

			return (onlyOne instanceof JSONObject) ? JSONObjectInstrumentation
					.toString((JSONObject) onlyOne) : onlyOne.toString();
		}

		// Example with two objects: {"JSONObject0":{...},"JSONObject1":{...}}. Passed back to
		// addJSON, this becomes one object, not two.
		String mapJson = "{";
		for (int sixx = 0; sixx < mJsonObjs.size(); sixx++) {
			JSONObject jsonObjWink = mJsonObjs.get(sixx);
			mapJson += "\"JSONObject" + sixx + "\":";
			mapJson += (jsonObjWink instanceof JSONObject) ? JSONObjectInstrumentation
					.toString((JSONObject) jsonObjWink) : jsonObjWink.toString();
			if (sixx != mJsonObjs.size() - 1) {
				mapJson += ",";
			}
		}
		mapJson += "}";
		return mapJson;
	}

	/**
	 * Returns the values found under the given keys, passed through the resolver if one is given;
	 * values the resolver fails on are dropped. Results are cached per key array.
	 * 
	 * @param keys
	 *            - In string form optionally delimited with ":::".
	 */
	protected ArrayList<?> getObjectsNamed(String[] keys,
			boolean shouldStopAfterOneMatchOrFailure, ValueResolver resolver) {

		initFieldsIfNecessary();

		String[] cacheKey = Arrays.copyOf(keys, keys.length + 1);
		cacheKey[keys.length] = resolver + ":" + shouldStopAfterOneMatchOrFailure;

		// try the cache first
		for (int i = 0; i < mCacheKeys.size(); i++) {
			// The cache is keyed by the key strings plus the resolver and stop flag, so a repeat
			// call gets a list resolved the same way.
			if (Arrays.equals(mCacheKeys.get(i), cacheKey)) {
				return mCacheVals.get(i);
			}
		}

		ArrayList<Object> stringListResults = new ArrayList<Object>();
		ArrayList<String> completePathMatchBuffer = new ArrayList<String>();

		// split each key into its path components
		String[][] names = new String[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			names[i] = keys[i].split(sJsonNameDelimiter);
		}

		// Every root is walked even after a match, so with the stop flag the list can hold values
		// from several roots. Single-value callers take index 0, which comes from the first root
		// that matched.
		for (JSONObject jsonObj : mJsonObjs) {
			getObjectsNamedRecursive(names, jsonObj, stringListResults, completePathMatchBuffer,
					shouldStopAfterOneMatchOrFailure);
		}

		// attempt to cast it
		if (resolver != null) {
			ArrayList<Object> buffer = new ArrayList<Object>();
			for (Object item : stringListResults) {
				try {
					// A value the resolver throws on is skipped, not replaced by a default.
					buffer.add(resolver.resolveValue(item));
				} catch (Exception e) {
				}
			}

			stringListResults = buffer;
		}

		// A copy of the caller's array is stored, but this same list is returned, so changing
		// it later changes the cache.
		mCacheKeys.add(cacheKey);
		mCacheVals.add(stringListResults);

		return stringListResults;
	}

	/**
	 * Sets any objects recognized by the key address to the value specified.
	 * 
	 * By default, we only set upon first encouter. This can also be relaxed to set all instances of
	 * the path traversal.
	 * 
	 * @return - false if the value can't be wrapped, otherwise true.
	 */
	protected boolean setObject(String[] strArr, Object value) {
		return setObjectsNamed(strArr, value, true);
	}

	/**
	 * Sets any objects recognized by the key address to the value specified.
	 * 
	 * @return - false if the value can't be wrapped, otherwise true.
	 */
	protected boolean setObjectsNamed(String[] strArr, Object value, boolean justTopFirstOnly) {
		initFieldsIfNecessary();

		// A value that cannot be wrapped leaves both the JSON and the cache untouched.
		Object butt = wrap(value);
		if (butt == null) {
			return false;
		} else {
			value = butt;
		}

		// update cached values for this key
		for (int xx = mCacheKeys.size() - 1; xx >= 0; xx--) {
			// Cached results for this exact key array are dropped, so the next read resolves the
			// new value. Other key arrays that reach the same path keep their old cached results.
			String[] cached = mCacheKeys.get(xx);
			if (cached.length == strArr.length + 1
					&& Arrays.equals(Arrays.copyOf(cached, strArr.length), strArr)) {
				mCacheKeys.remove(xx);
				mCacheVals.remove(xx);
			}
		}

		ArrayList<String> completePathMatchBuffer = new ArrayList<String>();

		// split each key into its path components
		String[][] names = new String[strArr.length][];
		for (int i = 0; i < strArr.length; i++) {
			names[i] = strArr[i].split(sJsonNameDelimiter);
		}

		// With justTopFirstOnly, each root gets at most one replacement, so with several roots
		// more than one value can change.
		for (JSONObject jsonObj : mJsonObjs) {
			setObjectsNamedRecursive(names, jsonObj, value, completePathMatchBuffer, justTopFirstOnly);
		}

		return true;
	}

	/************* Shared value/path convenience methods ****************/

	/**
	 * Returns every value found under the given keys as a trimmed string; objects and arrays are
	 * skipped.
	 */
	public ArrayList<String> getStringArray(String[] strArr) {
		// The returned list is the cached one, so changing it changes what later calls with the
		// same keys get.
		ArrayList<String> dbg = (ArrayList<String>) getObjectsNamed(strArr, false,
				STRING_RESOLVER);
		return dbg;
	}

	/**
	 * Returns the first value found under the given keys, stopping after the first match.
	 * 
	 * @param strArr
	 *            Array component key eg "a:::b:::c"
	 * @param returnObj
	 *            The default returned if nothing was found.
	 * @param _vr
	 *            Value resolver
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getSingleObjectValue(String[] strArr, T returnObj, ValueResolver _vr) {

		// Passes true, so the walk stops at the first match within each root.
		ArrayList<?> obj = getObjectsNamed(strArr, true, _vr);

		if (obj == null || obj.size() == 0) {
			return returnObj;
		} else {

			try {
				// The cast is unchecked under erasure, so the resolver must yield a T. A mismatch
				// only shows up where the caller uses the result.
				returnObj = (T) obj.get(0);
			} catch (Exception e) {
				return returnObj;
			}

			return returnObj;
		}
	}

	/**
	 * Invokes every zero-parameter, non-void method annotated with {@link Getter} in the subclasses
	 * so their values are cached, then clears the JSON.
	 */
	protected void precacheGetters() {
		// Only need to do this once
		if (mGettersPrecached) {
			return;
		}
		// Set before the loop, so a getter that fails is not retried. The clearJSON at the end
		// also drops the lookup cache, so afterwards lookups here return defaults; only values a
		// getter stores itself remain.
		mGettersPrecached = true;

		// Each getter walks the JSON and is called through reflection, hence the warning on the UI
		// thread.
		if (Flags.DEBUG() && ThreadUtil.currentThreadIsUIThread()) {
			LogUtil.Log.e(
					getClass().getSimpleName(),
					"WARNING: precacheGetters() should be called off UI thread for best performance.");
		}

		// Walks from the runtime class upward and stops before JsonWrapperModel, so only subclass
		// methods are invoked. getDeclaredMethods includes private ones, which setAccessible
		// opens.
		for (Class<?> current = getClass(); current != null
				&& !current.equals(JsonWrapperModel.class) && !current.equals(Object.class); current = current
				.getSuperclass()) {
			for (Method m : current.getDeclaredMethods()) {
				// getAnnotation finds Getter only because it has RUNTIME retention.
				Getter annotation = m.getAnnotation(Getter.class);
				if (annotation == null)
					continue;
				if (m.getParameterTypes().length == 0 && !m.getReturnType().equals(void.class)) {
					try {
						m.setAccessible(true);
						m.invoke(this); // If this doesn't throw then it's cached.
					} catch (Exception e) {
						LogUtil.Log.e(current.getSimpleName(), "Failed to precache getter method '"
								+ m.getName() + "': " + e);
					}
				} else {
					LogUtil.Log.e(current.getSimpleName(), "Failed to precache getter method '"
							+ m.getName() + "': must take zero params, return non-void");
				}
			}
		}

		// the getter values are cached now, the JSON is no longer needed
		this.clearJSON();
	}

	// ===========================particular method sugars===============================================

	public String getString(String[] strArr) {
		return getSingleObjectValue(strArr, "", STRING_RESOLVER);
	}

	protected String getString(String[] strArr, String defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, STRING_RESOLVER);
	}

	/**
	 * Reads a date given as epoch milliseconds or as a yyyy-MM-dd string.
	 * 
	 * @return date, or DATE_UNKNOWN
	 */
	protected Date getShortDate(String[] strArr) {
		return getSingleObjectValue(strArr, DATE_UNKNOWN, SHORT_DATE_RESOLVER);
	}

	protected Date getDate(String[] strArr) {
		// Accepts epoch milliseconds or a UTC yyyy-MM-ddTHH:mm:ss string.
		return getSingleObjectValue(strArr, DATE_UNKNOWN, DATE_RESOLVER);
	}

	protected String getHtmlToPlaintextString(String[] strArr) {
		return getSingleObjectValue(strArr, "", HTMLTOPLAINTEXT_RESOLVER);
	}

	protected String getHtmlToPlaintextString(String[] strArr, String defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, HTMLTOPLAINTEXT_RESOLVER);
	}

	/**
	 * Returns the raw Integer value associated to the specified key, or 0 if no such key exists, or
	 * the value could not be cast to an Integer.
	 */
	public Integer getInteger(String[] strArr) {
		// The int 0 autoboxes to Integer, which fixes T as Integer.
		return getSingleObjectValue(strArr, 0, INTEGER_RESOLVER);
	}

	/**
	 * Returns the raw Integer value associated to the specified key, or < defaultVal > if no such
	 * key exists, or the value could not be cast to an Integer.
	 */
	protected Integer getInteger(String[] strArr, Integer defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, INTEGER_RESOLVER);
	}

	/**
	 * Returns the raw Long value associated to the specified key, or 0 if no such key exists, or
	 * the value could not be cast to a Long.
	 */
	protected Long getLong(String[] strArr) {
		// The cast to long is needed so that T is Long; a plain 0 would make T Integer.
		return getSingleObjectValue(strArr, (long) 0, LONG_RESOLVER);
	}

	/**
	 * Returns the raw Long value associated to the specified key, or < defaultVal > if no such key
	 * exists, or the value could not be cast to a Long.
	 */
	public Long getLong(String[] strArr, Long defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, LONG_RESOLVER);
	}

	/**
	 * Returns the raw Float value associated to the specified key, or < defaultVal > if no such key
	 * exists, or the value could not be cast to a Float.
	 */
	public Float getFloat(String[] strArr, Float defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, FLOAT_RESOLVER);
	}

	/**
	 * Returns the raw Double value associated to the specified key, or < defaultVal > if no such
	 * key exists, or the value could not be cast to a Double.
	 */
	protected Double getDouble(String[] strArr, Double defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, DOUBLE_RESOLVER);
	}

	/**
	 * Returns the raw Double value associated to the specified key, or 0.0 if no such key exists, or
	 * the value could not be cast to a Double.
	 */
	protected Double getDouble(String[] strArr) {
		return getSingleObjectValue(strArr, (double) 0, DOUBLE_RESOLVER);
	}

	/**
	 * Returns the raw Float value associated to the specified key, or 0.0 if no such key exists, or
	 * the value could not be cast to a Float.
	 */
	protected Float getFloat(String[] strArr) {
		return getSingleObjectValue(strArr, (float) 0, FLOAT_RESOLVER);
	}

	/**
	 * Returns the raw Boolean value associated to the specified key, or < defaultVal > if no such
	 * key exists, or the value could not be cast to a case insensitive Boolean.
	 * 
	 */
	protected Boolean getBoolean(String[] strArr, Boolean defaultVal) {
		return getSingleObjectValue(strArr, defaultVal, BOOLEAN_RESOLVER);
	}

	/**
	 * Returns the raw Boolean value associated to the specified key, or false if no such key
	 * exists, or the value could not be cast to a case insensitive Boolean.
	 * 
	 */
	protected Boolean getBoolean(String[] strArr) {
		return getSingleObjectValue(strArr, false, BOOLEAN_RESOLVER);
	}

	/**
	 * @return true if some JSON is present, otherwise false
	 */
	public boolean hasJSON() {
		initFieldsIfNecessary();
		// False after precacheGetters or clearJSON.
		return !mJsonObjs.isEmpty();
	}

	/**
	 * Override to initialize transient subclass members; called before deserialization.
	 */
	protected void initTransients() {
		// no-op
	}

	/*************************** Constructors **************************/

	/**
	 * Parses and adds each JSON string.
	 */
	public JsonWrapperModel(String... worm) {

		initFieldsIfNecessary();

		// Null or empty strings are skipped by addJSON.
		for (String json : worm) {
			addJSON(json);
		}
	}

	/**
	 * Wraps some set of JSON Object(s)
	 * 
	 */
	public JsonWrapperModel(JSONObject... jo) {

		initFieldsIfNecessary();

		for (JSONObject obj : jo) {
			// Objects are stored as given, not copied, so later changes to them show through this
			// model.
			if (obj != null) {
				mJsonObjs.add(obj);
			}
		}
	}

	/**
	 * Copies the JSON of another model.
	 * 
	 */
	public JsonWrapperModel(final JsonWrapperModel bm) {

		initFieldsIfNecessary();

		// A null bm leaves this model empty.
		copyFrom(bm, true);
	}
}
