/*
 * Holds the display strings of one file row (name, size, date, path, icon name) and orders rows by
 * name without regard to case, so a list of them sorts through the natural ordering that compareTo
 * supplies.
 */
package kr.co.valreto.android.orangefile.adapter.model;

public class FileListItem implements Comparable{
	private String name;
	private String size;
	private String date;
	private String path;
	private String iconName;
	
	public FileListItem(String name, String size, String date, String path, String iconName) {
		this.name = name;
		this.size = size;
		this.date = date;
		this.path = path;
		this.iconName = iconName;
	}
	
	/**
	 * Both names are lower-cased before comparing, so "b.txt" sorts after "A.txt" because
	 * "a.txt".compareTo("b.txt") is negative. A null name on this item throws
	 * IllegalArgumentException.
	 */
	public int compareByName(FileListItem other) {
		if (name == null)
			throw new IllegalArgumentException();
		
		return name.toLowerCase().compareTo(other.getName().toLowerCase());
	}
	
	public String getName() {
		return name;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getDate() {
		return date;
	}
	
	@Override
	public int compareTo(Object o) {
		// The cast means only FileListItem arguments can be compared; any other type throws
		// ClassCastException.
		return compareByName((FileListItem) o);
	}

	public String getPath() {
		return path;
	}
	
	public String getIconName() {
		return iconName;
	}
}
