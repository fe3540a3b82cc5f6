/*
 * Helpers for building QFilter conditions for ORM queries. FilterSet collects filters fluently and
 * turns them into an array. Filter wraps a single QFilter that can be returned as a one-element
 * list or array. Two static methods supply fixed filter lists for user and organization queries.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.nocode.utils.NoCodeOrgServiceHelper;
import kd.bos.orm.query.QFilter;

public class QFilterUtil {
    private QFilterUtil() {
    }

    public static FilterSet builder() {
        return new FilterSet();
    }

    /**
     * As a HashSet, it drops duplicates according to QFilter's equals and hashCode. build()
     * returns the filters in hash order, not in the order they were put.
     */
    public static class FilterSet extends HashSet<QFilter> {
        private static final long serialVersionUID = 2583134167629913469L;

        public FilterSet put(QFilter... qFilters) {
            Collections.addAll(this, qFilters);
            return this;
        }

        public FilterSet put(String property, String cp, Object value) {
            add(new QFilter(property, cp, value));
            return this;
        }

        public QFilter[] build() {
            return toArray(new QFilter[0]);
        }
    }

    public static Filter builder(String property, String cp, Object value) {
        return new Filter(property, cp, value);
    }

    public static class Filter extends QFilter {

        public Filter(String property, String cp, Object value) {
            super(property, cp, value);
        }

        public Filter(String property, String cp, Object value, boolean expressValue) {
            super(property, cp, value, expressValue);
        }


        public List<QFilter> buildList() {
            return Collections.singletonList(this);
        }

        public QFilter[] buildArray() {
            return new QFilter[]{this};
        }
    }


    public static List<QFilter> getUserEmbeddedFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        // Keeps enabled users whose usertype is not "7".
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("usertype", "!=", "7"));
        return filters;
    }

    public static List<QFilter> getOrgEmbeddedFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("structure.isfreeze", "=", false));
        filters.add(new QFilter("structure.view.number", "=", "01"));
        filters.add(new QFilter("fisadministrative", "=", true));
        // Matches rows whose view org is the root org, or whose long number is like the root
        // suffix pattern. The OR sits inside one QFilter, so it stays a single entry beside the
        // three fixed conditions above.
        filters.add(new QFilter("structure.vieworg.id", "=", NoCodeOrgServiceHelper.getRootOrgId()).or(QFilter.like("structure.longnumber", NoCodeOrgServiceHelper.getRootNumberSuffixLike())));
        return filters;
    }


}
