/*
 * Holds one backed-up setting as a routing key, a setting name and an untyped value that restore
 * reads back through toString.
 */
package app.backup2;

public class SettingItem {
	private String key;
	private String name;
	private Object value;
	public String getKey() {
		return key;
	}
	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(Object value) {
		this.value = value;
	}
}
