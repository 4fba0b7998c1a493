package com.cytavan.powerup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A collection of {@link SearchFilterCategory.SearchFilter}s which are arranged into rows of two.
 */
public class SearchFilterCategory implements Comparable<SearchFilterCategory>, Serializable {
    private static final long serialVersionUID = 3L;
    private static final String[] INFLATION_KEY = new String[]{"Filters:::[ARRAY]"};

    /**
     * Only categories named here, matched case-insensitively, survive inflateList, and their
     * position in this array is their sort order in compareTo.
     */
    private static final String[] CATEGORY_WHITELIST = new String[]{
            "products",
            "platform",
            "condition",
            "category",
            "availability",
            "price",
            "esrb"
    };

    /**
     * Flat pairs: an even index holds a raw filter name, matched case-insensitively, and the next
     * index its display name. The length must stay even or the lookup reads past the end.
     */
    private static final String[] FILTER_COPY_MAPPING = new String[]{
            "used",
            "Pre-Owned",
    };

    /**
     * Merges in enabled filters coming from a set of newly downloaded {@link SearchFilterCategory}s.
     * This way what the user was already interested in filters for won't be lost just
     * because of a new set of criteria.
     *
     * @param oldCategories the outdated set of filters. These are the
     *                      filters whose enabled status we want to use.
     * @param newCategories the newly downloaded set of filters. These
     *                      are the filters that will have their enabled status set.
     */
    public static void mergeEnabledFiltersFromOldCategoriesIntoNewCategories(
            Set<SearchFilterCategory> oldCategories, Set<SearchFilterCategory> newCategories) {
        boolean found;
        // Categories match by id. An old category absent from the new set is recreated holding
        // only its enabled filters, so the user's choices survive a download that dropped them.
        for (SearchFilterCategory oldCat : oldCategories) {
            found = false;
            for (SearchFilterCategory newCat : newCategories) {
                if (newCat.equals(oldCat)) {
                    found = true;
                    newCat.copyEnabledFiltersFromOther(oldCat);
                    newCat.setExpanded(oldCat.isExpanded());
                    break;
                }
            }

            if (!found) {
                // Add the old category with its enabled filters to the new set if it wasn't there.
                SearchFilterCategory newCat = new SearchFilterCategory(oldCat.getName(), oldCat.getId());
                newCat.copyEnabledFiltersFromOther(oldCat);
                newCat.setExpanded(oldCat.isExpanded());
                newCategories.add(newCat);
            }
        }
    }

    /**
     * Inflates a list of {@link SearchFilterCategory}s directly from a json string.
     *
     * @param json the json string.
     * @return a list of filter categories.
     */
    public static Set<SearchFilterCategory> inflateList(String json) {
        // Ordered by whitelist position; two categories with the same whitelisted name compare
        // equal, so only the first one added is kept.
        Set<SearchFilterCategory> retList = new TreeSet<SearchFilterCategory>();
        // Any parse failure ends inflation silently; categories added before it are still
        // returned, so the result may be partial or empty.
        try {
            JsonWrapperModel model = new JsonWrapperModel(json) {
            };
            ArrayList<?> jsonObjs = model.getObjectsNamed(INFLATION_KEY, false);
            for (Object obj : jsonObjs) {
                JSONObject jsonObj = (JSONObject) obj;
                SearchFilterCategory category = new SearchFilterCategory(jsonObj.getString("Name"), jsonObj.getString("Id"));
                // Non-whitelisted categories are skipped before FilterValues is read, so they need
                // not carry that key.
                if (findCategoryNameInWhitelist(category.getName()) != -1) {
                    JSONArray filters = jsonObj.getJSONArray("FilterValues");
                    JSONObject filterObj;
                    for (int i = 0; i < filters.length(); i++) {
                        filterObj = filters.getJSONObject(i);
                        category.addFilter(new SearchFilter(filterObj.getString("Name"), filterObj.getString("Id")));
                    }
                    retList.add(category);
                }
            }
        } catch (Exception e) {
        }
        return retList;
    }

    /**
     * Returns the order that the category is specified in the white list, or -1 if it's not in the list.
     */
    private static int findCategoryNameInWhitelist(String categoryName) {
        for (int i = 0; i < CATEGORY_WHITELIST.length; i++) {
            if (CATEGORY_WHITELIST[i].equalsIgnoreCase(categoryName)) {
                return i;
            }
        }
        return -1;
    }

    private final ArrayList<SearchFilter> _filters = new ArrayList<SearchFilter>();
    private final String _name;
    private final String _id;
    private boolean _expanded;

    private SearchFilterCategory(String name, String id) {
        _name = name;
        _id = id;
    }

    private void addFilter(SearchFilter filter) {
        _filters.add(filter);
    }

    public SearchFilter[] getFilters() {
        return _filters.toArray(new SearchFilter[0]);
    }

    public String getName() {
        return _name;
    }

    public String getId() {
        return _id;
    }

    public boolean isExpanded() {
        return _expanded;
    }

    /**
     * Toggles whether this category of filters should show its criteria.
     *
     * @return true if the category was expanded, false if collapsed.
     */
    public boolean toggleExpanded() {
        return _expanded = !_expanded;
    }

    public void setExpanded(boolean expanded) {
        _expanded = expanded;
    }

    public int getFilterCount() {
        return _filters.size();
    }

    /**
     * Gets the number of enabled filters in the category.
     *
     * @return an integer in the range 0 to {@link SearchFilterCategory#getFilterCount()}.
     */
    public int getEnabledCount() {
        int count = 0;
        for (SearchFilter filter : _filters) {
            if (filter.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    public int getRowCount() {
        // Rounds up for a trailing half row: 5 filters give 3 rows, 4 give 2, 0 give 0.
        return (_filters.size() + 1) / 2;
    }

    public SearchFilter findFilter(String filterId) {
        for (SearchFilter filter : _filters) {
            if (filter.getId().equals(filterId)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Only enabled filters of other are used; disabled ones leave this category untouched. A
     * matching filter here is replaced by other's instance, so both categories then share that
     * object and its enabled flag.
     */
    private void copyEnabledFiltersFromOther(SearchFilterCategory other) {
        /** Try to preserve the original order where possible, which might look more natural to the user.*/
        for (int i = 0; i < other._filters.size(); i++) {
            SearchFilter otherFilter = other._filters.get(i);
            if (otherFilter.isEnabled() && !replaceFilterWith(otherFilter)) {
                /** Find a previous or next filter that we can insert relative to so that we try to
                 * preserve order when it makes sense instead of just appending or prepending everything. */
                int foundPrevIndex = -1;
                // Prefers the nearest earlier neighbour. For example, with other = [a, b, c], this
                // = [a, c] and b enabled, a is found at 0 and b is inserted at 1, giving [a, b,
                // c].
                for (int j = i - 1; j >= 0; j--) {
                    foundPrevIndex = indexOfFilter(other._filters.get(j));
                    if (foundPrevIndex != -1) {
                        break;
                    }
                }

                int foundNextIndex = -1;
                for (int j = i + 1; j < other._filters.size(); j++) {
                    foundNextIndex = indexOfFilter(other._filters.get(j));
                    if (foundNextIndex != -1) {
                        break;
                    }
                }

                if (foundPrevIndex == -1 && foundNextIndex == -1) {
                    /** Just start with the filter at the beginning, no neighboring stuff relative
                     * to which we can preserve order. */
                    _filters.add(0, otherFilter);
                } else if (foundPrevIndex != -1) {
                    /** Insert this filter after the found previous one. */
                    _filters.add(foundPrevIndex + 1, otherFilter);
                } else if (foundNextIndex != -1) {
                    /** Insert this filter before the found next one. */
                    _filters.add(foundNextIndex, otherFilter);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchFilterCategory) {
            // Equality, like hashCode, uses the id alone; name and filters are ignored.
            return ((SearchFilterCategory) o).getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        final String id = getId();
        return 17 * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public int compareTo(SearchFilterCategory another) {
        // Orders by the whitelist position of the name rather than by id, so it can report 0 for
        // categories that equals treats as different. Unlisted names rank -1, ahead of all listed
        // ones.
        return findCategoryNameInWhitelist(getName()) - findCategoryNameInWhitelist(another.getName());
    }

    private int indexOfFilter(SearchFilter other) {
        for (int i = 0; i < _filters.size(); i++) {
            if (_filters.get(i).equals(other)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces a filter with the same ID as the specified filter.
     *
     * @param otherFilter a filter with the same id as a filter in this class.
     * @return true if the filter was replaced, false if not found and thus no replacement performed.
     */
    private boolean replaceFilterWith(SearchFilter otherFilter) {
        for (int i = 0; i < _filters.size(); i++) {
            if (_filters.get(i).equals(otherFilter)) {
                _filters.set(i, otherFilter);
                return true;
            }
        }
        return false;
    }

    /**
     * Equal by id alone; the stored name may already have been swapped for a display name.
     */
    public static class SearchFilter implements Serializable {
        private static final long serialVersionUID = 3L;
        private final String _name;
        private final String _id;
        private boolean _enabled;

        private SearchFilter(String name, String id) {
            /** Replace the name with its display name if it appears in the filter copy mapping. */
            for (int i = 0; i < FILTER_COPY_MAPPING.length; i += 2) {
                if (name.equalsIgnoreCase(FILTER_COPY_MAPPING[i])) {
                    name = FILTER_COPY_MAPPING[i + 1];
                    break;
                }
            }
            _name = name;
            _id = id;
        }

        public String getName() {
            return _name;
        }

        public String getId() {
            return _id;
        }

        public boolean isEnabled() {
            return _enabled;
        }

        /**
         * Toggles whether this filter is enabled or not.
         *
         * @return true if the filter is enabled, false if not.
         */
        public boolean toggleEnabled() {
            return _enabled = !_enabled;
        }

        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SearchFilter) {
                return ((SearchFilter) o).getId().equals(getId());
            }
            return false;
        }

        @Override
        public int hashCode() {
            final String id = getId();
            return 17 * 31 + (id == null ? 0 : id.hashCode());
        }
    }
}
