/*
 * Builds hashable grouping keys over one or more member values, either read from chosen columns of
 * a Row or taken from a list. The factories pick a single-value or a multi-value form by count.
 * Equality and hashing are defined per form, so a row-based key and a value-based key of the same
 * form compare equal when their values match. This lets a key built from plain values look up
 * entries keyed by rows.
 */
package kd.fi.bcm.business.sql;

import com.google.common.base.Preconditions;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class MemberGroupKey {
	
	public abstract Object getValue(int index);

	/**
	 * One index gives a single key and any other count gives a multi key. Null arguments fail
	 * through Preconditions.checkNotNull with a NullPointerException.
	 */
	public static MemberGroupKey create(int[] colIndexes, Row row) {
		Preconditions.checkNotNull(colIndexes);
		Preconditions.checkNotNull(row);
		if (colIndexes.length == 1) {
			return new SingleMemberGroupKey(colIndexes[0], row);
		} else {
			return new MultiMemberGroupKey(colIndexes, row);
		}
	}
	
	/**
	 * A one-element list gives a single key, so it matches row keys built from one column.
	 */
	public static MemberGroupKey create(List<Object> members) {
		Preconditions.checkNotNull(members);
		if (members.size() == 1) {
			return new SingleValueGroupKey(members.get(0));
		} else {
			return new MultiValueGroupKey(members);
		}
	}
	
	/**
	 * 单层（维度）合并键抽象类
	 *
	 */
	private static abstract class AbstractSingleMemberGroupKey extends MemberGroupKey {

		/**
		 * Each single key reads its value through this hook, and equals, hashCode and toString all
		 * rely on it.
		 */
		protected abstract Object getValue();

		@Override
		public Object getValue(int index) {
			if (index == 0) {
				return getValue();
			}

			// Only index 0 exists; any other index throws with a localized message.
			throw new IllegalArgumentException(ResManager.loadKDString("维度编码异常", "MemberGroupKey_0", "fi-bcm-business", new Object[0]));
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Checking against the shared abstract type lets SingleMemberGroupKey and
			// SingleValueGroupKey compare equal when their values match.
			if (!(o instanceof AbstractSingleMemberGroupKey)) return false;

			AbstractSingleMemberGroupKey that = (AbstractSingleMemberGroupKey) o;
			Object thisValue = this.getValue();
			Object thatValue = that.getValue();
			if (thisValue == null) {
				return (thatValue == null);
			}
			
			if (!thisValue.equals(thatValue)){
				return false;
			}
			
			return true;
		}

		@Override
		public int hashCode() {
			Object thisValue = this.getValue();
			return (thisValue == null) ? 0 : thisValue.hashCode();
		}
		
		@Override
		public String toString() {
			Object value = this.getValue();
			// A null value gives null rather than the text "null".
			return (value == null) ? null : value.toString();
		}
	}

	/**
	 * 单层（维度）合并键
	 *
	 */
	private final static class SingleMemberGroupKey extends AbstractSingleMemberGroupKey {

		private int _colIndex;
		private Row _row;

		SingleMemberGroupKey(int colIndex, Row row) {
			_colIndex = colIndex;
			_row = row;
		}

		@Override
		protected Object getValue() {
			// Reads from the row on every call, so the key follows later changes to that row's
			// column.
			return _row.getValue(_colIndex);
		}
	}
	
	/**
	 * 通过值构造的单层合并键
	 *
	 */
	private final static class SingleValueGroupKey extends AbstractSingleMemberGroupKey {
		
		private Object _value;
		
		SingleValueGroupKey(Object value) {
			_value = value;
		}

		@Override
		protected Object getValue() {
			return _value;
		}
		
	}
	
	/**
	 * 多层（维度）合并键抽象类
	 *
	 */
	private static abstract class AbstractMultiMemberGroupKey extends MemberGroupKey {

		protected abstract int size();

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// As with single keys, the row-based and list-based multi keys can compare equal to
			// each other.
			if (!(o instanceof AbstractMultiMemberGroupKey)) return false;

			AbstractMultiMemberGroupKey that = (AbstractMultiMemberGroupKey) o;

			int size = this.size();
			for (int i = 0; i < size; i++) {
				Object thisValue = this.getValue(i);
				Object thatValue = that.getValue(i);
				
				if (thisValue == null) {
					if (thatValue != null) {
						return false;
					}
				}else if (!thisValue.equals(thatValue)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Uses the same 31-based scheme as List.hashCode, with 0 for nulls, so equal values
			// give equal hashes in both forms.
			int result = 1;
			int size = this.size();
			for (int i = 0; i < size; i++) {
				Object thisValue = this.getValue(i);
				
				int singleValueHashCode = 0;
				if (thisValue != null) {
					singleValueHashCode = thisValue.hashCode();
				}
				
                result = 31 * result + singleValueHashCode;
			}

			return result;
		}
		
		@Override
		public String toString() {
			ToStringBuilder builder = new ToStringBuilder(this);
			
			int size = this.size();
			for (int i = 0; i < size; i++) {
				Object thisValue = this.getValue(i);
				builder.append(thisValue);
			}
			
			return builder.toString();
		}
	}

    /**
     * 多层（维度）合并键
     *
     */
    private final static class MultiMemberGroupKey extends AbstractMultiMemberGroupKey {

		private int[] _colIndexes;
		private Row _row;

		MultiMemberGroupKey(int[] colIndexes, Row row) {
			_colIndexes = colIndexes;
			_row = row;
		}

		@Override
		protected int size() {
			return _colIndexes.length;
		}

		@Override
		public Object getValue(int index) {
			// index counts positions within the key, which are mapped through _colIndexes to row
			// columns; for example, indexes {2, 5} make getValue(1) read column 5.
			return _row.getValue(_colIndexes[index]);
		}
    }
    
    /**
     * 通过值构造的多层合并键
     *
     */
    private final static class MultiValueGroupKey extends AbstractMultiMemberGroupKey {
    	
    	private List<Object> _values;
    	
    	MultiValueGroupKey(List<Object> values) {
    		_values = values;
    	}

		@Override
		protected int size() {
			return _values.size();
		}

		@Override
		public Object getValue(int index) {
			return _values.get(index);
		}
    }
}
