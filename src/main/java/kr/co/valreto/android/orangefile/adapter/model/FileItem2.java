package kr.co.valreto.android.orangefile.adapter.model;

public class FileItem2 implements Comparable{
	private String name;
	private String size;
	private String date;
	private String type;
	private String iconName;
	
	public FileItem2(String name, String size, String date, String type, String iconName) {
		this.name = name;
		this.size = size;
		this.date = date;
		this.type = type;
		this.iconName = iconName;
	}
	
	/**
	 * Ordering ignores case. A null own name throws IllegalArgumentException, and a null name on
	 * other throws NullPointerException.
	 */
	public int compareByName(FileItem2 other) {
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
	
	/**
	 * Comparing with anything other than a FileItem2 throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByName((FileItem2) o);
	}

	public String getType() {
		return type;
	}
	
	public String getIconName() {
		return iconName;
	}
}
