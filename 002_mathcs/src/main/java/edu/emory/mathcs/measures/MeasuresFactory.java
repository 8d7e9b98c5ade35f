/*
 * A static registry that maps names to shared Measure instances. Registering an existing name
 * replaces its measure, and an unknown name returns null.
 */
package edu.emory.mathcs.measures;

import java.util.Map;
import java.util.TreeMap;

public class MeasuresFactory {

	private static Map<String,Measure> measures;
	
	private MeasuresFactory() {
	}

	static{
		measures = new TreeMap<String, Measure>();
	}
	public static void registerMeasure(String name, Measure m) {
		measures.put(name, m);
	}

	public static void unregisterMeasure(String name) {
		measures.remove(name);
	}
	
	public static Measure getMeasure(String measureName){
		return measures.get(measureName);
	}
}
