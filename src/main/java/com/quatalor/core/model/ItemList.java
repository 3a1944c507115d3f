/*
 * Builds a typed, page-tagged list of model items from one or more JSON arrays and carries it
 * across a Parcel. The JSON constructor turns each non-null entry into an item through the
 * subclass's onCreateItem, keeps only valid ones, optionally sorts them and stores the result with
 * the page and record counts. The Parcel constructor reads back what writeToParcel wrote, in the
 * same order, using the subclass's class loader. An empty result is always held as a null list,
 * which size, get, equals and hashCode all treat as zero items.
 */
package com.quatalor.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of model items built from one or more JSON arrays, with page and record counts.
 *
 * @param <T>
 */
public abstract class ItemList<T extends ModelBase> extends ModelBase implements Parcelable {
	/**
	 * Null whenever there are no items, never an empty list, so every accessor checks for null
	 * before using it.
	 */
	protected List<T> mList = null;

	protected int mPage = 0;

	protected int mRecs = 0;

	/**
	 * onCreateItem runs during this constructor, before any subclass field initializers, so
	 * implementations must not depend on subclass instance state.
	 */
	public ItemList(final int page, final int numRecs, final int lang, final Comparator<T> itemComparator, final String authToken, final Context context, final JSONArray... items) throws JSONException, UnsupportedEncodingException {
		final List<T> lst = new ArrayList<T>();
		if(items != null) {
			for(int jj = 0; jj < items.length; jj++) {
				final JSONArray jarr = items[jj];
				if(jarr != null) {
					for(int ii = 0; ii < jarr.length(); ii++) {
						if(!jarr.isNull(ii)) {
							// jj tells the subclass which of the varargs arrays the object came
							// from, so items from different sources can be built differently.
							final T neItem = onCreateItem(lang, jarr.getJSONObject(ii), jj, authToken, context);
							// A null return or an item whose isValid is false is dropped silently,
							// so the final size can be smaller than the JSON entry count.
							if((neItem != null) && neItem.isValid()) {
								lst.add(neItem);
							}
						}
					}
				}
			}
		}

		// Without a comparator the items keep array order, then entry order within each array.
		if(itemComparator != null) {
			Collections.sort(lst, itemComparator);
		}
		_setItemList(page, numRecs, lst);
	}

	public ItemList(final int page, final int numRecs, final JSONArray item, final Context context) throws JSONException, UnsupportedEncodingException {
		this(page, numRecs, 0, null, null, context, item);
	}

	public ItemList(final int page, final int numRecs, final JSONArray item, final Context context, final String authToken) throws JSONException, UnsupportedEncodingException {
		this(page, numRecs, 0, null, authToken, context, item);
	}

	public int size() {
		return (mList != null ? mList.size() : 0);
	}

	/**
	 * Out-of-range or negative indexes return null rather than throwing, as does any index when
	 * the list is empty.
	 */
	public T get(final int location) {
		return ((mList != null) && (location >= 0) && (location < mList.size()) ? mList.get(location) : null);
	}

	protected void remove(final int index) {
		if((mList != null) && (index >= 0) && (index < mList.size())) {
			mList.remove(index);
		}
	}

	protected abstract T onCreateItem(int lang, JSONObject json, int arrayIndex, String authToken, Context context) throws JSONException, UnsupportedEncodingException;

	private void _setItemList(final int page, final int numRecs, final List<T> items) {
		mPage = page;
		mRecs = numRecs;
		if(items.size() > 0) {
			mList = items;
		} else {
			mList = null;
		}
	}

	@Override
	public boolean onValidate() {
		return true;
	}

	public int getPage() {
		return mPage;
	}

	public int getNumRecs() {
		return mRecs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so equal lists hash alike.
		result = (prime * result) + ((mList == null) ? 0 : mList.hashCode());
		result = (prime * result) + mPage;
		result = (prime * result) + mRecs;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = true;
		if(this == obj) {
			result = true;
		} else if(obj == null) {
			result = false;
		} else if(!(obj instanceof ItemList<?>)) {
			result = false;
		} else {
			final ItemList<?> other = (ItemList<?>) obj;
			if(mList == null) {
				if(other.mList != null) {
					result = false;
				}
			} else if(!mList.equals(other.mList)) {
				result = false;
			}
			if(mPage != other.mPage) {
				result = false;
			} else if(mRecs != other.mRecs) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The constructor taking a Parcel reads page, record count, then list, so this order must
		// stay in step with it.
		dest.writeInt(mPage);
		dest.writeInt(mRecs);
		dest.writeList(mList);
	}

	protected abstract ClassLoader onGetItemClassLoader();

	public ItemList(final Parcel in) {
		if(in != null) {
			mPage = in.readInt();
			mRecs = in.readInt();
			final List<T> neList = new ArrayList<T>();
			in.readList(neList, onGetItemClassLoader());
			// An empty list read back stays as null, matching what _setItemList does for an empty
			// JSON result.
			if(neList.size() > 0) {
				mList = neList;
			}
		}
	}

}
