/*
 * Tests how ClassInfo decides which classes it can serialise member by member. It accepts public
 * instance fields and bean properties that have both a getter and a setter, puts the superclass's
 * members first, and keeps the analysis of each class. A rejected class carries a
 * ClassNotSerializableException whose message names the reason, and getSerializableFields throws
 * that same instance. The nested classes are fixtures, one for each rule tested.
 */
package edu.emory.mathcs.rmix.spi.rpcx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class ClassInfoTest {

	/**
	 * Of Base's members, only id is kept: the transient and static fields are skipped.
	 */
	public static class Base {
		public int id;
		public transient int skipped;
		public static int shared;
	}

	/**
	 * size is private but has a getter and setter, so it counts as a property. self and tags check
	 * a reference to the same class and an array of strings.
	 */
	public static class Bean extends Base {
		public Bean self;
		public String[] tags;
		private long size;

		public long getSize() { return size; }

		public void setSize(long size) { this.size = size; }
	}

	/**
	 * Each class from here to HoldsBadField breaks one rule, and
	 * rejectsEachKindOfUnserializableClass pairs it with the message it must produce.
	 */
	public static abstract class Abstract { }

	public static class NoDefault {
		public NoDefault(int i) { }
	}

	public static class ObjectField {
		public Object value;
	}

	public static class ClassProperty {
		public Class getKind() { return null; }
	}

	public static class ReadOnly {
		public int getCount() { return 0; }
	}

	public static class WriteOnly {
		public void setCount(int count) { }
	}

	public static class HoldsBadField {
		public ObjectField inner;
	}

	/**
	 * Default methods give classes that implement this interface a label property.
	 */
	public interface Labelled {
		default String getLabel() { return null; }

		default void setLabel(String label) { }
	}

	/** Its field and its property come from unrelated types, which the member order refuses. */
	public static class Mixed extends Base implements Labelled { }

	/**
	 * The get and set methods take an int index, so they do not form a plain property.
	 */
	public static class IndexedOnly extends Base {
		public int getItem(int i) { return i; }

		public void setItem(int i, int value) { }
	}

	/**
	 * Joins the property names in the order the iterator gives them.
	 */
	private static String names(Class cls) throws Exception {
		StringBuffer buf = new StringBuffer();
		for (Iterator i = ClassInfo.getClassInfo(cls).getSerializableFields(); i.hasNext();) {
			buf.append(((ClassInfo.BeanProperty) i.next()).getName()).append(' ');
		}
		return buf.toString().trim();
	}

	@Test
	public void acceptsPublicFieldsAndBeanPropertiesSuperclassFirst() throws Exception {
		// Base's id comes first, then Bean's members in name order, with fields and properties
		// mixed.
		assertEquals("id self size tags", names(Bean.class));
		Bean bean = new Bean();
		ClassInfo.BeanProperty size = null;
		for (Iterator i = ClassInfo.getClassInfo(Bean.class).getSerializableFields(); i.hasNext();) {
			ClassInfo.BeanProperty p = (ClassInfo.BeanProperty) i.next();
			if (p.getName().equals("size")) size = p;
		}
		// size has no public field, so setting and reading it go through setSize and getSize, with
		// the value boxed as a Long.
		size.set(bean, Long.valueOf(7));
		assertEquals(Long.valueOf(7), size.get(bean));
		// A primitive array of any depth, and a remote interface, count as serialisable.
		assertTrue(ClassInfo.getClassInfo(int[][].class).isSerializable());
		assertTrue(ClassInfo.getClassInfo(java.rmi.registry.Registry.class).isSerializable());
	}

	@Test
	public void rejectsEachKindOfUnserializableClass() throws Exception {
		// Each row pairs a class with a fragment its rejection message must contain. EmptyList is
		// a private nested class of Collections, hence "not public".
		Object[][] cases = { { Abstract.class, "abstract" },
				{ Class.forName("java.util.Collections$EmptyList"), "not public" },
				{ NoDefault.class, "Default constructor not found" },
				{ ObjectField.class, "Field 'value'" }, { ClassProperty.class, "Field 'kind'" },
				{ ReadOnly.class, "bean set method required" }, { WriteOnly.class, "bean get method required" },
				{ HoldsBadField.class, "Field 'inner'" } };
		for (int i = 0; i < cases.length; i++) {
			ClassInfo info = ClassInfo.getClassInfo((Class) cases[i][0]);
			assertFalse(info.isSerializable());
			String message = info.getException().getMessage();
			assertTrue(message, message.contains((String) cases[i][1]));
			// getSerializableFields must throw the very exception stored in the analysis. The
			// continue skips the AssertionError that is reached only if nothing is thrown.
			try {
				info.getSerializableFields();
			} catch (ClassNotSerializableException expected) {
				assertSame(info.getException(), expected);
				continue;
			}
			throw new AssertionError("fields of " + cases[i][0]);
		}
	}

	@Test
	public void aFailedAnalysisLeavesNothingInProgress() throws Exception {
		// Analysing Mixed twice must fail the same way both times. A half-finished entry left
		// behind by the first attempt would change what the second one does.
		for (int i = 0; i < 2; i++) {
			try {
				ClassInfo.getClassInfo(Mixed.class);
			} catch (RuntimeException expected) {
				assertEquals("Classes non-comparable", expected.getMessage());
				continue;
			}
			throw new AssertionError("analysis " + i + " of Mixed passed");
		}
	}

	@Test
	public void skipsAnIndexedOnlyProperty() throws Exception {
		// IndexedOnly has only the indexed accessors, so only Base's id is left.
		assertEquals("id", names(IndexedOnly.class));
	}
}
