/*
 * Ordered list of key/content string pairs backed by a Vector, in insertion order. Each method
 * works under one private lock, so a scan never sees another thread's change partway through. A
 * key's first add wins, and later adds with the same key are ignored. get returns null for an
 * absent key.
 */
package com.norbelio.platform;

import java.util.Vector;

public class StringKeyList {
	private class StringData {
		public String key = null;
		public String content = null;
		
		public StringData(String key, String content) {
			this.key = key;
			this.content = content;
		}
	}
	
	private Vector stringKeyList = new Vector();
	private Object lockObject = new Object();
	
	public void add(String key, String content) {
		synchronized (lockObject) {
			boolean isExisted = false;
			for (int i=0; i<stringKeyList.size(); i++) {
				StringData stringData = (StringData)stringKeyList.elementAt(i);
				
				// key must be non-null, since equals is called on it.
				if (key.equals(stringData.key)) {
					isExisted = true;
					break;
				}	
			}
			
			if (isExisted == false) {
				// Only reached when no entry has this key, so keys stay unique.
				stringKeyList.addElement(new StringData(key, content));
			}
		}
	}
	
	public void remove(String key) {
		synchronized (lockObject) {
			for (int i=0; i<stringKeyList.size(); i++) {
				StringData stringData = (StringData)stringKeyList.elementAt(i);
				
				if (key.equals(stringData.key)) {
					stringKeyList.removeElement(stringData);
				}	
			}
		}
	}
	
	public void removeAllElements() {
		synchronized (lockObject) {
			stringKeyList.removeAllElements();
		}
	}
	
	public String get(String key) {
		String output = null;
		
		synchronized (lockObject) {
			for (int i=0; i<stringKeyList.size(); i++) {
				StringData stringData = (StringData)stringKeyList.elementAt(i);
				
				// The scan does not stop at a match. With unique keys, the single match is the
				// result.
				if (key.equals(stringData.key)) {
					output = stringData.content;
				}	
			}
		}
		
		return output;
	}
	
	public int size() {
		int size = 0;
		
		synchronized (lockObject) {
			size = stringKeyList.size();
		}
		
		return size;
	}
	
	public String getKeyAt(int index) {
		String output = null;
		
		synchronized (lockObject) {
			// Vector.elementAt throws for an index outside 0 to size()-1.
			StringData stringData = (StringData)stringKeyList.elementAt(index);
			output = stringData.key; 
		}
		
		return output;
	}
}
