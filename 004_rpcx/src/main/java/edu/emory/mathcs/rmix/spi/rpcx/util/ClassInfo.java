package edu.emory.mathcs.rmix.spi.rpcx.util;

import edu.emory.mathcs.rmix.RemoteRef;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
* ClassInfo is able to analyze classes and look for their serializable fields.
* It checks if class is suitable for serialization in the RPCX proctocol. 
* If it is, its public non-static/non-transient physical fields and public accessible
* bean properties that overload field values are made available for serialization.
* Serialization includes super-class fields as well. 
*/
public class ClassInfo {

	// Keeps track of classes being analyzed (to prevent cycles)
	private static final ThreadLocal tlocal = new ThreadLocal() {
		// Each thread keeps its own stack of classes under analysis, so analyses running in other
		// threads never count as in progress here.
		public Object initialValue() {
			return new LinkedList();
		}
	};

	public static interface BeanProperty {
		String getName();

		Class getType();

		Class getDeclaringClass();

		Object get(Object bean) throws BeanException;

		void set(Object bean, Object value) throws BeanException;
	}
	
	/**
	 * Orders members declared by a superclass before those of a subclass, and members of the same
	 * class by name. Members whose declaring classes are unrelated throw instead of comparing.
	 */
	private static final class FieldComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			BeanProperty b1 = (BeanProperty) o1;
			BeanProperty b2 = (BeanProperty) o2;
			Class c1 = b1.getDeclaringClass();
			Class c2 = b2.getDeclaringClass();
			if (c1 == c2) return b1.getName().compareTo(b2.getName());
			if (c1.isAssignableFrom(c2)) return -1;
			if (c2.isAssignableFrom(c1)) return 1;
			throw new RuntimeException("Classes non-comparable");
		}
	}
	
	public static final class BeanException  extends Exception {
		BeanException(String message, Throwable cause) {
			super(message, cause);
		}
		
		BeanException(String message) {
			super(message);
		}
	}
	
	private static final class FieldAccessor implements BeanProperty {
		private final Field field;
		
		FieldAccessor(Field field) {
			this.field = field;
		}
		
		public String getName() {
			return field.getName();
		}

		public Class getType() {
			return field.getType();
		}

		public Class getDeclaringClass() {
			return field.getDeclaringClass();
		}

		public Object get(Object target) throws BeanException {
			try {
				return field.get(target);
			} catch(IllegalAccessException ex) {
				throw new BeanException("can't get property "+field.getName()+" for type "+field.getType(), ex);
			} catch(IllegalArgumentException ex) {
				throw new BeanException("can't get property "+field.getName()+" for type "+field.getType(), ex);
			}
		}

		public void set(Object target, Object value) throws BeanException {
			Throwable thrown = null;
			try {
				field.set(target, value);
				return;
			} catch(IllegalAccessException ex) {
				thrown = ex;
			} catch(IllegalArgumentException ex) {
				thrown = ex;
			}
			if(thrown != null)	throw new BeanException("can't set property "+field.getName()+" to value '"+value+"'"+" of class '"+(value == null ? null : value.getClass())+"'"+" for struct type "+field.getType(), thrown);
		}
		
		public boolean equals(Object obj) {
			if (! (obj instanceof BeanProperty)) return false;
			BeanProperty bean = (BeanProperty) obj;
			return ( (field.getType() == bean.getType()) && (field.getDeclaringClass() == bean.getDeclaringClass()) && (field.getName() == bean.getName()) );
		}

		public int hashCode() {
			return field.getType().hashCode() ^ field.getDeclaringClass().hashCode() ^ field.getName().hashCode();
		}
	}
	
	private static final class BeanAccessor implements BeanProperty {
		private final Class classType;
		private final Class type;
		private final String name;
		private final Method read;
		private final Method write;
		
		/**
		 * The argument order is property type, name, getter, setter, declaring class. The
		 * declaring class comes last, and it is the class the comparator orders by.
		 */
		public BeanAccessor(Class c, String n, Method r, Method w, Class d) {
			type = c; name = n; read = r; write = w; classType = d;
		}
		
		public String getName() {
			return name;
		}

		public Class getType() {
			return type;
		}

		public Class getDeclaringClass() {
			return classType;
		}

		/**
		 * A getter exception arrives wrapped in InvocationTargetException and is rewrapped as
		 * BeanException.
		 */
		public Object get(Object target) throws BeanException {
			try {
				return read.invoke(target, null);
			} catch(InvocationTargetException ex) {
				throw new BeanException("can't get property "+name+" for type "+type, ex);
			} catch(IllegalAccessException ex) {
				throw new BeanException("can't get property "+name+" for type "+type, ex);
			} catch(IllegalArgumentException ex) {
				throw new BeanException("can't get property "+name+" for type "+type, ex);
			}
		}

		public void set(Object target, Object value) throws BeanException {
			Throwable thrown = null;
			try {
				write.invoke(target, value);
				return;
			} catch(InvocationTargetException ex) {
				thrown = ex;
			} catch(IllegalAccessException ex) {
				thrown = ex;
			} catch(IllegalArgumentException ex) {
				thrown = ex;
			}
			if(thrown != null)	throw new BeanException("can't set property "+name+" to value '"+value+"'"+" of class '"+(value == null ? null : value.getClass())+"'"+" for struct type "+type, thrown);
		}
		
		public String toString() {
			return "["+getClass()+" property "+"name="+name+" type="+type+"]";
		}

		public boolean equals(Object obj) {
			if (! (obj instanceof BeanProperty)) return false;
			BeanProperty bean = (BeanProperty) obj;
			return ( (type == bean.getType()) && (classType == bean.getDeclaringClass()) && (name == bean.getName()) );
		}

		public int hashCode() {
			return type.hashCode() ^ classType.hashCode() ^ name.hashCode();
		}
	}
	
	// Serializable fields
	private final boolean serializable;
	/**
	 * The TreeSet uses FieldComparator for membership, so contains() matches on declaring class
	 * and name alone, not on equals().
	 */
	private final Set fields = new TreeSet(new FieldComparator());
	private final ClassNotSerializableException exception;
	
	// Shared info for serializable classes
	private static final ClassInfo SERIALIZABLE = new ClassInfo(true);
	
	// Shared info for non-serializable classes
	private static final ClassInfo NONSERIALIZABLE = new ClassInfo(false);
	
	// Cache of analyzed class infos
	private static final HashMap classInfos = new HashMap();
	
	static {
		// Initialize
    	classInfos.put(Void.TYPE, SERIALIZABLE);
	    // Primitives, their wrappers, String and remote types need no analysis. Class and Object
	    // are marked non-serializable, so any field or property declared as Object is rejected.
	    classInfos.put(Byte.TYPE, SERIALIZABLE);
	    classInfos.put(Boolean.TYPE, SERIALIZABLE);
	    classInfos.put(Character.TYPE, SERIALIZABLE);
	    classInfos.put(Short.TYPE, SERIALIZABLE);
	    classInfos.put(Integer.TYPE, SERIALIZABLE);
	    classInfos.put(Long.TYPE, SERIALIZABLE);
	    classInfos.put(Double.TYPE, SERIALIZABLE);
	    classInfos.put(Float.TYPE, SERIALIZABLE);
	    classInfos.put(Byte.class, SERIALIZABLE);
	    classInfos.put(Boolean.class, SERIALIZABLE);
	    classInfos.put(Character.class, SERIALIZABLE);
	    classInfos.put(Short.class, SERIALIZABLE);
	    classInfos.put(Integer.class, SERIALIZABLE);
	    classInfos.put(Long.class, SERIALIZABLE);
	    classInfos.put(Double.class, SERIALIZABLE);
	    classInfos.put(Float.class, SERIALIZABLE);
	    classInfos.put(String.class, SERIALIZABLE);
	    classInfos.put(RemoteRef.class, SERIALIZABLE);
	    classInfos.put(Remote.class, SERIALIZABLE);
		classInfos.put(Class.class, NONSERIALIZABLE); // Ignore Class properties
		classInfos.put(Object.class, NONSERIALIZABLE);
	}
	
	/**
	 * Used only for the shared SERIALIZABLE and NONSERIALIZABLE instances. Their field set stays
	 * empty.
	 */
	private ClassInfo(boolean serializable) {
		this.serializable = serializable;
		exception = (serializable ? null : new ClassNotSerializableException(""));
	}
	
	private ClassInfo(Class clazz) {
		// The class is pushed before the checks so that recursive getClassInfo calls on the same
		// type see it as in progress. It is popped on both the success and the failure path.
		LinkedList heap = (LinkedList) tlocal.get();
		heap.addFirst(clazz);
		try {
			// Check if class can be serialized
			checkClass(clazz);
			checkConstructor(clazz);
			checkFields(clazz,fields);	
		} catch(ClassNotSerializableException ex) {
			// Save the exception and return non-serializable class info
			serializable = false;
			exception = ex;
			// A failed analysis exposes no members. getSerializableFields throws the stored
			// exception instead.
			fields.clear(); // Make sure fields are not used in this instance
			heap.removeFirst();
			return;
		} catch(RuntimeException ex) {
			heap.removeFirst();
			throw ex;
		}
		serializable = true;
		exception = null;
		heap.removeFirst();
	}
	
	public Iterator getSerializableFields() throws ClassNotSerializableException {
		if(! serializable) throw exception;
		return fields.iterator();
	}
	
	public boolean isSerializable() {
		return serializable;
	}
	
	public ClassNotSerializableException getException() {
		return exception;
	}
	
	// Analyze class for known type info (primitive or serialized)
	public static ClassInfo getClassInfo(final Class cls) {
		// Get status thread local
		LinkedList heap = (LinkedList) tlocal.get();

		// Check if we are already in progress of analyzing this class
		if(heap.contains(cls)) return SERIALIZABLE;
		
		// Try if this class type is already known
		synchronized(classInfos) {
			// The lock covers only the lookup and the insert. Two threads may analyze the same
			// class at once, and the later put replaces the earlier result.
			Object obj = classInfos.get(cls);
			if(obj != null) return (ClassInfo) obj;
		}
		
		// Check if its an array - use array component type for details
		if(cls.isArray()) return getClassInfo(cls.getComponentType());
		
		// RemoteRef and Remote subtypes are returned before analysis and are never cached.
		if(RemoteRef.class.isAssignableFrom(cls)) return SERIALIZABLE; // Skip RemoteRef superclass
		if(Remote.class.isAssignableFrom(cls)) return SERIALIZABLE; // This class looks like a remote reference
		
		// Analyze the class and its bases
		ClassInfo clInfo = new ClassInfo(cls); // May generate a cycle !
		
		// Cache the result
		synchronized(classInfos) {
			// Runs only after the constructor has popped cls from the stack. A self-referencing
			// type therefore caches the result of its outer analysis, even though inner references
			// were given SERIALIZABLE.
			classInfos.put(cls, clInfo);
		}
		return clInfo;
	}
	
	private static void checkClass(Class cls) throws ClassNotSerializableException {
		// Can only serialize public classes
		int clsModfs = cls.getModifiers();
		if(Modifier.isAbstract(clsModfs)) throw makeException(cls, "This class is abstract. It cannot be serialized.");
		if(Modifier.isInterface(clsModfs)) throw makeException(cls, "This class is an interface. It cannot be serialized."); 
		// A non-public class is accepted only if it is in the same package as ClassInfo.
		if(!Modifier.isPublic(clsModfs) && cls.getPackage() != ClassInfo.class.getPackage()) throw makeException(cls, "This class is not public and thus is inaccessible. It cannot be serialized.");
	}
	
	private static void checkConstructor(Class cls) throws ClassNotSerializableException {
		// Check if default constructor is present
		Constructor constr;
		try {
			// getConstructor finds only public constructors, so any class without a public no-arg
			// constructor ends up here.
			constr = cls.getConstructor(null);
		} catch (NoSuchMethodException ex) {
			throw makeException(cls, "Default constructor not found", ex);
		}
		if(!Modifier.isPublic(constr.getModifiers())) throw makeException(cls, "Default constructor is not accessible");
	}
	
	private static void checkFields(Class cls, Set fields) throws ClassNotSerializableException {
		// Iterate on fields and verify they can be serialized
		Field[] publicFields = cls.getFields();
		for(int i=0; i < publicFields.length; ++i) {
			Field f = publicFields[i];
			// Skip if field is not serializable
			if(Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
			ClassInfo clInf = getClassInfo(f.getType());
			if(! clInf.isSerializable()) {
				throw makeException(cls, "Field '"+f.getName()+"' of type '"+f.getType()+"' is not serializable.", clInf.getException());
			} else {
				// Add field to the list
				fields.add(new FieldAccessor(f));
			}
		}
		
		// Iterate on bean properties and verify they can be serialized.
		BeanInfo info;
		try {
			info = Introspector.getBeanInfo(cls);
			PropertyDescriptor[] descs = info.getPropertyDescriptors();
			for(int i=0; i < descs.length; ++i) {
				PropertyDescriptor pd = descs[i];
				Class type = pd.getPropertyType();
				String name = pd.getName();
				// A Class-typed property is allowed only when it is the "class" property that
				// comes from getClass(). Any other Class-typed property rejects the whole class.
				if(type == Class.class )
					if(! name.equals("class")) // Ignore Class property
						throw makeException(cls, "Field '"+name+"' of type '"+type+"' is not serializable.");
					else
						continue;
				// An indexed-only property has no type and neither getter nor setter; like the
				// descriptor-only case below, it is skipped.
				if(type == null) continue;
				ClassInfo clInf = getClassInfo(type);
				if(! clInf.isSerializable()) {
					throw makeException(cls, "Field '"+name+"' of type '"+type+"' is not serializable.", clInf.getException());
				}
				// Add bean property get & set wrapper to the list
				Method readMethod = pd.getReadMethod();
				Method writeMethod = pd.getWriteMethod();
				Class declaringClass;
				// The getter's declaring class is used when there is one, which keeps the
				// comparator order consistent with the field entries.
				if(readMethod != null ) declaringClass = readMethod.getDeclaringClass();
				else if (writeMethod != null ) declaringClass = writeMethod.getDeclaringClass();
				else continue; // The property is a descriptor type only
				BeanProperty entry = new BeanAccessor(type, name, readMethod, writeMethod, declaringClass);
				/* Property was already added by field introspection */
				if(fields.contains(entry)) continue;
				// A property not backed by a same-class field needs both a getter and a setter. A
				// read-only or write-only property rejects the whole class.
				if(readMethod==null) throw makeException(cls, "bean get method required for property '"+name+"' in class: "+cls);
				if(writeMethod==null) throw makeException(cls, "bean set method required for property '"+name+"' in class: "+cls);
				fields.add(entry);
			}
		} catch (IntrospectionException ex) {
			throw makeException(cls, "Can't introspect bean: "+cls, ex);
		}
	}
	
	private static ClassNotSerializableException makeException(Class cls, String text) {
		return new ClassNotSerializableException("Class "+cls.getName()+" is not serializable by RPCX protocol. "+text);
	}
	
	private static ClassNotSerializableException makeException(Class cls, Exception ex) {
		return new ClassNotSerializableException("Class "+cls.getName()+" is not serializable by RPCX protocol. "+ex.getMessage(), ex);
	}
	
	private static ClassNotSerializableException makeException(Class cls, String text, Exception ex) {
		return new ClassNotSerializableException("Class "+cls.getName()+" is not serializable by RPCX protocol. "+text, ex);
	}
	
}
