package com.cytavan.powerup;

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
import org.jsoup.Jsoup;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * This class is very simple, it accepts N JSONObjects or JSON strings and allows you search for
 * any arbitrarily-named field within all of them: perfect for parsing unknown JSON responses.
 */
public abstract class JsonWrapperModel implements Serializable {

  // the field that wraps an anonymous outer array
  public static final String OUTER_ARRAY_NAME = "ANON_OUTER_ARRAY";
  // this string separates the nested names within one delimited name, e.g. "parent:::child"
  private static final String sJsonNameDelimiter = ":::";
  // this string stands in for the name of a json array element
  private static final String sJsonArrayElementName = "[ARRAY]";

  /**
   * When using {@link JsonWrapperModel#getSingleObjectValue(String[], Object, ValueResolver)}
   * or {@link JsonWrapperModel#getObjectsNamed(String[], boolean, ValueResolver)}, you may instruct
   * the system to utilize a <b>ValueResolver</b> in order to automatically convert the raw values
   * contained in the JSON into a valid type. Values that fail to resolve are skipped.
   */
  protected interface ValueResolver {
    /**
     * Implementations may throw any exception to reject a value. getObjectsNamed catches it and
     * drops that value.
     */
    public Object resolveValue(Object unresolvedValue);
  }

  // default values returned when a field is missing or cannot be resolved
  public static final Date DATE_UNKNOWN = new Date(0);
  public static final Address ADDRESS_UNKNOWN = Address.ADDRESS_UNKNOWN;
  public static final Video VIDEO_UNKNOWN = Video.VIDEO_UNKNOWN;

  /**
   * Numbers and numeric strings are read as epoch milliseconds, for example 1500000000000 or
   * "1500000000000". Other strings go to the UTC pattern below.
   */
  private static final ValueResolver DATE_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      long longDate;
      if ( unresolvedValue instanceof Number ) {
        longDate = ((Number)unresolvedValue).longValue();
      } else {
        try {
          longDate = Long.valueOf(unresolvedValue.toString());
        } catch (NumberFormatException nfe) {
          // not a timestamp, so try an ISO-like UTC date string
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", App.LOCALE);
          // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
          // parse(String) only needs a prefix to match, so a fraction or zone suffix after the
          // seconds is ignored and the time is always taken as UTC.
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          try {
            return sdf.parse(unresolvedValue.toString());
          } catch (Exception e) {
          }
          // Rethrowing rejects the value, so getDate falls back to DATE_UNKNOWN.
          throw nfe;
        }
      }
      return new Date(longDate);
    }
  };

  /**
   * Any value that is not a JSONObject throws ClassCastException and is dropped, as in the two
   * resolvers below.
   */
  private static final ValueResolver ADDRESS_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      return new Address((JSONObject)unresolvedValue);
    }
  };

  private static final ValueResolver VIDEO_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      return new Video((JSONObject)unresolvedValue);
    }
  };

  private static final ValueResolver PRODUCTVARIANT_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      return new ProductVariant((JSONObject)unresolvedValue);
    }
  };

  private static final ValueResolver LONG_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      // A numeric 12.9 truncates to 12, but the string "12.9" throws and is dropped.
      return unresolvedValue instanceof Number ?
             Long.valueOf(((Number)unresolvedValue).longValue()) :
             Long.valueOf(unresolvedValue.toString());
    }
  };

  private static final ValueResolver INTEGER_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      // intValue narrows, so the JSON number 3000000000 becomes -1294967296. The number 12.5 gives
      // 12, but the string "12.5" is dropped.
      return unresolvedValue instanceof Number ?
             Integer.valueOf(((Number)unresolvedValue).intValue()) :
             Integer.valueOf(unresolvedValue.toString());
    }
  };

  private static final ValueResolver DOUBLE_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      return unresolvedValue instanceof Number ?
             Double.valueOf(((Number)unresolvedValue).doubleValue()) :
             Double.valueOf(unresolvedValue.toString());
    }
  };

  private static final ValueResolver FLOAT_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      return unresolvedValue instanceof Number ?
             Float.valueOf(((Number)unresolvedValue).floatValue()) :
             Float.valueOf(unresolvedValue.toString());
    }
  };

  private static final ValueResolver STRING_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      // Only leaf values resolve. Objects and arrays are rejected, so getStringArray skips them,
      // and getString returns its default when its first match is a container.
      if ( unresolvedValue instanceof String ) {
        return ((String)unresolvedValue).trim();
      }
      if ( unresolvedValue instanceof JSONObject ||
        unresolvedValue instanceof JSONArray ) {
        throw new RuntimeException();
      }
      return unresolvedValue.toString().trim();
    }
  };

  private static final ValueResolver HTMLTOPLAINTEXT_RESOLVER = new ValueResolver() {
    public Object resolveValue(Object unresolvedValue) {
     String html;
      if ( unresolvedValue instanceof String ) {
        html = (String)unresolvedValue;
      } else {
        html = unresolvedValue.toString();
      }
      // mark line breaks before jsoup strips the tags, then restore them as newlines
      html = html.replaceAll("(?i)<br[^>]*>", "br2n");
      html = html.replaceAll("(?i)<li[^>]*>", "br2n");
      html = html.replaceAll("(?i)<p[^>]*>", "br2nbr2n");
      // text() collapses all whitespace, which is why the breaks are carried through as the br2n
      // marker text.
      html = Jsoup.parse(html).text();
      html = html.replaceAll("br2n", "\n");
      // Runs of newlines collapse to one, so the double marker from a <p> ends as a single break:
      // "<p>a</p><p>b</p>" gives "a\nb".
      html = html.replaceAll("\\n+", "\n");
      html = html.trim();
      return html;
    }
  };

  private static final ValueResolver BOOLEAN_RESOLVER = new ValueResolver() {
    @Override
    public Object resolveValue(Object unresolvedValue) {
      // This resolver never rejects a value. Only "true", "1" and "t", in any case, give true.
      // "yes" gives false, and so does the number 1.0, because its text is "1.0".
      if ( !(unresolvedValue instanceof Boolean) ) {
        String strVal = unresolvedValue.toString().trim();
        unresolvedValue = (strVal.equalsIgnoreCase("true") ||
                           strVal.equalsIgnoreCase("1") ||
                           strVal.equalsIgnoreCase("t")) ? true : false;
      }
      return unresolvedValue;
    }
  };

  // generic defaults
  private boolean mGettersPrecached = false;
  // see note in initFieldsIfNecessary
  private transient ArrayList<JSONObject> mJsonObjs;
  // cache based on the names, resolver and first-match flag passed in, all of these must be
  // parallel, <names> ==> <values>
  private transient ArrayList<String[]> mCacheKeys;
  private transient ArrayList<ArrayList<Object>> mCacheVals;
  private transient ArrayList<ValueResolver> mCacheResolvers;
  private transient ArrayList<Boolean> mCacheFirstMatch;

  /**
   * Wraps the passed in JSONObjects, skipping null references.
   * @param jsonObjs The JSONObjects.
   */
  public JsonWrapperModel(JSONObject... jsonObjs) {
    initFieldsIfNecessary();
    for ( JSONObject jsonObj : jsonObjs ) {
      if ( jsonObj != null ) {
        // The objects are stored by reference, so later setObject calls also change the caller's
        // JSONObjects.
        mJsonObjs.add(jsonObj);
      }
    }
  }

  /**
   * This constructor will sanitize the passed in strings, so it even accepts null values
   * @param jsonStrs The strings that contain the JSON
   */
  public JsonWrapperModel(String... jsonStrs) {
    initFieldsIfNecessary();
    for ( String jsonStr : jsonStrs ) {
      addJSON(jsonStr);
    }
  }

  public JsonWrapperModel(JsonWrapperModel other) {
    initFieldsIfNecessary();
    // fromCtor is true, which skips the class-equality check, so an instance of any subclass can
    // be copied.
    copyFrom(other, true);
  }

  /**
   * Creates an empty model; its fields are initialized lazily.
   */
  protected JsonWrapperModel() {
  }

  private void initFieldsIfNecessary() {
    // the JSON objects and the cache are transient or may have been cleared,
    // so every method that touches them must make sure they exist first
    if ( mJsonObjs == null ) {
      mJsonObjs = new ArrayList<>();
    }
    if ( mCacheKeys == null ) {
      mCacheKeys = new ArrayList<>();
    }
    if ( mCacheVals == null ) {
      mCacheVals = new ArrayList<>();
    }
    if ( mCacheResolvers == null ) {
      mCacheResolvers = new ArrayList<>();
    }
    if ( mCacheFirstMatch == null ) {
      mCacheFirstMatch = new ArrayList<>();
    }
  }

  // subclasses may call this explicitly!
  // invokes every @Getter method once so its value is cached, then drops the JSON
  protected void precacheGetters() {
    if ( mGettersPrecached ) return;
    // The flag is set before the getters are invoked, so a getter that calls precacheGetters
    // returns at once instead of recursing.
    mGettersPrecached = true;

    Class<?> cls = getClass();
    // Walks from the runtime class upward and stops before JsonWrapperModel, so only subclass
    // methods run. An annotated method overridden in a subclass runs once per declaration, and
    // each call dispatches to the override.
    while ( cls != null && !cls.equals(JsonWrapperModel.class) && !cls.equals(Object.class) ) {
      Method[] methods = cls.getDeclaredMethods();
      for ( Method method : methods ) {
        Getter annot = method.getAnnotation(Getter.class);
        if ( annot != null ) {
          if ( method.getParameterTypes().length != 0 || method.getReturnType().equals(void.class) ) {
            Log.e(cls.getSimpleName(), "Failed to precache getter method '" + method.getName() + "': must take zero params, return non-void");
            continue;
          }
          try {
            method.setAccessible(true);
            method.invoke(this);
          } catch (Exception e) {
            Log.e(cls.getSimpleName(), "Failed to precache getter method '" + method.getName() + "': " + e);
          }
        }
      }
      cls = cls.getSuperclass();
    }
    // After this, hasJSON returns false.
    clearJSON();
  }

  protected void addJSON(String jsonStr) {
    initFieldsIfNecessary(); // *** never remove this line **

    // null and "" are skipped. Other text that is not shaped like an object or array becomes "{}"
    // in sanitizeJSON and is still added, so hasJSON turns true. Text that looks like an object
    // but does not parse throws and is dropped silently.
    if ( jsonStr != null && jsonStr.length() != 0 ) {
      try {
        mJsonObjs.add(new JSONObject(sanitizeJSON(jsonStr)));
        // A new source can change the result of any lookup, so every cached result is discarded.
        clearCache();
      } catch (Exception e) {
      }
    }
  }

  private boolean copyFrom(JsonWrapperModel other, boolean fromCtor) {
    // && binds tighter than ||, so null always fails, and the class check applies only outside the
    // constructor.
    if ( other == null || !fromCtor && !other.getClass().equals(getClass()) ) {
      return false;
    }

    // clearJSON nulls the lists, so initFieldsIfNecessary must come after it.
    clearJSON();

    initFieldsIfNecessary();
    other.initFieldsIfNecessary(); // *** never remove this line ***

    // Only references are copied. Both models share the same JSONObject instances, so a setObject
    // on one changes the JSON the other searches.
    mJsonObjs.addAll(other.mJsonObjs);
    mCacheKeys.addAll(other.mCacheKeys);
    mCacheVals.addAll(other.mCacheVals);
    mCacheResolvers.addAll(other.mCacheResolvers);
    mCacheFirstMatch.addAll(other.mCacheFirstMatch);
    return true;
  }

  protected void clearJSON() {
    if ( mJsonObjs != null ) {
      mJsonObjs.clear();
    }
    mJsonObjs = null;
    clearCache();
  }

  protected void clearCache() {
    if ( mCacheKeys != null ) {
      mCacheKeys.clear();
    }
    if ( mCacheVals != null ) {
      mCacheVals.clear();
    }
    mCacheKeys = null;
    mCacheVals = null;
    mCacheResolvers = null;
    mCacheFirstMatch = null;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    initFieldsIfNecessary(); // *** never remove this line **

    // mGettersPrecached is the only non-transient field here, so it is what defaultWriteObject
    // writes for this class.
    out.defaultWriteObject();

    // the JSON objects are transient, so write each one as a length-prefixed UTF-8 string
    int count = mJsonObjs.size();
    // Stream layout after the default fields: an int count, then for each object an int byte
    // length followed by that many UTF-8 bytes. readObject must read in exactly this order.
    out.writeInt(count);
    for ( JSONObject jsonObj : mJsonObjs ) {
      byte[] buf = jsonObj.toString().getBytes("UTF-8");
      out.writeInt(buf.length);
      out.write(buf, 0, buf.length);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The order is: clear, let subclasses set their transients, recreate the lists, then read.
    // defaultReadObject leaves transient fields null.
    clearJSON();
    initTransients();
    initFieldsIfNecessary(); // *** never remove this line ***

    in.defaultReadObject();

    int jsonObjCount = in.readInt();
    for ( int i = 0; i < jsonObjCount; i++ ) {
      int strlen = in.readInt();
      byte[] buf = new byte[strlen];
      in.readFully(buf);
      String jsonStr = new String(buf, "UTF-8");
      // Each string goes through addJSON, so it is sanitized again, and a string that fails to
      // parse is dropped rather than failing deserialization.
      addJSON(jsonStr);
    }
  }

  // give subclasses with transient fields a chance to init them during deserialization,
  // before initFieldsIfNecessary and the JSON are restored
  protected void initTransients() {
  }

  public boolean hasJSON() {
    initFieldsIfNecessary(); // *** never remove this line **
    return mJsonObjs.size() != 0;
  }

  protected Date getDate(String[] namesDelimited) {
    return getSingleObjectValue(namesDelimited, DATE_UNKNOWN, DATE_RESOLVER);
  }

  protected Address getAddress(String[] namesDelimited) {
    return getSingleObjectValue(namesDelimited, ADDRESS_UNKNOWN, ADDRESS_RESOLVER);
  }

  protected Video getVideo(String[] namesDelimited) {
    return getSingleObjectValue(namesDelimited, VIDEO_UNKNOWN, VIDEO_RESOLVER);
  }

  protected Long getLong(String[] namesDelimited, Long defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, LONG_RESOLVER);
  }

  protected Long getLong(String[] namesDelimited) {
    return getLong(namesDelimited, 0L);
  }

  protected Integer getInteger(String[] namesDelimited, Integer defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, INTEGER_RESOLVER);
  }

  protected Integer getInteger(String[] namesDelimited) {
    return getInteger(namesDelimited, 0);
  }

  protected Double getDouble(String[] namesDelimited, Double defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, DOUBLE_RESOLVER);
  }

  protected Double getDouble(String[] namesDelimited) {
    return getDouble(namesDelimited, 0.0);
  }

  protected Float getFloat(String[] namesDelimited, Float defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, FLOAT_RESOLVER);
  }

  protected Float getFloat(String[] namesDelimited) {
    return getFloat(namesDelimited, 0f);
  }

  protected String getString(String[] namesDelimited, String defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, STRING_RESOLVER);
  }

  protected String getString(String[] namesDelimited) {
    return getString(namesDelimited, "");
  }

  protected String getHtmlToPlaintextString(String[] namesDelimited, String defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, HTMLTOPLAINTEXT_RESOLVER);
  }

  protected String getHtmlToPlaintextString(String[] namesDelimited) {
    return getHtmlToPlaintextString(namesDelimited, "");
  }

  protected Boolean getBoolean(String[] namesDelimited, Boolean defaultVal) {
    return getSingleObjectValue(namesDelimited, defaultVal, BOOLEAN_RESOLVER);
  }

  protected Boolean getBoolean(String[] namesDelimited) {
    return getBoolean(namesDelimited, false);
  }

  protected ArrayList<ProductVariant> getProductVariantArray(String[] namesDelimited) {
    return (ArrayList<ProductVariant>)getObjectsNamed(namesDelimited, false, PRODUCTVARIANT_RESOLVER);
  }

  protected ArrayList<String> getStringArray(String[] namesDelimited) {
    return (ArrayList<String>)getObjectsNamed(namesDelimited, false, STRING_RESOLVER);
  }

  protected ArrayList<Video> getVideoArray(String[] namesDelimited) {
    return (ArrayList<Video>)getObjectsNamed(namesDelimited, false, VIDEO_RESOLVER);
  }

  @SuppressWarnings("unchecked")
  protected <T> T getSingleObjectValue(String[] namesDelimited, T theDefaultVal, ValueResolver resolver) {
    // The value comes from the first entry that resolved. If nothing resolves, theDefaultVal is
    // returned.
    ArrayList<?> vals = getObjectsNamed(namesDelimited, true, resolver);
    T val = theDefaultVal;
    if ( vals != null && vals.size() != 0 ) {
      try {
        // The cast is unchecked, so a wrong type surfaces as a ClassCastException in the caller,
        // not here.
        val = (T)vals.get(0);
      } catch (Exception e) {
      }
    }
    return val;
  }

  protected ArrayList<?> getObjectsNamed(String[] namesDelimited, boolean onlyGetFirstMatch) {
    return getObjectsNamed(namesDelimited, onlyGetFirstMatch, null);
  }

  protected ArrayList<?> getObjectsNamed(String[] namesDelimited, boolean onlyGetFirstMatch,
                                         ValueResolver resolver) {
    initFieldsIfNecessary(); // *** never remove this line **

    // perform quick cache check, and return cached value if cache hit
    for ( int i = 0; i < mCacheKeys.size(); i++ ) {
      // The cache key is the names array, compared element by element, together with the same
      // resolver instance and onlyGetFirstMatch flag. The array is stored by reference, so callers
      // must not change it after passing it in.
      if ( Arrays.equals(mCacheKeys.get(i), namesDelimited) &&
           mCacheResolvers.get(i) == resolver &&
           mCacheFirstMatch.get(i) == onlyGetFirstMatch ) {
        return mCacheVals.get(i);
      }
    }

    // base-value matches
    ArrayList<Object> matchingObjs = new ArrayList<>();

    // this will accumulate names as we recurse deeper and deeper
    ArrayList<String> nameStack = new ArrayList<>();

    // split the delimited names once up front, since the recursion compares them many times
    String[][] names = new String[namesDelimited.length][];
    for ( int i = 0; i < namesDelimited.length; i++ ) {
      // For example, "items:::[ARRAY]:::sku" splits into three parts.
      names[i] = namesDelimited[i].split(sJsonNameDelimiter);
    }

    // search every stored JSONObject in order
    for ( JSONObject jsonObj : mJsonObjs ) {
      getObjectsNamedRecursive(names, jsonObj, matchingObjs, nameStack, onlyGetFirstMatch);
    }

    if ( resolver != null ) {
      ArrayList<Object> resolvedVals = new ArrayList<>();
      for ( Object unresolvedVal : matchingObjs ) {
        try {
          // Values the resolver rejects by throwing are dropped, so this list can be shorter than
          // the raw matches.
          resolvedVals.add(resolver.resolveValue(unresolvedVal));
        } catch (Exception e) {
        }
      }
      matchingObjs = resolvedVals;
    }

    // store for a future cache hit and return
    mCacheKeys.add(namesDelimited);
    // Empty results are cached too, so a missing field is not searched for again until clearCache
    // runs.
    mCacheVals.add(matchingObjs);
    mCacheResolvers.add(resolver);
    mCacheFirstMatch.add(onlyGetFirstMatch);
    return matchingObjs;
  }

  protected boolean setObject(String[] namesDelimited, Object setVal) {
    return setObjectsNamed(namesDelimited, setVal, true);
  }

  protected boolean setObjectsNamed(String[] namesDelimited, Object setVal, boolean onlySetsFirstMatch) {
    initFieldsIfNecessary(); // *** never remove this line **

    Object wrappedSetVal = wrap(setVal);
    // false comes only from objects that wrap refuses. null is stored as JSON null.
    if ( wrappedSetVal == null ) {
      return false;
    }

    // drop any cached values for these names, so the next get resolves the new value
    for ( int i = mCacheKeys.size() - 1; i >= 0; i-- ) {
        if ( Arrays.equals(mCacheKeys.get(i), namesDelimited) ) {
          // Only cache entries with exactly these names are dropped. Other cached name arrays
          // that reach the same field keep their old results.
          mCacheKeys.remove(i);
          mCacheVals.remove(i);
          mCacheResolvers.remove(i);
          mCacheFirstMatch.remove(i);
        }
    }

    // this will accumulate names as we recurse deeper and deeper
    ArrayList<String> nameStack = new ArrayList<>();

    // split the delimited names once up front, since the recursion compares them many times
    String[][] names = new String[namesDelimited.length][];
    for ( int i = 0; i < namesDelimited.length; i++ ) {
      names[i] = namesDelimited[i].split(sJsonNameDelimiter);
    }

    // update every stored JSONObject in order
    for ( JSONObject jsonObj : mJsonObjs ) {
      setObjectsNamedRecursive(names, jsonObj, wrappedSetVal, nameStack, onlySetsFirstMatch);
    }

    // the value could be wrapped, so report success
    return true;
  }

  // names = raw names
  // jsonObjOrArr = a JSONObject or JSONArray but NOTHING ELSE
  private static void getObjectsNamedRecursive(String[][] namesArr, Object jsonObjOrArr,
                                               ArrayList<Object> matchingObjs,
                                               ArrayList<String> nameStack,
                                               boolean onlyGetFirstMatch) {
    if ( jsonObjOrArr instanceof JSONObject ) {
      JSONObject jsonObj = (JSONObject)jsonObjOrArr;

      @SuppressWarnings("unchecked")
      Iterator<String> iter = jsonObj.keys();
      // for every key(ie: the real names) in our JSONObject
      while ( iter.hasNext() ) {
        // key(ie: the real name) could be literally anything, even an empty string
        String key = iter.next();

        Object val = jsonObj.opt(key);
        // skip null and JSON null values
        if ( val == null || JSONObject.NULL.equals(val) ) {
          continue;
        }

        nameStack.add(key);

        for ( int k = 0; k < namesArr.length; k++ ) {
          String[] names = namesArr[k];
          // A pattern longer than the current path cannot match yet.
          if ( nameStack.size() < names.length ) {
            continue;
          }

          // see if the last len(names) elements of nameStack match names
          boolean allNamesMatch = true;
          // Matching is a case-insensitive suffix match on the path. "sku" matches a sku key at
          // any depth, while "items:::[ARRAY]:::sku" matches only a sku key inside an element of
          // an items array.
          for ( int i = names.length-1, j = nameStack.size()-1; i >= 0; i--, j-- ) {
            if ( !nameStack.get(j).equalsIgnoreCase(names[i]) ) {
              allNamesMatch = false;
              break;
            }
          }

          if ( allNamesMatch ) {
            // A matched container is still searched below. With all matches, a nested field of the
            // same name is added after its parent. A value that matches two patterns is added
            // twice.
            matchingObjs.add(val);
            if ( onlyGetFirstMatch ) {
              nameStack.remove(nameStack.size()-1);
              return;
            }
          }
        }

        if ( (val instanceof JSONObject) || (val instanceof JSONArray) ) {
          // recurse with the new found nested JSONObject or JSONArray
          getObjectsNamedRecursive(namesArr, val, matchingObjs, nameStack, onlyGetFirstMatch);
          if ( onlyGetFirstMatch && matchingObjs.size() > 0 ) {
            return;
          }
        }

        // done with this key, pop it off the stack
        nameStack.remove(nameStack.size()-1);
      }
    }

    if (jsonObjOrArr instanceof JSONArray ) {
      JSONArray jsonArr = (JSONArray)jsonObjOrArr;

      for (int ii = 0; ii < jsonArr.length(); ii++) {
        Object val = jsonArr.opt(ii);
        // skip null and JSON null values
        if ( val == null || JSONObject.NULL.equals(val) ) {
          continue;
        }

        // Array elements enter the path as "[ARRAY]" so that patterns can name them.
        nameStack.add(sJsonArrayElementName);

        for ( int k = 0; k < namesArr.length; k++ ) {
          String[] names = namesArr[k];
          if ( nameStack.size() < names.length ) {
            continue;
          }

          // see if the last len(names) elements of nameStack match names
          boolean allNamesMatch = true;
          for ( int i = names.length-1, j = nameStack.size()-1; i >= 0; i--, j-- ) {
            if ( !nameStack.get(j).equalsIgnoreCase(names[i]) ) {
              allNamesMatch = false;
              break;
            }
          }

          if ( allNamesMatch ) {
            matchingObjs.add(val);
            if ( onlyGetFirstMatch ) {
              nameStack.remove(nameStack.size()-1);
              return;
            }
          }
        }

        if ( (val instanceof JSONObject) || (val instanceof JSONArray) ) {
          // recurse with the new found nested JSONObject or JSONArray
          getObjectsNamedRecursive(namesArr, val, matchingObjs, nameStack, onlyGetFirstMatch);
          if ( onlyGetFirstMatch && matchingObjs.size() > 0 ) {
            return;
          }
        }

        // done with this element, pop it off the stack
        nameStack.remove(nameStack.size()-1);
      }
    }
  }

  // names = raw names
  // jsonObjOrArr = a JSONObject or JSONArray but NOTHING ELSE
  // the name stack is cleared to signal the callers that the first match was set
  private static void setObjectsNamedRecursive(String[][] namesArr, Object jsonObjOrArr, Object setVal, ArrayList<String> nameStack, boolean onlySetsFirstMatch) {
    if ( jsonObjOrArr instanceof JSONObject ) {
      JSONObject jsonObj = (JSONObject)jsonObjOrArr;

      @SuppressWarnings("unchecked")
      Iterator<String> iter = jsonObj.keys();
      // for every key(ie: the real names) in our JSONObject
      while ( iter.hasNext() ) {
        // key(ie: the real name) could be literally anything, even an empty string
        String key = iter.next();

        Object val = jsonObj.opt(key);
        // skip ahead if it's null
        if ( val == null ) {
          continue;
        }

        nameStack.add(key);

        for ( int k = 0; k < namesArr.length; k++ ) {
          String[] names = namesArr[k];
          if ( nameStack.size() < names.length ) {
            continue;
          }

          // see if the last len(names) elements of nameStack match names
          boolean allNamesMatch = true;
          for ( int i = names.length-1, j = nameStack.size()-1; i >= 0; i--, j-- ) {
            if ( !nameStack.get(j).equalsIgnoreCase(names[i]) ) {
              allNamesMatch = false;
              break;
            }
          }

          if ( allNamesMatch ) {
            try {
              jsonObj.put(key, setVal);
            } catch (Exception e) {
            }
            if ( onlySetsFirstMatch ) {
              // Clearing the stack is the signal to unwind. Each caller level sees size 0 after
              // recursing and returns at once.
              nameStack.clear();
              return;
            }
          }
        }

        // val was read before the put, so the recursion walks the old value, not setVal.
        if ( (val instanceof JSONObject) || (val instanceof JSONArray) ) {
          // recurse with the new found nested JSONObject or JSONArray
          setObjectsNamedRecursive(namesArr, val, setVal, nameStack, onlySetsFirstMatch);
          if ( nameStack.size() == 0 ) {
            return;
          }
        }

        // done with this key, pop it off the stack
        nameStack.remove(nameStack.size()-1);
      }
    }

    if (jsonObjOrArr instanceof JSONArray ) {
      JSONArray jsonArr = (JSONArray)jsonObjOrArr;

      for (int ii = 0; ii < jsonArr.length(); ii++) {
        Object val = jsonArr.opt(ii);
        // skip ahead if it's null
        if ( val == null ) {
          continue;
        }

        nameStack.add(sJsonArrayElementName);

        for ( int k = 0; k < namesArr.length; k++ ) {
          String[] names = namesArr[k];
          if ( nameStack.size() < names.length ) {
            continue;
          }

          // see if the last len(names) elements of nameStack match names
          boolean allNamesMatch = true;
          for ( int i = names.length-1, j = nameStack.size()-1; i >= 0; i--, j-- ) {
            if ( !nameStack.get(j).equalsIgnoreCase(names[i]) ) {
              allNamesMatch = false;
              break;
            }
          }

          if ( allNamesMatch ) {
            try {
              jsonArr.put(ii, setVal);
            } catch (Exception e) {
            }
            if ( onlySetsFirstMatch ) {
              nameStack.clear();
              return;
            }
          }
        }

        if ( (val instanceof JSONObject) || (val instanceof JSONArray) ) {
          // recurse with the new found nested JSONObject or JSONArray
          setObjectsNamedRecursive(namesArr, val, setVal, nameStack, onlySetsFirstMatch);
          if ( nameStack.size() == 0 ) {
            return;
          }
        }

        // done with this element, pop it off the stack
        nameStack.remove(nameStack.size()-1);
      }
    }
  }

  private static String sanitizeJSON(String rawJsonStr) {
    if ( rawJsonStr == null ) {
      return "{}";
    }

    // only a rough check: the string must look like an object or an array
    rawJsonStr = rawJsonStr.trim();
    // For example, "[1,2]" becomes {"ANON_OUTER_ARRAY":[1,2]}, so its elements are found with
    // "ANON_OUTER_ARRAY:::[ARRAY]".
    if ( rawJsonStr.startsWith("[") && rawJsonStr.endsWith("]") ) {
      // wrap an anonymous outer array in an object
      rawJsonStr = "{\"" + OUTER_ARRAY_NAME + "\":" + rawJsonStr + "}";
    }

    // Anything else, including plain text, becomes an empty object.
    if ( !(rawJsonStr.startsWith("{") && rawJsonStr.endsWith("}")) ) {
      return "{}";
    }

    return rawJsonStr;
  }

  @Override
  public String toString() {
    initFieldsIfNecessary(); // *** never remove this line **

    String resultStr;
    if ( mJsonObjs.size() == 0 ) {
      resultStr = "{}";
    } else if ( mJsonObjs.size() == 1 ) {
      JSONObject jsonObj = mJsonObjs.get(0);
      resultStr = jsonObj.toString();
    } else {
      // several objects are combined into one object with numbered fields
      String muxFieldName = "JSONObject";

      // The output looks like {"JSONObject0":{...},"JSONObject1":{...}}. Passing it back to
      // addJSON yields one object, not the separate ones.
      String jsonStr;
      jsonStr = "{";
      for ( int i = 0; i < mJsonObjs.size(); i++ ) {
        jsonStr += "\"" + muxFieldName + i + "\":";
        jsonStr += mJsonObjs.get(i).toString();
        if ( i != mJsonObjs.size()-1) {
          jsonStr += ",";
        }
      }
      jsonStr += "}";
      resultStr = jsonStr;
    }

    return resultStr;
  }

  /**
   * RUNTIME retention is required so getAnnotation in precacheGetters can see it.
   */
  @Retention(value = RetentionPolicy.RUNTIME)
  @Target( value = {ElementType.METHOD} )
  protected @interface Getter {
  }

  private static Object wrap(Object object) {
    if (object == null) {
      return JSONObject.NULL;
    }
    // JSON null and JSON containers pass through unchanged.
    if (object instanceof JSONArray || object instanceof JSONObject || object.equals(JSONObject.NULL)) {
      return object;
    }
    try {
      // Order matters here. Collections, arrays and maps become JSON containers. The listed boxed
      // types and String pass through as they are. Other java.* types, such as BigDecimal or Date,
      // become their toString text. Anything else gives null.
      if (object instanceof Collection) {
        return new JSONArray((Collection<?>) object);
      } else if (object.getClass().isArray()) {
        return primitiveArrayToJSONArray(object);
      } else if (object instanceof Map) {
        return new JSONObject((Map<?, ?>) object);
      } else if (object instanceof Boolean ||
          object instanceof Byte ||
          object instanceof Character ||
          object instanceof Double ||
          object instanceof Float ||
          object instanceof Integer ||
          object instanceof Long ||
          object instanceof Short ||
          object instanceof String) {
        // basic types are stored as-is
        return object;
      } else if (object.getClass().getPackage().getName().startsWith("java.")) {
        // other java.* classes are stored as their String form
        return object.toString();
      }
    } catch (Exception exception) {
    }

    // we refuse to wrap, so treat it as a failure internally
    return null;
  }

  private static JSONArray primitiveArrayToJSONArray(Object object) throws JSONException {
    // Despite the name, object arrays are also accepted. Each element goes through wrap, so null
    // elements become JSON null.
    if (!object.getClass().isArray()) {
      throw new JSONException("Not a primitive array: " + object.getClass());
    }
    final int length = Array.getLength(object);
    JSONArray jsonArray = new JSONArray();
    for (int i = 0; i < length; ++i) {
      jsonArray.put(wrap(Array.get(object, i)));
    }
    return jsonArray;
  }

  /**
   * Changing this makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 3L;
}
