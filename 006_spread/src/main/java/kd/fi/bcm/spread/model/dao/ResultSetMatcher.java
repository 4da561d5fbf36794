/*
 * Sorts dimensions and members with comparators from DimTableDef. sortColumnsOrder collects the
 * unique codes of the sorted dimensions, and getSordedMembers returns the members as a sorted
 * array.
 */
package kd.fi.bcm.spread.model.dao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.schema.DimTableDef;

/**
 * resultset matcher
 * 
 */
public class ResultSetMatcher {

	private List<IDimension> dims;

	public ResultSetMatcher(List<IDimension> dims) {
		this.dims = dims;
	}

	public Set<String> sortColumnsOrder() {
        // The array is typed Dimension, so every list element must be a Dimension, or toArray
        // throws ArrayStoreException.
        IDimension[] arrs = new Dimension[this.dims.size()];
        this.dims.toArray(arrs);
        Arrays.sort(arrs, new DimTableDef.SortByDim());
        
        // Being a set, it collapses equal codes to a single entry.
        Set<String> sortSet = new HashSet<String>(arrs.length);
        for (IDimension a : arrs) {
        	sortSet.add(a.getUqCode());
        }
        
        return sortSet;
	}

	public IDimMember[] getSordedMembers(List<IDimMember> members) {
        // The array is typed DimMember, so every element must be a DimMember, or toArray throws
        // ArrayStoreException.
        IDimMember[] mbrs = new DimMember[members.size()];
        members.toArray(mbrs);
        Arrays.sort(mbrs, new DimTableDef.SortByMember());
        return mbrs;
	}
}
