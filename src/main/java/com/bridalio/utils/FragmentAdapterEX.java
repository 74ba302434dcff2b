/*
 * Supplies ViewPager pages from a list of content objects, whose size sets the page count, and
 * builds each page's fragment lazily in getItem, caching it by position. destroyItem drops the
 * cached entry, so getFragment returns only pages the pager still holds. getItemPosition returning
 * POSITION_NONE makes every data-set change rebuild all pages.
 */
package com.bridalio.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.bridalio.fragment.FeatureChannelFragment;
import com.bridalio.fragment.LiveStreamFragment;
import com.bridalio.fragment.LocalVideoFragment;
import com.bridalio.fragment.RecentFragment;
import com.bridalio.fragment.RecordingFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class FragmentAdapterEX extends FragmentStatePagerAdapter {
	public static final int TYPE_FAV = 0;
	ArrayList<String> pageTitle;
	ArrayList<Object> contents;
	/**
	 * Created fragments keyed by page position; an entry lives from getItem until destroyItem for
	 * that position.
	 */
	LinkedHashMap<Integer,Fragment>fragmentsReference;
	int width;int height;
	int type;
	public FragmentAdapterEX(FragmentManager fm,int type,Object content,int width,int height ) {
		super(fm);
		this.type = type;
		setContents(content);
		this.width = width;this.height = height;
		fragmentsReference = new LinkedHashMap<Integer,Fragment>();
	}
	
	public void setPageTitle(ArrayList<String> title){
		pageTitle = title;
	}
	/**
	 * Accepts null, which gives zero pages, or an ArrayList whose elements are copied, so later
	 * changes to the caller's list leave the page count alone; any other type throws
	 * ClassCastException.
	 */
	public void setContents(Object content){
		if(contents == null){
			contents = new ArrayList<Object>();
		}else contents.clear();
		
		if(content != null){
			ArrayList<Object> tmp = (ArrayList<Object>)content;
			Object cts[] = tmp.toArray();
			contents.addAll(Arrays.asList(cts));
		}
	}
	
	
	/**
	 * Positions at or past the end are ignored rather than growing the list.
	 */
	public void setItemContent(int position ,Object item){
		if(contents != null && contents.size()> position){
			contents.set(position, item);
		}
	}
	@Override
	public Fragment getItem(int position) {
		Log.i("FragmentAdapter getItem ="+position);
		Object content  = contents.get(position);
		Fragment ft = fragmentsReference.get(position);
		if(ft ==null){
			// Only TYPE_FAV builds fragments: position 0 is recent, 1 live stream, 2 local video,
			// 3 featured, 4 recordings.
			if(type == TYPE_FAV){
				if(position == RecordingFragment.POSITION){
					ft = RecordingFragment.newInstant(width, height);
				}else if(position == FeatureChannelFragment.POSITION){
					ft = FeatureChannelFragment.newInstant();
				}else if(position == LocalVideoFragment.POSITION){
					ft = LocalVideoFragment.newInstant(width, height);
				}else  if(position == LiveStreamFragment.POSITION){
					ft = LiveStreamFragment.newInstant(width, height);
				}else if(position == RecentFragment.POSITION){
					ft = RecentFragment.newInstance();
				}
			}
			// When type is not TYPE_FAV or no POSITION constant matches, null is cached and
			// returned.
			fragmentsReference.put(position, ft);
		}
		
		return ft;
	}
	
	/**
	 * Marks every page stale, so notifyDataSetChanged destroys and recreates all fragments instead
	 * of keeping them.
	 */
	@Override public int getItemPosition(Object object) { return PagerAdapter.POSITION_NONE; }

	@Override
	public CharSequence getPageTitle(int position) {
		// Once titles are set, the list needs an entry for every position below getCount.
		return (pageTitle != null)?pageTitle.get(position):"";
	}
	
	@Override
	public int getCount() {
		return contents == null ? 0 : contents.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.i("destroy item position ="+position);
		fragmentsReference.remove(Integer.valueOf(position));
		super.destroyItem(container, position, object);
	}

	/**
	 * Returns null for a position that was never built or has since been destroyed by the pager.
	 */
	public Fragment getFragment(int key) {
        return fragmentsReference.get(key);
    }
}
